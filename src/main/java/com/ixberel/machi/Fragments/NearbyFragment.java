/*
 * Shows nearby users in a pull-to-refresh list that draws from the shared Singleton.nearbyUsers,
 * either one user per row or three per row in a grid, depending on displayMode. Both adapters put
 * the same FocusView in row 0 and a footer in the last row. Binding the load-more footer calls
 * fetchData(false) for the next page. fetchData asks ConnectionService for users and, on a
 * refresh, for bids, with a 10-second fallback that stops the spinner if no reply comes. The mode
 * is saved under LAST_NEARBY_MODE and read in onCreate, before onCreateView picks the adapter.
 */
package com.ixberel.machi.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixberel.machi.ConnectionService;
import com.ixberel.machi.HandyFragmentActivity;
import com.ixberel.machi.MyInterfaceDefinition;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserDetailActivity;
import com.ixberel.machi.UserObject;
import com.ixberel.machi.Views.EmptyView;
import com.ixberel.machi.Views.FocusView;
import com.ixberel.machi.Views.LoadMoreView;
import com.ixberel.machi.Views.NoDataView;
import com.ixberel.machi.Views.UserGridRow;
import com.ixberel.machi.Views.UserListRow;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class NearbyFragment extends HandyFragment implements MyInterfaceDefinition.OnUserClickListener {

    EmptyView emptyFooterView;
    LoadMoreView loadMoreView;
    NoDataView noDataView;
    RelativeLayout rootView;
    FocusView focusView;
    PullToRefreshListView nearbyListView;

    // 100 = list mode, 200 = grid mode
    public int displayMode = 200;
    /**
     * Set false when a fetch starts and true when getNearbyUser replies; the 10-second fallback
     * acts only while it is still false.
     */
    boolean reloadComplete;
    /**
     * Keeps the network-unstable toast to one per run of failed fetches; a pull-to-refresh arms it
     * again.
     */
    boolean needShowNetworkUnstableToast = true;
    /**
     * True until the first fetchData call, which is the only one that switches noDataView to its
     * progress bar.
     */
    Boolean isFirstFetch = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 200 (grid) when no mode has been saved yet.
        displayMode = Singleton.preferences.getInt("LAST_NEARBY_MODE", 200);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nearby_fragment, container, false);

        this.nearbyListView = (PullToRefreshListView) view.findViewById(R.id.nearbyListView);
        this.noDataView = (NoDataView) view.findViewById(R.id.noDataView);
        this.rootView = (RelativeLayout) view.findViewById(R.id.rootView);
        // noDataView is taken out of the layout so getFooterView can return it as the list's
        // footer row.
        rootView.removeView(noDataView);

        // As a list row it needs AbsListView params: full width, wrapped height.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        noDataView.setTopPadding(Singleton.dpToPixel(40));
        noDataView.setLayoutParams(params);

        loadMoreView = new LoadMoreView(getActivity());
        emptyFooterView = new EmptyView(getActivity());
        focusView = new FocusView(getActivity());
        focusView.setOnUserClickListener(this);
        focusView.setParentActivity(getHandyActivity());

        // Any displayMode other than 100 or 200 leaves the list without an adapter.
        if (displayMode == 100) nearbyListView.setAdapter(nearbyListAdapter);
        else if (displayMode == 200) nearbyListView.setAdapter(nearbyGridAdapter);

        nearbyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull re-arms the toast and resets the shared nearbyBeforeTime to
                // Integer.MAX_VALUE before fetching from the start.
                needShowNetworkUnstableToast = true;
                Singleton.nearbyBeforeTime = Integer.MAX_VALUE;
                fetchData(true);
            }
        });

        return view;
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible the list is redrawn from held data, and refetched from the start
        // only when Singleton.needReloadNearbyUser asks for it.
        if (!isHidden()) {
            reloadUI();
            reloadData();
            if (Singleton.needReloadNearbyUser){
                this.noDataView.showProgressBar();
                fetchData(true);
            }

        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * refresh true fetches from the start (pull or visibility change); false asks for the next
     * page and is called when the load-more footer is bound.
     */
    public void fetchData(boolean refresh) {

        if (isFirstFetch){
            noDataView.showProgressBar();
            isFirstFetch = false;
        }

        // If no reply has arrived after 10 seconds, stop the pull spinner and redraw with whatever
        // data is held.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!reloadComplete) {
                    nearbyListView.onRefreshComplete();
                    reloadData();
                }
            }
        }, 10000);

        // Cleared after the fallback is posted and before the request, so only this request's
        // reply can set it back to true.
        reloadComplete = false;
        ConnectionService.getNearbyUser(refresh, new ConnectionService.RequestDelegate() {
            @Override
            public void onResult(boolean success, HashMap<String, Object> returnObject) {
                // Any reply, success or failure, swaps the no-data progress bar for text and ends
                // the pull spinner.
                noDataView.showText();
                reloadComplete = true;
                nearbyListView.onRefreshComplete();
                if (success) {
                    Singleton.log("GET NEARBY SUCCESS, with user objects: " + Singleton.nearbyUsers.size());

                    reloadData();
                } else {
                    // The activity may be gone by the time the reply arrives. If location is
                    // known, the failure is shown as a network toast, once per run; otherwise the
                    // user is told location is still being found.
                    HandyFragmentActivity parentActivity = getHandyActivity();
                    if (parentActivity != null) {
                        if (Singleton.isLocationAvailable()) {
                            if (needShowNetworkUnstableToast) parentActivity.showNetworkUnstableToast();
                            needShowNetworkUnstableToast = false;
                        } else parentActivity.showToast(getString(R.string.determining_location));
                    }
                }
            }
        });

        // The FocusView header's bids are reloaded only on a refresh, not when paging.
        if (refresh) {
            ConnectionService.getNearbyBid(new ConnectionService.RequestDelegate() {
                @Override
                public void onResult(boolean success, HashMap<String, Object> returnObject) {
                    if (success) focusView.reloadUI();
                }
            });
        }
    }

    /**
     * Only the adapter matching displayMode is notified, since it is the one attached to the list.
     */
    public void reloadData() {
        if (displayMode == 100) nearbyListAdapter.notifyDataSetChanged();
        else if (displayMode == 200) nearbyGridAdapter.notifyDataSetChanged();
    }

    public void reloadUI() {
        if (!isAdded()) return;
    }

    /**
     * One user per row plus a header and a footer, so the count is users + 2. With 5 users, rows 1
     * to 5 show nearbyUsers[0] to [4], and row 6 is the footer.
     */
    BaseAdapter nearbyListAdapter = new BaseAdapter() {
        public int getCount() {
            return Singleton.nearbyUsers.size() + 2;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View rowView, ViewGroup parent) {
            UserListRow userRow;
            try {
                if (position == 0) {
                    rowView = getHeaderView();
                } else if (position == (getCount() - 1)) {
                    rowView = getFooterView();
                } else {
                    // A recycled view is reused only if it is exactly a UserListRow, because
                    // header and footer views can also come back as rowView.
                    if (rowView == null || !rowView.getClass().equals(UserListRow.class))
                        rowView = new UserListRow(getActivity());
                    userRow = (UserListRow) rowView;
                    UserObject user = Singleton.nearbyUsers.get(position - 1);
                    userRow.reloadCellWithUserID(user.userID);
                    userRow.setOnUserClickListener(NearbyFragment.this);

                    userRow.distanceTextView.setVisibility(View.VISIBLE);
                    userRow.distanceTextView.setText(user.getDistance());
                }
            } catch (Exception e) {
                Singleton.log("GET ROW EXCEPTION!");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Singleton.log(sw.toString());
                rowView = new EmptyView(getHandyActivity());
            }
            return rowView;
        }
    };


    /**
     * Three users per grid row. For example, 7 users give ceil(7/3) = 3 rows, plus header and
     * footer, so 5. With 0 users there are 2 rows: FocusView and noDataView.
     */
    BaseAdapter nearbyGridAdapter = new BaseAdapter() {

        public int getCount() {
            return (int) Math.ceil((double) Singleton.nearbyUsers.size() / 3) + 2;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View rowView, ViewGroup parent) {

            UserGridRow gridRow;
            try {
                if (position == 0) {
                    rowView = getHeaderView();
                } else if (position == (getCount() - 1)) {
                    rowView = getFooterView();
                } else {
                    if (rowView == null || !rowView.getClass().equals(UserGridRow.class))
                        rowView = gridRow = new UserGridRow(getActivity());
                    else gridRow = (UserGridRow) rowView;
                    // Passes position - 1, this row's zero-based index among the grid rows,
                    // because row 0 is the header.
                    gridRow.reloadCellWithStartIndex(position - 1);
                    gridRow.setOnUserClickListener(NearbyFragment.this);
                }
            } catch (Exception e) {
                Singleton.log("GET ROW EXCEPTION!");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Singleton.log(sw.toString());
                rowView = new EmptyView(getHandyActivity());
            }
            return rowView;
        }
    };

    public View getHeaderView() {
        return focusView;
    }

    /**
     * With no users the footer is noDataView; when the server has no more, it is blank; otherwise
     * showing it fetches the next page.
     */
    public View getFooterView() {
        if (Singleton.nearbyUsers.size() == 0) {
            return noDataView;
        } else if (Singleton.noMoreNearbyUser) {
            Singleton.log("in getFooterView(): noMoreNearByUser!");
            return emptyFooterView;
        } else {
            Singleton.log("in getFooterView(): here to load More Data!");
            fetchData(false);
            return loadMoreView;
        }
    }


    /**
     * Taps on the user's own entry are ignored; other taps open that user's detail screen.
     */
    public void didClickOnUser(String userID) {
        if (userID.equals(Singleton.myUserID())) return;
        Intent intent = new Intent().setClass(getActivity(), UserDetailActivity.class);

        intent.putExtra("userID", userID);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Toggles between the modes, swaps in the matching adapter and saves the choice with a
     * synchronous commit, so the next onCreate restores it.
     */
    public void switchMode() {
        if (displayMode == 100) {
            displayMode = 200;
            nearbyListView.setAdapter(nearbyGridAdapter);
        } else if (displayMode == 200) {
            displayMode = 100;
            nearbyListView.setAdapter(nearbyListAdapter);
        }
        Singleton.preferenceEditor.putInt("LAST_NEARBY_MODE", displayMode);
        Singleton.preferenceEditor.commit();
        reloadUI();
    }
}

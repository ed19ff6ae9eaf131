/*
 * Shows one of three post feeds, hot, interested or the user's own, picked by the POST_MODE
 * argument, in a pull-to-refresh list backed by the shared Singleton.postDataObject. onCreateView
 * starts the first fetch from the start. After that, each time the last row, a load-more footer,
 * is bound, it requests the next page unless a fetch is still running. A 10-second fallback clears
 * the spinners when no reply arrives. PostRow callbacks open the user, post-detail, likers and
 * photo-viewer screens. The report action offers to delete the user's own post or to report
 * someone else's.
 */
package com.ixberel.machi.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixberel.machi.ConnectionService;
import com.ixberel.machi.HandyFragmentActivity;
import com.ixberel.machi.MultiPhotoViewerActivity;
import com.ixberel.machi.PostDetailActivity;
import com.ixberel.machi.PostLikeActivity;
import com.ixberel.machi.PostObject;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserDetailActivity;
import com.ixberel.machi.Views.EmptyView;
import com.ixberel.machi.Views.LoadMoreView;
import com.ixberel.machi.Views.NoDataView;
import com.ixberel.machi.Views.PostRow;

import java.util.ArrayList;
import java.util.HashMap;

public class PostFragment extends HandyFragment implements PostRow.PostRowDelegate {

    NoDataView noDataView;
    EmptyView emptyFooterView;
    LoadMoreView loadMoreView;
    PullToRefreshListView postListView;
    ProgressBar progressBar;

    /**
     * Set true in each onCreateView, so a newly created view shows the progress bar during its
     * first fetch.
     */
    Boolean isFirstFetch;
    /**
     * Feed key used both for ConnectionService.getPost and for every postDataObject lookup.
     */
    String postMode;
    /**
     * Cleared when a fetch starts and set by its reply; the timeout fallback acts only while it is
     * false.
     */
    boolean reloadComplete;
    boolean needShowNetworkUnstableToast = true;
    /**
     * True from the start of a fetch until its reply; it stops the footer from sending a second
     * page request at the same time.
     */
    boolean isLoadingData = false;
    boolean noMoreData = false;
    /**
     * Holds the most recently posted timeout so the next fetchData can cancel it.
     */
    Runnable fetchTimeout;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment must be created with arguments holding POST_MODE: 0 maps to hot, 1 to
        // interested and 2 to self.
        int postModeInt = getArguments().getInt("POST_MODE");
        switch (postModeInt) {
            case 0: {
                postMode = "hot";
                break;
            }
            case 1: {
                postMode = "interested";
                break;
            }
            case 2: {
                postMode = "self";
                break;
            }
        }

        View view = inflater.inflate(R.layout.post_fragment, container, false);

        this.noDataView = (NoDataView) view.findViewById(R.id.noDataView);
        // Hidden until a refresh returns an empty feed.
        noDataView.setVisibility(View.GONE);

        loadMoreView = new LoadMoreView(getActivity());
        emptyFooterView = new EmptyView(getActivity());

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        // Reset on every view creation, so a recreated view shows the progress bar again on its
        // first fetch.
        isFirstFetch = true;

        postListView = (PullToRefreshListView) view.findViewById(R.id.postListView);

        postListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull re-arms the failure toast and hides the empty-feed view before fetching
                // from the start.
                needShowNetworkUnstableToast = true;
                noDataView.setVisibility(View.GONE);
                fetchData(true);
            }
        });
        // The adapter is attached before the first fetch; until data arrives getCount is 0, so the
        // list is empty.
        postListView.setAdapter(postAdapter);
        fetchData(true);

        return view;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible only redraws from held data; it does not fetch.
        if (!isHidden()) reloadData();
    }

    public void onResume() {
        super.onResume();
        Singleton.log("PostFragment onResume: post_mode:" + postMode);
        reloadData();
    }

    public void fetchData(boolean refresh) {
        Singleton.log("getin: post fetchData()");
        // Fallback: if no result has arrived within 10 s, stop the spinner, hide the progress bar
        // and redraw with the data held. A newer fetch takes the place of an earlier one's fallback.
        handler.removeCallbacks(fetchTimeout);
        handler.postDelayed(fetchTimeout = new Runnable() {
            public void run() {
                if (!reloadComplete) {
                    postListView.onRefreshComplete();
                    progressBar.setVisibility(View.GONE);
                    reloadData();
                }
            }
        }, 10000);

        // Both flags are set before the request and cleared together in the reply.
        reloadComplete = false;
        isLoadingData = true;

        if (isFirstFetch) {
            progressBar.setVisibility(View.VISIBLE);
            isFirstFetch = false;
        }
        ConnectionService.getPost(postMode, refresh, new ConnectionService.RequestDelegate() {
            @Override
            public void onResult(boolean success, HashMap<String, Object> returnObject) {
                // Whatever the outcome, the reply hides the first-load progress bar and ends the
                // pull spinner.
                progressBar.setVisibility(View.GONE);
                reloadComplete = true;
                isLoadingData = false;
                postListView.onRefreshComplete();

                if (success) {
                    // Only a refresh reply decides whether the feed is empty; a page reply leaves
                    // noDataView as it is.
                    if (refresh) {
                        if (Singleton.postDataObject.noPost(postMode)) {
                            noDataView.setVisibility(View.VISIBLE);
                        }else {
                            noDataView.setVisibility(View.GONE);
                        }
                    }
                    reloadData();
                } else {
                    // Failure shows the network toast once until a pull re-arms it.
                    if (needShowNetworkUnstableToast) getHandyActivity().showNetworkUnstableToast();
                    needShowNetworkUnstableToast = false;
                }
            }
        });
    }

    public void scrollToTop() {
        // Jumps the inner ListView back to its first row.
        postListView.getRefreshableView().setSelection(0);
    }

    public void reloadData() {
        postAdapter.notifyDataSetChanged();
    }

    BaseAdapter postAdapter = new BaseAdapter() {
        // Posts plus one footer row, or 0 rows when the feed is empty, so an empty feed has no
        // footer and never asks for more. For example, 10 hot posts give 11 rows: rows 0 to 9 are
        // posts and row 10 is the footer.
        public int getCount() {

            int count = 0;
            if (postMode.equals("hot")) {
                if (Singleton.postDataObject.hotPosts.size() != 0) {
                    count = Singleton.postDataObject.hotPosts.size() + 1;
                }
            } else if (postMode.equals("interested")) {
                if (Singleton.postDataObject.interestedPosts.size() != 0) {
                    count = Singleton.postDataObject.interestedPosts.size() + 1;
                }
            } else if (postMode.equals("self")) {
                if (Singleton.postDataObject.myPosts.size() != 0) {
                    count = Singleton.postDataObject.myPosts.size() + 1;
                }
            }
            return count;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View cell, ViewGroup parent) {

            if (position == (getCount() - 1)) {
                cell = getFooterView();
            } else {
                // Only an exact PostRow is reused, because footer views can also be recycled into
                // this slot.
                if (cell == null || !cell.getClass().equals(PostRow.class))
                    cell = new PostRow(getActivity());
                final PostRow postRow = (PostRow) cell;
                // With no header row, the list position is the post index itself.
                final PostObject postObject = Singleton.postDataObject.getPostObject(postMode, position);
                // The delegate is set on each bind, so a reused row's buttons call back this
                // fragment.
                postRow.delegate = PostFragment.this;
                postRow.reloadUI(postObject);
                postRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent().setClass(getActivity(), PostDetailActivity.class);
                        intent.putExtra("postID", postObject.postID);
                        startActivity(intent);
                    }
                });
            }

            return cell;
        }
    };

    /**
     * Both an empty feed and a feed with no more posts end in a blank footer; only otherwise does
     * the load-more view appear.
     */
    public View getFooterView() {
        if (Singleton.postDataObject.noPost(postMode)) {
            return emptyFooterView;
        } else if (Singleton.postDataObject.noMorePost(postMode)) {
            return emptyFooterView;
        } else {

            // Binding the load-more footer is what requests the next page, unless a fetch is still
            // on its way.
            if (!isLoadingData) fetchData(false);
            return loadMoreView;
        }
    }

    @Override
    public void didClickHeadAndNameButton(String userID) {
        // Tapping the user's own avatar or name does nothing.
        if (userID.equals(Singleton.myUserID())) return;
        Intent intent = new Intent().setClass(getActivity(), UserDetailActivity.class);

        intent.putExtra("userID", userID);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void didClickPostCommentButton(String postID) {
        Intent intent = new Intent().setClass(getActivity(), PostDetailActivity.class);
        intent.putExtra("postID", postID);
        // Unlike a row tap, this also passes autoStartComment = true with the post ID.
        intent.putExtra("autoStartComment", true);
        startActivity(intent);
    }

    @Override
    public void didClickReportActionButton(String postID) {
        reportAction(postID);
    }

    @Override
    public void didClickPostLikeButton(String postID) {
        // Only shows a confirmation toast; no request is made here.
        getHandyActivity().showToast(getResources().getString(R.string.like_post), R.drawable.icon_sys_completed);
    }

    @Override
    public void didViewPostLikerButton(String postID) {
        Intent intent = new Intent(getActivity(), PostLikeActivity.class);
        intent.putExtra("postID", postID);
        startActivity(intent);
    }

    @Override
    public void didClickPostImageButton(String postID, String pictureFileName) {
        // The viewer gets a one-item list holding this picture and opens it at index 0.
        ArrayList<String> imageFilePaths = new ArrayList<String>();
        imageFilePaths.add(pictureFileName);

        Intent intent = new Intent().setClass(getActivity(), MultiPhotoViewerActivity.class);
        intent.putExtra("IS_BROWSING_USER_PROFILE_PICTURES", false);
        intent.putExtra("INITIAL_IMAGE_POSTION", 0);
        intent.putExtra("EXTRA_ALBUM_TYPE", 3);
        intent.putStringArrayListExtra("IMAGE_FILE_PATH_ARRAY", imageFilePaths);
        startActivity(intent);
    }

    /**
     * The post must be in postObjectDict, or postObject is null and the next line throws. The
     * author decides the menu: the user's own posts get Delete, and other posts get Report.
     */
    private void reportAction(String postID) {

        final PostObject postObject = Singleton.postDataObject.postObjectDict.get(postID);
        String authorUserID = postObject.userObject.userID;

        if (authorUserID.equals(Singleton.myUserID())) {

            ArrayList<String> optionList = new ArrayList<String>();
            optionList.add(getResources().getString(R.string.delete));
            // The picker holds one option, so selectIndex is not consulted.
            getHandyActivity().showPickerDialog(optionList, new HandyFragmentActivity.HandyOnClickListener() {
                public void didClickOnItem(int selectIndex) {
                    getHandyActivity().showProgressDialog();
                    ConnectionService.deletePostAction(postObject.postID, new ConnectionService.RequestDelegate() {
                        @Override
                        public void onResult(boolean success, HashMap<String, Object> returnObject) {

                            // The progress dialog is closed whether the request succeeded or
                            // failed.
                            getHandyActivity().hideProgressDialog();

                            if (success) {
                                // After a delete, the post is removed from the shared data, the
                                // empty-feed view is reset for this feed, and the list is redrawn.
                                Singleton.postDataObject.deletePost(postObject.postID);
                                if (Singleton.postDataObject.noPost(postMode)) noDataView.setVisibility(View.VISIBLE);
                                else noDataView.setVisibility(View.GONE);
                                getHandyActivity().showCompleteToast();
                                reloadData();
                            } else getHandyActivity().showNetworkUnstableToast();
                        }
                    });
                }
            });
        } else {

            ArrayList<String> optionList = new ArrayList<String>();
            optionList.add(getResources().getString(R.string.report));
            getHandyActivity().showPickerDialog(optionList, new HandyFragmentActivity.HandyOnClickListener() {
                public void didClickOnItem(int selectIndex) {
                    getHandyActivity().showProgressDialog();
                    // Reports the post with 0 as the second argument and shows a success dialog or
                    // the network toast.
                    ConnectionService.reportPostAction(postObject, 0, new ConnectionService.RequestDelegate() {
                        @Override
                        public void onResult(boolean success, HashMap<String, Object> returnObject) {

                            getHandyActivity().hideProgressDialog();

                            if (success) getHandyActivity().showReportSuccessDialog();
                            else getHandyActivity().showNetworkUnstableToast();
                        }
                    });
                }
            });
        }
    }
}

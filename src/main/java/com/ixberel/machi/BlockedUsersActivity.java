/*
 * Shows the blocked users in a pull-to-refresh list and lets the user unblock them. fetchData asks
 * ConnectionService for pages of up to 25 users and adds them to blockedUsers, which is the list
 * the adapter reads. Pulling down reloads from the start, and getView asks for the next page as
 * rows near the end. The isLoadingData and noMoreData flags keep requests from overlapping or
 * going past the last page. Tapping a row offers an unblock option; a successful request removes
 * that user from blockedUsers and redraws the list.
 */
package com.ixberel.machi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixberel.machi.Views.NoDataView;
import com.ixberel.machi.Views.UserListRow;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockedUsersActivity extends HandyFragmentActivity
        implements MyInterfaceDefinition.OnUserClickListener,
        MyInterfaceDefinition.OnUserLongClickListener
{

    PullToRefreshListView blockUserListView;
    ArrayList<UserObject> blockedUsers = new ArrayList<UserObject>();
    NoDataView noDataView;
    /**
     * isLoadingData is true while a request is out. noMoreData is set once a page comes back with
     * fewer than 25 users, and only a pull-to-refresh clears it.
     */
    boolean isLoadingData = false, noMoreData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_user);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.blocked_list));

        blockUserListView = (PullToRefreshListView) findViewById(R.id.listView);

        noDataView = (NoDataView) findViewById(R.id.noDataView);

        blockUserListView.setAdapter(blockListAdapter);

        blockUserListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Cleared first because fetchData returns at once while noMoreData is set, so
                // without this the list could never be reloaded after the last page.
                noMoreData = false;
                fetchData(true);
            }
        });
        fetchData(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Notifies the adapter so the rows and the no-data view are redrawn whenever the screen
        // comes back to the front.
        reloadUI();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        // Only the up button is handled, and it closes the screen; true is returned for every
        // item.
        return true;
    }

    private void fetchData(final Boolean refreshData){

        if(noMoreData || isLoadingData){
            Singleton.log("fetchdata cancel: nomoredata" + noMoreData + " isloading" + isLoadingData);
            return;
        }

        // This cursor is sent when refreshing or when nothing is loaded yet. Otherwise the last
        // loaded row's interestTime is sent, so the next page continues after it.
        int beforeTime = 2000000000;

        if(refreshData == false && blockedUsers.size() > 0){
            UserObject u = blockedUsers.get(blockedUsers.size() - 1);
            beforeTime = u.interestTime;
        }

        isLoadingData = true;

        ConnectionService.getBlockedUser(beforeTime, new ConnectionService.RequestDelegate() {
            @Override
            public void onResult(boolean success, HashMap<String, Object> data) {
                // The flag and the pull indicator are both reset before the success check, so a
                // failed request can still be retried.
                isLoadingData = false;
                blockUserListView.onRefreshComplete();

                if(success == false){
                    showNetworkUnstableToast();
                    return;
                }

                // Old rows are dropped only after a successful refresh, so a failed pull leaves
                // the current list on screen.
                if(refreshData == true){
                    blockedUsers.clear();
                }

                ArrayList<UserObject> newBlockedUsers = (ArrayList<UserObject>)data.get("BLOCKED_USER");

                // A short page marks the end. For example, 25 rows followed by a page of 10 gives
                // 35 rows, and no further page is requested until the next refresh.
                if(newBlockedUsers.size() < 25){
                    noMoreData = true;
                }

                blockedUsers.addAll(newBlockedUsers);

                blockListAdapter.notifyDataSetChanged();
            }
        });
    }

    BaseAdapter blockListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // getCount runs each time the list is notified, so it also switches between the list
            // and the no-data view.
            if(blockedUsers.size() == 0){
                noDataView.setVisibility(View.VISIBLE);
            }
            else{
                noDataView.setVisibility(View.GONE);
            }

            return blockedUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent){
            // A recycled view is reused only if it is exactly a UserListRow; anything else is
            // replaced with a fresh row.
            if ( v == null || !v.getClass().equals(UserListRow.class))
                v = new UserListRow(BlockedUsersActivity.this);

            UserListRow row = (UserListRow) v;
            UserObject u = blockedUsers.get(position);

            row.isUnlocked = 1;
            row.timestamp = u.interestTime;
            row.setOnUserClickListener(BlockedUsersActivity.this);
            row.reloadCellWithUserID(u.userID);

            // With 25 rows loaded, positions 13 to 24 fall within the last 12 and request the next
            // page. With fewer than 25 rows there is no further page. Calls made while a page is
            // loading return early inside fetchData.
            int userCount = blockedUsers.size();

            // load the next page when nearing the end of the list
            if(userCount >= 25 && position >= userCount - 12)
                fetchData(false);
            else
                Singleton.log("no fetchdata, newCount:" + userCount + " pos:" + position);

            return v;
        }
    };

    public void reloadUI() {
        Singleton.log("noMoreData:"+noMoreData+" isloadingdata:"+isLoadingData);
        blockListAdapter.notifyDataSetChanged();
    }

    @Override
    public void didClickOnUser(final String userID) {
        ArrayList<String> options = new ArrayList<String>();
        options.add(getString(R.string.unblock));

        showPickerDialog(options, new HandyOnClickListener() {
            @Override
            public void didClickOnItem(int position) {
                if(position == 0){
                    showProgressDialog();
                    ConnectionService.sendUnblockUser(userID, new ConnectionService.RequestDelegate() {
                        @Override
                        public void onResult(boolean success, HashMap<String, Object> data) {
                            hideProgressDialog();

                            if(success){

                                // Removes only the first row with that userID; the list is not
                                // fetched again.
                                for(int i=0;i<blockedUsers.size();i++){
                                    if(blockedUsers.get(i).userID.equals(userID)){
                                        blockedUsers.remove(i);
                                        break;
                                    }
                                }

                                reloadUI();
                            }
                            else{
                                showNetworkUnstableToast();
                            }
                        }
                    });

                }
            }
        });
    }

    @Override
    public void didLongClickOnUser(String userID) {
    }
}

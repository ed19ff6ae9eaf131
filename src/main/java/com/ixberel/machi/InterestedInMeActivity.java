/*
 * Shows a pull-to-refresh list of users in one of five modes, picked by the INTEREST_MODE extra.
 * Modes 0, 1, 2 and 3 page through lists by interest time, and mode 4 runs a nickname search.
 * onCreate reads the mode's badge count, clears it, and starts the first fetch. fetchData sends
 * the request, requestDelegate clears or extends interestArray, and getView asks for the next page
 * as rows near the end are drawn. isLoadingData and noMoreData are shared by all three and block
 * overlapping or pointless requests.
 */
package com.ixberel.machi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.HashSet;

public class InterestedInMeActivity extends HandyFragmentActivity implements MyInterfaceDefinition.OnUserClickListener {
	
	PullToRefreshListView interestListView;
	HashSet<String> myInterestedInUserIDSet = new HashSet<String>();
	/**
	 * Number of top rows drawn with the unread background. It is set once in onCreate from the
	 * stored badge for modes 0, 2 and 3, and is 0 otherwise.
	 */
	int newInterestCount = 0;

	NoDataView noDataView;
	int mode = 0; // 0：有興趣我的 1: 我有興趣的 
	ArrayList<UserObject> interestArray = new ArrayList<UserObject>();

	Boolean isRefresh = true;
	Boolean isFirstFetch = true;
	
	String myLockedDisplayText = "";
	
	String searchNickname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interested_in_me);
		
		// getExtras() must not be null, so the starting Intent needs at least one extra. A missing
		// INTEREST_MODE falls back to mode 0, and mode 4 also needs "nickname".
		this.mode = getIntent().getExtras().getInt("INTEREST_MODE", 0);
		
		interestListView = (PullToRefreshListView) findViewById(R.id.interestListView);
		noDataView = (NoDataView) findViewById(R.id.noDataView) ;
		
		actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
		
		String actionbarTitle = "";
		if (mode == 0) {
			// The badge is read here, before sendUpdateServerAndPrefBadge zeroes it below.
			// Swapping the two steps would leave newInterestCount at 0 and no row would be
			// highlighted.
			newInterestCount = Singleton.preferences.getInt("interestBadge", 0);
			actionbarTitle = getString(R.string.my_fans);
			myLockedDisplayText = getString(R.string.unlock_interest_prompt);
		}
		else if (mode == 2) {
			newInterestCount = Singleton.preferences.getInt("mutualInterestBadge", 0);
			actionbarTitle = getString(R.string.mutual_interested);
			myLockedDisplayText = getString(R.string.unlock_mutual_interest_prompt);
		}
		else if (mode == 3) {
			newInterestCount = Singleton.preferences.getInt("visitorBadge", 0);
			actionbarTitle = getString(R.string.visitor);
			myLockedDisplayText = getString(R.string.unlock_visit_prompt);
		}
		else if (mode == 1) {
			newInterestCount = 0;
			actionbarTitle = getString(R.string.my_interested_in);
			myLockedDisplayText = "";
		}else if (mode == 4) {
			newInterestCount = 0;
			actionbarTitle = getString(R.string.search);
			searchNickname = getIntent().getExtras().getString("nickname");
			myLockedDisplayText = "";
		}
		actionBar.setTitle(actionbarTitle);
		
		interestListView.setAdapter(interestAdapter);
		interestListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// Clearing noMoreData lets a pull refresh go through after an earlier short page
				// has ended paging.
				noMoreData = false;
				noDataView.setVisibility(View.GONE);
				
				fetchData(true);
			}
        });
		
		sendUpdateServerAndPrefBadge();
		
		fetchData(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		this.notificationManager.cancel(100);
		
		// Paired with the unregister in onPause, so broadcasts only redraw the list while the
		// screen is visible.
		this.broadcastManager.registerReceiver(newInterestBroadcastReceiver,
				new IntentFilter("NEW_INTEREST_BROADCAST"));

		reloadUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		this.broadcastManager.unregisterReceiver(newInterestBroadcastReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return true;
	}
	boolean noMoreData = false;
	
	// --------------- UI List ------------------
	boolean isLoadingData = false;
	private void fetchData(Boolean refreshData) {
		
		// This guard is what stops getView, which calls here for every row near the end, from
		// sending duplicate page requests.
		if (noMoreData || isLoadingData)	return;

		// Set after the early return, so a skipped call leaves the pending response to clear or
		// append as its own request asked.
		this.isRefresh = refreshData;

		// A refresh sends this fixed start value. Loading more sends the last row's interestTime,
		// so each further request continues from where the list ends.
		int beforeTime = 2000000000;
		if (!refreshData && interestArray.size() > 0) {
			UserObject lastInterest = interestArray.get(interestArray.size() - 1);
			beforeTime = lastInterest.interestTime;
		}
		
		isLoadingData = true;
		if (isFirstFetch) {
			showProgressDialog();
			isFirstFetch = false;
		}

		if (mode == 0) {
			ConnectionService.getInterestedInMe(beforeTime, requestDelegate);
		}
		else if (mode == 1) {
			ConnectionService.getMyInterestedIn(beforeTime, requestDelegate);
		}
		else if (mode == 2) {
			ConnectionService.getMutualInterested(beforeTime, requestDelegate);
		}
		else if (mode == 3) {
			ConnectionService.getVisitor(beforeTime, requestDelegate);
		}
		else if (mode == 4) {
			ConnectionService.getUserByName(searchNickname, requestDelegate);
		}
	}

	ConnectionService.RequestDelegate requestDelegate = new ConnectionService.RequestDelegate() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onResult(boolean success, HashMap<String, Object> data) {
			
			// Loading state, refresh indicator and dialog are reset before the success check, so
			// after a failure the user can still pull or scroll to retry.
			isLoadingData = false;
			interestListView.onRefreshComplete();
			hideProgressDialog();
			
			if (!success) {
				showNetworkUnstableToast();
				return ;
			}
			
			if (isRefresh) {
				interestArray.clear();
			}

			ArrayList<UserObject> newInterestArray ;
			newInterestArray = (ArrayList<UserObject>) data.get("INTEREST_USER");

			// A page of fewer than 25 users ends paging. For example, 30 users arrive as 25, which
			// keeps paging, and then 5, which sets noMoreData.
			if (newInterestArray.size() < 25) {
				noMoreData = true;
			}
			
			interestArray.addAll(newInterestArray);
			interestAdapter.notifyDataSetChanged();

			// The empty view appears only when a refresh returns nothing; an empty follow-up page
			// leaves the existing rows in place.
			if (isRefresh && interestArray.size() == 0) {
				noDataView.setVisibility(View.VISIBLE);
			}
		}
	};

	BaseAdapter interestAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return interestArray.size();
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
		public View getView(final int position, View rowView, ViewGroup parent) {

			// A recycled view is reused only if it is a UserListRow; anything else is replaced.
			if (rowView == null
					|| !rowView.getClass().equals(UserListRow.class)) {
				rowView = new UserListRow(InterestedInMeActivity.this);
			}

			UserListRow userListRow = (UserListRow) rowView;
			final UserObject userObject = interestArray.get(position);
			userListRow.isUnlocked = 1;
			userListRow.isInterestMode = true;
			userListRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent().setClass(InterestedInMeActivity.this, UserDetailActivity.class);
					// If UserDetailActivity is already in the task, CLEAR_TOP removes the
					// activities above it instead of stacking another copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("userID", userObject.userID);
					startActivity(intent);
				}
			});
			
			userListRow.lockedDisplayText = myLockedDisplayText;

			userListRow.mutualInterestImageView.setVisibility(View.GONE);
			userListRow.timestamp = userObject.interestTime;
			
			userListRow.reloadCellWithUserID(userObject.userID);

			// Only the rows that were new when the screen opened get the unread background.
			if (position < newInterestCount) {
				userListRow.container
						.setBackgroundResource(R.drawable.list_unread_selector);
			} else {
				userListRow.container
						.setBackgroundResource(R.drawable.list_selector);
			}
			userListRow.container.setPadding(0, 0, 0, 0);
		
			// Load the next page when nearing the end of a full list (search results are not paged)
			int userCount = interestArray.size();
			// With 25 rows, positions 13 to 24 each call fetchData(false); only the first call
			// gets through while isLoadingData is set.
			if (userCount >= 25) {
				if (position >= userCount - 12 && mode != 4) {
 					fetchData(false);
				}
			}
			return rowView;
		}
	};

	@Override
	public void didClickOnUser(String userID) {

	}

	// ------------ Update UI -------------------------------------
	public void reloadUI() {
		interestAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only redraws the rows already held; it does not fetch anything.
	 */
	private BroadcastReceiver newInterestBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
				Singleton.log("RECEIVE NEW INTEREST BROADCAST!");
				
				reloadUI();
		}
	};
	
	// --------- Save Badge Count ------------------------
	
	private void sendUpdateServerAndPrefBadge() {
		// Only modes 0, 2 and 3 add a badge key, so in modes 1 and 4 an empty map is sent to the
		// server.
		HashMap<String, Object> dict = new HashMap<String, Object>();
		
		if (mode == 0) {
			dict.put("interestBadge", 0);
			Singleton.preferenceEditor
			.putInt("interestBadge", 0).commit();
		}
		else if (mode == 2) {
			dict.put("mutualInterestBadge", 0);
			Singleton.preferenceEditor
			.putInt("mutualInterestBadge", 0).commit();
		}
		else if (mode == 3) {
			dict.put("visitorBadge", 0);
			Singleton.preferenceEditor
			.putInt("visitorBadge", 0).commit();
		}
		
		ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate(){
			@Override
			public void onResult(boolean success, HashMap<String, Object> data) {
				if (success) {
					Singleton.log("UPDATE SERVER BADGE COUNT SUCCESS!");
				}
			}
		});
	}
}

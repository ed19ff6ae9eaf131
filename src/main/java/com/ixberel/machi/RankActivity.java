/*
 * Shows a ranked user list for a mode string passed in the launching intent's extras. The mode
 * picks the action-bar title, is sent to ConnectionService.getRank, and later picks which
 * statistic each row shows. The adapter reads userObjects, which starts empty and is replaced as a
 * whole when the request succeeds, followed by notifyDataSetChanged. A failed request shows a
 * dialog that closes the screen.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixberel.machi.Views.UserListRow;

import java.util.ArrayList;

public class RankActivity extends HandyFragmentActivity {

	ArrayList<UserObject> userObjects = new ArrayList<UserObject>();
	String mode;
	ListView rankListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank);
		
		// getExtras() is null when the intent carries no extras, so callers must supply a bundle;
		// a missing "mode" gives "", which leaves the title blank and sets no statistic text on
		// rows.
		mode = getIntent().getExtras().getString("mode", "");
		
		rankListView = (ListView) findViewById(R.id.rankListView);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		String actionbarTitle = "";
		if (mode.equals("topMale"))
		{
			actionbarTitle = getString(R.string.popular_guys);
		}
		else if (mode.equals("topFemale"))
		{
			actionbarTitle = getString(R.string.popular_girls);			
		}
		else if (mode.equals("mostFollowed"))
		{
			actionbarTitle = getString(R.string.most_followers);			
		}
		else if (mode.equals("topBaller"))
		{
			actionbarTitle = getString(R.string.ballers);			
		}
		else if (mode.equals("mostMachi"))
		{
			actionbarTitle = getString(R.string.most_machi);			
		}
		
		actionBar.setTitle(actionbarTitle);
		
		// The adapter is attached before any data arrives, so the list shows nothing until
		// getCount sees the replaced list.
		rankListView.setAdapter(rankAdapter);
		
		showProgressDialog();

		
		ConnectionService.getRank(mode, new ConnectionService.UserCallback() {
			@Override
			public void onResult(boolean success, ArrayList<UserObject> userArrayList) {
				
				hideProgressDialog();
				
				if (success)
				{
					// Swaps the field's reference rather than copying into the list; the adapter
					// reads the field on every call, so it sees the new list after the notify.
					userObjects = userArrayList;
					
					rankAdapter.notifyDataSetChanged();
				}
				else
				{
					showOKDialog(getString(R.string.notice), getString(R.string.network_not_stable), new OkOnClickListener() {	
						@Override
						public void didClickOk() {
							finish();
						}
					});
				}
				
			}
		});
	}
	
	BaseAdapter rankAdapter = new BaseAdapter() {
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			
			// A recycled view is reused only if its class is exactly UserListRow; anything else
			// gets a fresh row.
			if (rowView == null || !rowView.getClass().equals(UserListRow.class))
				rowView = new UserListRow(RankActivity.this);
			
			final UserListRow userListRow = (UserListRow) rowView;
			
			final UserObject userObject = userObjects.get(position);
			
			userListRow.mutualInterestImageView.setVisibility(View.GONE);
			userListRow.reloadCellWithUserID(userObject.userID);
			
			// An unknown mode matches no branch, so a recycled row keeps whatever signature text
			// it had before.
			if (mode.equals("topMale") || mode.equals("topFemale"))
			{
				userListRow.signatureTextView.setText("" + userObject.visitCount + " " + getString(R.string.popularity));
			}
			else if (mode.equals("mostFollowed"))
			{
				userListRow.signatureTextView.setText("" + userObject.followerCount + " " + getString(R.string.follower_count));
			}
			else if (mode.equals("topBaller"))
			{
				userListRow.signatureTextView.setText(String.format(getString(R.string.sent_point_count), userObject.sentGiftValue));
			}
			else if (mode.equals("mostMachi"))
			{
				userListRow.signatureTextView.setText(String.format(getString(R.string.machi_point_count), userObject.receivedGiftValue));
			}

			// The rank is the position plus one, so position 0 shows "1"; it reuses the timestamp
			// view, which is made visible.
			userListRow.timestampTextView.setText(String.valueOf(position + 1));
			userListRow.timestampTextView.setVisibility(View.VISIBLE);
			userListRow.container.setPadding(0, 0, 0, 0);
			
			// A new listener is set on every bind and captures this position's user, so a recycled
			// row opens the user it currently shows.
			userListRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent().setClass(RankActivity.this, UserDetailActivity.class);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("userID", userObject.userID);
					startActivity(intent);	
				}
			});
			
			return rowView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			// Rows are read from userObjects by position instead, so nothing here relies on
			// getItem.
			return null;
		}
		
		@Override
		public int getCount() {
			return userObjects.size();
		}
	};

	@Override
	protected void onResume() {

		super.onResume();
		
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; every item returns true, handled or not.
        switch (item.getItemId()) { 
            case android.R.id.home: 
                finish();
        }
        return true;
    }
}

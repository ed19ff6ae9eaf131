/*
 * Lists the users who liked one post, taking the post ID from the "postID" intent extra.
 * ConnectionService.getPostLike runs behind a progress dialog, and the adapter reads liker IDs
 * from the shared Singleton.postDataObject.postLikes list. That shared list is cleared in
 * onDestroy.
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
import android.widget.RelativeLayout;

import com.ixberel.machi.Views.NoDataView;
import com.ixberel.machi.Views.PostLikeRow;

import java.util.HashMap;

public class PostLikeActivity extends HandyFragmentActivity {
	RelativeLayout rootView;
	ListView postLikeListView;
	String postID;
	NoDataView noDataView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.post_like);
		
		//----- Get Info from Intent -----
		postID = getIntent().getExtras().getString("postID");
		
		//----- Find View -----
		postLikeListView = (ListView) findViewById(R.id.postLikeListView);
		noDataView = (NoDataView) findViewById(R.id.noDataView);
		rootView = (RelativeLayout) findViewById(R.id.rootView);		
		
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.post_like));
		
		// The empty-state view stays hidden until the request reports an empty list.
		noDataView.setVisibility(View.GONE);
		
		showProgressDialog();
		
		//----- Load Likes -----
		ConnectionService.getPostLike(postID,new ConnectionService.RequestDelegate() {
			
			// The empty check and the refresh run even after a failure, so a failed load with
			// nothing cached shows the empty view.
			@Override
			public void onResult(boolean success, HashMap<String, Object> data) {
				hideProgressDialog();
				
				if(!success) {
					showNetworkUnstableToast();
				}
				
				if(Singleton.postDataObject.postLikes.size() == 0) {
					noDataView.setVisibility(View.VISIBLE);
				}
				postLikeAdapter.notifyDataSetChanged();
			}
		});
		
		postLikeListView.setAdapter(postLikeAdapter);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemID = item.getItemId();
		
		if(menuItemID == android.R.id.home) {
			finish();
		}
		return true;	
	}
	
	/**
	 * Each position maps a liker ID from postLikes to a UserObject through
	 * Singleton.getUserObject.
	 */
	BaseAdapter postLikeAdapter = new BaseAdapter() {
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			
			if (convertView == null || !convertView.getClass().equals(PostLikeRow.class)) {
				view = new PostLikeRow(PostLikeActivity.this);
			} else {
				view = convertView;
			}
			
			final PostLikeRow postLikeRow = (PostLikeRow) view;
			
			// The user may be null; the click handler checks for this before opening a profile.
			final UserObject userObject = Singleton.getUserObject(Singleton.postDataObject.postLikes.get(position));
			
			postLikeRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Tapping your own row, or a row with no user, opens nothing.
					if (userObject != null && !userObject.userID.equals(Singleton.myUserID())) {
						Intent intent = new Intent().setClass(PostLikeActivity.this, UserDetailActivity.class);
						intent.putExtra("userID", userObject.userID);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			});
			
			postLikeRow.reloadCellWithUserObject(userObject);			
			
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return Singleton.postDataObject.postLikes.size();
		}
	};
	
	@Override
	protected void onDestroy() {
		// Clearing the shared list keeps these likers from appearing on the next like list before
		// its own load arrives.
		Singleton.postDataObject.postLikes.clear();
		super.onDestroy();
	}
}

/*
 * Shows a paged, pull-to-refresh list of post news, where each row opens PostDetailActivity for
 * its post. fetchData loads pages through ConnectionService.getPostNews, with a timestamp cursor
 * taken from the last loaded item. isLoadingData and noMoreData stop overlapping or pointless
 * requests. The adapter always has one extra position at the end for a footer, and drawing that
 * footer triggers the next page load. The unread badge count is read from preferences at start,
 * used to highlight the newest rows, and then reset both locally and on the server.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixberel.machi.Views.EmptyView;
import com.ixberel.machi.Views.LoadMoreView;
import com.ixberel.machi.Views.NoDataView;
import com.ixberel.machi.Views.PostNewsRow;

import java.util.ArrayList;
import java.util.HashMap;

public class PostNewsActivity extends HandyFragmentActivity {
	RelativeLayout rootView;
	NoDataView noDataView;
	LoadMoreView loadMoreView;
	EmptyView emptyFooterView;
	/**
	 * Loaded news in list order; the last element is the cursor for the next page.
	 */
	ArrayList<PostNewsObject> postNewsArray = new ArrayList<PostNewsObject>();
	PullToRefreshListView postNewsListView;
	/**
	 * Set while a request is running, so that footer rebinds do not start duplicate requests.
	 */
	boolean isLoadingData = false;
	/**
	 * Set when a page comes back short; stays set until the next pull-to-refresh.
	 */
	boolean noMoreData = false;
	/**
	 * Number of leading rows drawn as unread.
	 */
	int unreadNewsCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.post_news);

		postNewsListView = (PullToRefreshListView) findViewById(R.id.postNewsListView);
		noDataView = (NoDataView) findViewById(R.id.noDataView);
		rootView = (RelativeLayout) findViewById(R.id.rootView);

		loadMoreView = new LoadMoreView(this);
		emptyFooterView = new EmptyView(this);

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.post_news));

		postNewsListView.setAdapter(postNewsAdapter);
		postNewsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A manual refresh clears the end-of-data flag, which would otherwise make
				// fetchData return at once.
				noMoreData = false;
				noDataView.setVisibility(View.GONE);
				fetchData(true);
				
			}
		});
		
		fetchData(true);
		
		// Read before clearNewsBadge, which writes 0 to the same key; in the other order no row
		// would be highlighted.
		unreadNewsCount = Singleton.preferences.getInt("postNewsBadge", 0);
		clearNewsBadge();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		postNewsAdapter.notifyDataSetChanged();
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
	

    public void fetchData(final boolean refreshData) { // refreshData: 從頭fetch, otherwise fetch items older than the last one
    	// Returns without a request while one is running or after the last page.
    	if(noMoreData || isLoadingData) {
    		return;
    	}
    	
    	// A refresh, or an empty list, passes this fixed value as beforeTime. Otherwise the
    	// timestamp of the last loaded item is passed.
    	int beforeTime = 2000000000;
    	  
        if (!refreshData && postNewsArray.size() > 0 ) {
        	PostNewsObject postNewsObject = postNewsArray.get(postNewsArray.size() - 1);
            beforeTime = postNewsObject.timestamp;
        }
        
        isLoadingData = true;	
        
        ConnectionService.getPostNews(beforeTime, new ConnectionService.RequestDelegate() {
			
			@Override
			public void onResult(boolean success, HashMap<String, Object> data) {
				// Both flags are reset before the success check, so a failed request can be
				// retried on the next pull or footer draw.
				isLoadingData = false;
				postNewsListView.onRefreshComplete();
				
				if (success) {
                    // The old list is cleared only after a successful refresh, so a failed refresh
                    // keeps the rows already shown.
                    if (refreshData) {
                    	postNewsArray.clear();
                    }
                    
                    ArrayList<PostNewsObject> newPostNewsArray = (ArrayList<PostNewsObject>) data.get("postNews");                
                    
                    // A page of fewer than 25 items ends paging; for example, 10 items sets
                    // noMoreData.
                    if(newPostNewsArray.size() < 25){
                        noMoreData = true;
                    }
                    
                    postNewsArray.addAll(newPostNewsArray);

                    postNewsAdapter.notifyDataSetChanged();

                    // The empty view is shown only for a refresh that returned nothing; an empty
                    // later page leaves it hidden.
                    if (refreshData && postNewsArray.size() == 0) {
                    	noDataView.setVisibility(View.VISIBLE);
                    } 
                } else {
                	showNetworkUnstableToast();
                }  
			}
		});
    }

	/**
	 * Returns an empty footer for no items or no more data. Otherwise it calls fetchData(false) as
	 * a side effect and returns the loading footer.
	 */
	public View getFooterView(){
		if (postNewsArray.size() == 0) {
            return emptyFooterView;
        } else {
        	if(noMoreData) {
        		return emptyFooterView;
        	} else {
        		fetchData(false);
        		return loadMoreView;
            }
        }
    }

	BaseAdapter postNewsAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Singleton.log("PostNews: getView: position:" + position);
			
			View view;
			
			// The last position is the footer; with 3 news items, getCount is 4 and position 3 is
			// the footer.
			if(position == getCount() - 1) {
				//return footerView
				return getFooterView();
			} else {
				if (convertView == null || !convertView.getClass().equals(PostNewsRow.class)) {
					view = new PostNewsRow(PostNewsActivity.this);
				} else {
					view = convertView;
				}
				
				final PostNewsRow postNewsRow = (PostNewsRow) view;

				final PostNewsObject postNewsObject = postNewsArray.get(position);
				
				postNewsRow.reloadCell(postNewsObject);
				
				// The first unreadNewsCount rows get the unread background; for example, a badge
				// of 3 highlights positions 0 to 2.
				if (position < unreadNewsCount) {
					postNewsRow.container.setBackgroundResource(R.drawable.bg_unread_selector);
				} else {
					postNewsRow.container.setBackgroundResource(R.drawable.bg_read_selector);
				}
				
				postNewsRow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {

						Intent intent = new Intent().setClass(PostNewsActivity.this, PostDetailActivity.class);
						intent.putExtra("postID", postNewsObject.postID);
						PostNewsActivity.this.startActivity(intent);
					}
				});

				return view;
			}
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
			// The +1 is the footer slot, so the count is 1 even when the list is empty.
			return postNewsArray.size() + 1;
		}

	};

	/**
	 * Saves 0 to preferences with commit, then sends 0 to the server; a failed update only skips
	 * the log.
	 */
	private void clearNewsBadge() {
		Singleton.preferenceEditor.putInt("postNewsBadge", 0);
		Singleton.preferenceEditor.commit();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("postNewsBadge", 0);
		ConnectionService.sendUpdateUserInfo(params, new ConnectionService.RequestDelegate() {

			@Override
			public void onResult(boolean success, HashMap<String, Object> data) {
				if (success) {
					Singleton.log("UPDATE POST_NEWS_BADGE SUCCESS!: 0");
				}
			}
		});
	}
}

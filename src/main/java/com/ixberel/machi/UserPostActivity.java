/*
 * Shows one user's posts in a pull-to-refresh list and sends row taps and row button callbacks to
 * other screens. The posts live in the shared Singleton.postDataObject store under the "user" key.
 * onCreate reads the "userID" extra and wires up the adapter. onResume runs the first fetch, and
 * the adapter asks for the next page when it draws the last row. Each fetch callback updates the
 * list, the spinner and the empty view. onNewIntent clears the stored posts and resets both flags,
 * so the onResume that follows reloads for the new user.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixberel.machi.Views.NoDataView;
import com.ixberel.machi.Views.PostRow;

import java.util.ArrayList;
import java.util.HashMap;

public class UserPostActivity extends HandyFragmentActivity implements PostRow.PostRowDelegate {
    String userID;
    UserObject userObject;
    PullToRefreshListView userPostListView;
    NoDataView noDataView;
    RelativeLayout rootView;
    ProgressBar progressBar;

    /**
     * Set true in every fetch callback, whether the fetch succeeded or failed. After the first
     * reply, onResume stops starting fetches and fetchData stops showing the full-screen progress
     * bar.
     */
    boolean hasGotData = false;
    /**
     * Limits network-failure toasts to one: the first failed fetch shows it and clears this flag.
     * Only onNewIntent sets it again.
     */
    boolean needShowNetworkUnstableToast = true;

    /**
     * Reads everything from the shared store. getCount is the size of userPosts, and getView finds
     * each row's post with getPostObject("user", position). getItem and getItemId return fixed
     * values, so callers must not rely on them.
     */
    BaseAdapter userPostAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return Singleton.postDataObject.userPosts.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The class must be exactly PostRow to be reused, so any other recycled view,
            // including a subclass, is replaced with a new row.
            if (convertView == null || (!convertView.getClass().equals(PostRow.class))) {
                convertView = new PostRow(UserPostActivity.this);
            }
            PostRow postRow = (PostRow) convertView;
            final PostObject postObject = Singleton.postDataObject.getPostObject("user", position);
            // Set on every bind because rows are recycled. The row's buttons then report back to
            // the didClick methods below.
            postRow.delegate = UserPostActivity.this;
            postRow.reloadUI(postObject);
            // A new listener is attached on every bind, holding this position's post. A recycled
            // row therefore opens the post it currently shows, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent().setClass(UserPostActivity.this, PostDetailActivity.class);
                    intent.putExtra("postID", postObject.postID);
                    startActivity(intent);
                }
            });
            // load the next page when the last row is shown
            if (position == getCount() - 1 && !Singleton.postDataObject.noMorePost("user")) {
                fetchData(false);
            }
            return convertView;
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set current view
        setContentView(R.layout.user_post);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras with "userID". A null bundle or an unknown user
        // would throw here or when the title is read from userObject.
        userID = bundle.getString("userID");
        userObject = Singleton.getUserObject(userID);

        userPostListView = (PullToRefreshListView)this.findViewById(R.id.userPostListView);
        noDataView = (NoDataView)this.findViewById(R.id.noDataView);
        rootView = (RelativeLayout)this.findViewById(R.id.rootView);
        progressBar = (ProgressBar)this.findViewById(R.id.progressBar2);

        // Set action bar
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(userObject.nickname);

        noDataView.setVisibility(View.GONE);
        userPostListView.setAdapter(userPostAdapter);
        // Hiding the empty view first means it comes back only if the refreshed result has no
        // posts.
        userPostListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                noDataView.setVisibility(View.GONE);
                fetchData(true);
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            userID = bundle.getString("userID");
            userObject = Singleton.getUserObject(userID);

            // onNewIntent does not fetch by itself. It clears the flags and the stored "user"
            // posts, and onResume then sees hasGotData false and fetches for the new user.
            hasGotData = false;
            needShowNetworkUnstableToast = true;

            Singleton.postDataObject.clearPosts("user");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (!hasGotData) {
            fetchData(true);
        }

        // Redrawn on every resume, even without a fetch, so rows show any change made to the
        // shared store while another screen was in front.
        userPostAdapter.notifyDataSetChanged();

        // Set again here because onNewIntent may have switched userObject to another user.
        actionBar.setTitle(userObject.nickname);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so all menu selections are consumed here.
        return true;
    }

    /**
     * refreshData true asks getUserPost for a fresh first page; false, from the adapter, asks for
     * the next page. Only the first refresh before any reply shows the centre progress bar;
     * pull-to-refresh has its own indicator.
     */
    public void fetchData(boolean refreshData) {
        if (refreshData && !hasGotData) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ConnectionService.getUserPost(userID, refreshData, new ConnectionService.RequestDelegate() {
            @Override
            public void onResult(boolean ok, HashMap<String, Object> data) {
                hasGotData = true;
                // Runs on success and on failure, so neither the pull-to-refresh indicator nor the
                // progress bar stays visible after a failed request.
                userPostListView.onRefreshComplete();
                progressBar.setVisibility(View.GONE);

                if (ok) {
                    userPostAdapter.notifyDataSetChanged();
                    // The empty view is shown only after a successful fetch leaves no posts. A
                    // failure leaves it as it was.
                    if (Singleton.postDataObject.noPost("user")) {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (needShowNetworkUnstableToast) showNetworkUnstableToast();
                    needShowNetworkUnstableToast = false;
                }
            }
        });
    }

    // ------------------------- implementation of PostRowDelegate ------------------------------
    @Override
    public void didClickHeadAndNameButton(String userID) {
        // Tapping your own avatar or name does nothing. CLEAR_TOP stops profile screens from
        // piling up when an existing UserDetailActivity is already in the task.
        if (!userID.equals(Singleton.myUserID())) { // not my own user
            Intent intent = new Intent().setClass(this, UserDetailActivity.class);
            intent.putExtra("userID", userID);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void didClickPostCommentButton(String postID) {
        Singleton.log("CALLBACK TO POST FRAGMENT!");
        Intent intent = new Intent().setClass(this, PostDetailActivity.class);
        // Opens the same detail screen as a row tap, with the extra autoStartComment set to true.
        intent.putExtra("autoStartComment", true);
        intent.putExtra("postID", postID);
        startActivity(intent);
    }

    @Override
    public void didClickReportActionButton(String postID) {
        reportAction(postID);
    }

    @Override
    public void didClickPostLikeButton(String postID) {
        // show completed dialog
        String completeMessage = getResources().getString(R.string.like);
        // Only shows a confirmation toast; this method sends no request.
        showToast(completeMessage, R.drawable.icon_sys_completed);
    }

    @Override
    public void didViewPostLikerButton(String postID) {
        // go to the liker page
        Intent intent = new Intent(this, PostLikeActivity.class);
        intent.putExtra("postID", postID);
        startActivity(intent);
    }

    @Override
    public void didClickPostImageButton(String postID, String pictureFileName) {
        // go to the gallery view
        ArrayList<String> imageFilePaths = new ArrayList<String>();
        // The gallery gets a one-element list, so INITIAL_IMAGE_POSTION 0 points at this picture.
        imageFilePaths.add(pictureFileName);

        Intent intent = new Intent().setClass(this, MultiPhotoViewerActivity.class);
        intent.putExtra("IS_BROWSING_USER_PROFILE_PICTURES", false);
        intent.putExtra("INITIAL_IMAGE_POSTION", 0);
        intent.putExtra("EXTRA_ALBUM_TYPE", 3);
        intent.putStringArrayListExtra("IMAGE_FILE_PATH_ARRAY", imageFilePaths);
        startActivity(intent);
    }

    // sub-functions
    private void reportAction(String postID) {
        // Looked up by ID in postObjectDict, so the post must still be in the store. If the author
        // is the current user the picker offers delete, otherwise report; each list has one
        // option, so idx is not read.
        final PostObject postObject = Singleton.postDataObject.postObjectDict.get(postID);
        String authorUserID = postObject.userObject.userID;

        if (authorUserID.equals(Singleton.myUserID())) {  // the post of my own, show delete dialog
            ArrayList<String> optionList = new ArrayList<String>();
            optionList.add(getResources().getString(R.string.delete));

            showPickerDialog(optionList, new HandyFragmentActivity.HandyOnClickListener() {
                @Override
                public void didClickOnItem(int idx) {
                    showProgressDialog();
                    ConnectionService.deletePostAction(postObject.postID, new ConnectionService.RequestDelegate() {
                        @Override
                        public void onResult(boolean ok, HashMap<String, Object> data) {

                            hideProgressDialog();
                            if (ok) {
                                // Removed from the shared store before notifyDataSetChanged, so
                                // getCount drops by one and the row goes away.
                                Singleton.postDataObject.deletePost(postObject.postID);
                                showCompleteToast();
                                userPostAdapter.notifyDataSetChanged();
                            }
                            else {
                                showNetworkUnstableToast();
                            }
                        }
                    });
                }
            });
        }
        else {  // a post of another person, show report dialog
            ArrayList<String> optionList = new ArrayList<String>();
            optionList.add(getResources().getString(R.string.report));

            showPickerDialog(optionList, new HandyFragmentActivity.HandyOnClickListener() {
                @Override
                public void didClickOnItem(int idx) {
                    showProgressDialog();
                    ConnectionService.reportPostAction(postObject, 0, new ConnectionService.RequestDelegate() {
                        @Override
                        public void onResult(boolean ok, HashMap<String, Object> data) {
                            hideProgressDialog();
                            if (ok) {
                                showReportSuccessDialog();
                            }
                            else {
                                showNetworkUnstableToast();
                            }

                        }
                    });
                }
            });
        }
    }


}

/*
 * Shows one post from the shared Singleton.postDataObject store, with the post in a PostRow header
 * and its comments in a ListView below it. The post is looked up by the "postID" intent extra, and
 * the activity closes at once if the store has no such post. Comment loading, comment sending and
 * comment deletion all finish the same way: they re-render the header from postObject and notify
 * commentAdapter, which reads comment IDs from postObject.comments. The activity is the delegate
 * for both PostRow and PostCommentRow, so clicks in the header and in comment rows end up in the
 * callback methods here.
 */
package com.ixberel.machi;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberel.machi.Views.PostCommentRow;
import com.ixberel.machi.Views.PostRow;

import java.util.ArrayList;
import java.util.HashMap;

public class PostDetailActivity extends HandyFragmentActivity implements PostRow.PostRowDelegate, PostCommentRow.PostCommentRowDelegate {
	/**
	 * Header view for the post; it is built once in onCreate and re-rendered through reloadUI.
	 */
	PostRow postRow;
	ListView commentListView;
	/**
	 * Shared PostObject from the store; both the header and the comment adapter read it.
	 */
	PostObject postObject;
	String postID;
	/**
	 * When true, the comment dialog opens as soon as onCreate finishes.
	 */
	boolean autoStartComment = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.post_detail);

		//----- Get Info from Intent -----
		postID = getIntent().getExtras().getString("postID");
		// The optional extra is read in a try block, so any exception leaves the flag false.
		try {
            autoStartComment = getIntent().getExtras().getBoolean("autoStartComment");
        } catch (Exception e) {
            autoStartComment = false;
        }
		// Lookup in the shared store; a null result ends the screen before any view is wired.
		postObject = Singleton.postDataObject.getPostObject(postID);
		
		if(postObject == null) {
			finish();
			// Returning here matters, because every later step dereferences postObject.
			return;
		}
		
		//----- Find View -----
		commentListView = (ListView) findViewById(R.id.commentListView);
		
		//----- Set Action Bar -----
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.post));
		
		//----- Initialize -----
		postRow = new PostRow(this);
		// Setting the delegate routes PostRow button callbacks to this activity's did... methods.
		postRow.delegate = this;
		
		
		//----- Load Comments -----
		ConnectionService.getComment(postObject.postID, new ConnectionService.RequestDelegate() {
					
					// Runs on success and on failure alike, and re-reads whatever the store now
					// holds for this post.
					@Override
					public void onResult(boolean success, HashMap<String, Object> data) {
						postRow.reloadUI(postObject);
						commentAdapter.notifyDataSetChanged();
					}
				});
		
		//----- Add Post Row in the Header -----
		commentListView.addHeaderView(postRow);
		
		// The header is added before setAdapter, which older ListView versions require.
		commentListView.setAdapter(commentAdapter);
		
		if(autoStartComment) {
            showCommentDialog();
        }
		
	}
	
	/**
	 * Re-renders from the shared post on return, so changes made to it on other screens show up
	 * here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		commentAdapter.notifyDataSetChanged();
		postRow.reloadUI(postObject);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.general_menu, menu);
        
        // Assumes general_menu has at least two items: the first becomes the comment action and
        // the second is hidden.
        MenuItem menuItem1 = menu.getItem(0);
        menuItem1.setTitle(getResources().getString(R.string.comment));
        
        MenuItem menuItem2 = menu.getItem(1);
        menuItem2.setVisible(false);
        
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemID = item.getItemId();
		
		if(menuItemID == android.R.id.home) {
			finish();
		}
		
		if(menuItemID == R.id.action_item1) {
			showCommentDialog();
		}
		
		// Returns true for every item, handled or not.
		return true;
	}
	
	/**
	 * Adapter positions index postObject.comments, which holds comment IDs that are resolved
	 * through getCommentObject. The ListView offsets positions past the header row on its own.
	 */
	BaseAdapter commentAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			
			// A recycled view is reused only when its class is exactly PostCommentRow; any other
			// view class gets a new row.
			if (convertView == null || !convertView.getClass().equals(PostCommentRow.class)) {
				view = new PostCommentRow(PostDetailActivity.this);
			} else {
				view = convertView;
			}
			
			final PostCommentRow postCommentRow = (PostCommentRow) view;
			
			final CommentObject commentObject = Singleton.postDataObject.getCommentObject(postObject.comments.get(position));
			
			// The delegate is reassigned on every bind, so reused rows still report back to this
			// activity.
			postCommentRow.delegate = PostDetailActivity.this;
			
			postCommentRow.reloadCell(commentObject);
			
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			// Returns placeholder values; the rows take their data directly from the store.
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return postObject.comments.size();
		}
	};
	
	/**
	 * Builds a new dialog on every call. Any exception during setup is swallowed, so the dialog
	 * may simply not appear.
	 */
	private void showCommentDialog() {
		try {
			final Dialog dialog = new Dialog(PostDetailActivity.this, R.style.MyDialog);

			// 設置它的ContentView
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.comment_dialog);
			
			final EditText commentEditText = (EditText) dialog.findViewById(R.id.commentEditText);
		    Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		    Button doneButton = (Button) dialog.findViewById(R.id.doneButton);
		    final TextView remainingCountTextView = (TextView) dialog.findViewById(R.id.remainingCountTextView);
		    
		    // Focus is given to the text field before the keyboard is shown, so typing goes
		    // straight into it.
		    commentEditText.requestFocus();
		    showKeyboard();
		    
		    doneButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// do post
					String message = commentEditText.getText().toString();
					// Trims the text and turns newlines into spaces; for example, "  hi\nthere "
					// becomes "hi there".
					message = message.trim().replace("\n", " ");
					
					// Empty text after trimming shows a warning, and the dialog stays open;
					// pressing OK brings the keyboard back.
					if (message.length() == 0) {
						
						showOKDialog("提示", "不可為空!", new OkOnClickListener() {
							
							@Override
							public void didClickOk() {
								showKeyboard();
							}
						});
						
					} else if (message.length() > 250) {
						
						// Text longer than 250 characters after trimming is rejected in the same
						// way as empty text.
						showOKDialog("提示", "評論過長!", new OkOnClickListener() {
							
							@Override
							public void didClickOk() {
								showKeyboard();
							}
						});
						
					} else {
						// Sending starts before the dismiss; the keyboard is then forced hidden so
						// it does not stay up over the activity.
						sendCommentAction(message);
						dialog.dismiss();
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				}
			});
		    
		    cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// cancel
					dialog.dismiss();
					// Cancel discards the text and hides the keyboard in the same way as Done
					// does.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			});
		    
		    commentEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The counter uses the raw text, untrimmed. For example, 260 characters gives
					// -10, and a negative count is drawn in main_color.
					int remainingCount = 250 - commentEditText.getText().toString().length();
					
					if(remainingCount < 0) {
						remainingCountTextView.setTextColor(getResources().getColor(R.color.main_color));
					} else {
						remainingCountTextView.setTextColor(getResources().getColor(R.color.detail_text_color));
					}
					
					remainingCountTextView.setText(String.valueOf(remainingCount));
				}
			});
			
			// 顯示
			dialog.show();
		} catch (Exception e) {}
	}
	
	/**
	 * Shows a progress dialog until the request returns. On success the header and list are
	 * refreshed from the store; on failure only a toast is shown.
	 */
	private void sendCommentAction(String message) {

		showProgressDialog();
		
		ConnectionService.commentAction(postObject.postID, message, new ConnectionService.RequestDelegate() {

			@Override
			public void onResult(boolean success, HashMap<String, Object> data) {
				hideProgressDialog();

				if(success) {
					postRow.reloadUI(postObject);
					commentAdapter.notifyDataSetChanged();
				} else{
					showNetworkUnstableToast();
				}
			}
		});
	}
	
	//Callback
	@Override
	public void didDeleteComment(CommentObject commentObject) {
		// Fired by a comment row after a deletion; re-reading the shared post updates both the
		// count and the list.
		postRow.reloadUI(postObject);
		commentAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void didClickUserInfo(String userID) {
		Intent intent = new Intent().setClass(PostDetailActivity.this,UserDetailActivity.class);
		intent.putExtra("userID", userID);
		// CLEAR_TOP reuses an existing UserDetailActivity in the task instead of stacking another
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);	
	}

	@Override
	public void didClickHeadAndNameButton(String userID) {
		// Tapping the current user's own head or name does nothing.
		if(!userID.equals(Singleton.myUserID())) {
			Intent intent = new Intent().setClass(PostDetailActivity.this, UserDetailActivity.class);
			intent.putExtra("userID", userID);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void didClickPostCommentButton(String postID) {
		showCommentDialog();
	}

	@Override
	public void didClickReportActionButton(String postID) {
		reportAction(postID);
	}

	@Override
	public void didClickPostLikeButton(String postID) {
		// Only shows a toast here; this method sends no request.
		showToast(getResources().getString(R.string.like_post), R.drawable.icon_sys_completed);
	}

	@Override
	public void didViewPostLikerButton(String postID) {
		Intent intent = new Intent(this, PostLikeActivity.class);
		intent.putExtra("postID", postID);
		startActivity(intent);
	}

	@Override
	public void didClickPostImageButton(String postID, String pictureFileName) {
		// A list holding a single file name is passed, at position 0, so the viewer opens that one
		// picture.
		ArrayList<String> imageFilePaths = new ArrayList<String>();
        imageFilePaths.add(pictureFileName);
        
		Intent intent = new Intent().setClass(this,MultiPhotoViewerActivity.class);
		intent.putExtra("IS_BROWSING_USER_PROFILE_PICTURES", false);
        intent.putExtra("INITIAL_IMAGE_POSTION", 0);
        intent.putExtra("EXTRA_ALBUM_TYPE", 3); // 0 is profile photo, 1 is gallery photo,2 is myPicture, 3 is single photo
        intent.putStringArrayListExtra("IMAGE_FILE_PATH_ARRAY", imageFilePaths);
        startActivity(intent);
	}
	
	//Report
	private void reportAction(String postID) {
		
		// Reads postObjectDict directly. The author decides the menu: the author gets a delete
		// option and anyone else gets a report option.
		final PostObject postObject = Singleton.postDataObject.postObjectDict.get(postID);
		String authorUserID =postObject.userObject.userID;
		
		if (authorUserID.equals(Singleton.myUserID())) {
			ArrayList<String> optionList = new ArrayList<String>();
			optionList.add(getResources().getString(R.string.delete));
			
			// The picker has one option, so the clicked index is not checked.
			showPickerDialog(optionList, new HandyOnClickListener() {
				@Override
				public void didClickOnItem(int index) {
					showProgressDialog();
					
					ConnectionService.deletePostAction(postObject.postID, new ConnectionService.RequestDelegate() {
						
						@Override
						public void onResult(boolean success, HashMap<String, Object> data) {
							hideProgressDialog();
							
							if (success) {
								// On success the post is removed from the shared store before the
								// screen closes.
								Singleton.postDataObject.deletePost(postObject.postID);
								showCompleteToast();
								finish();
								
							} else {
								showNetworkUnstableToast();
							}
						}
					});
				}
			});
			
		} else {
			ArrayList<String> optionList = new ArrayList<String>();
			optionList.add(getResources().getString(R.string.report));
			
			showPickerDialog(optionList, new HandyOnClickListener() {
				@Override
				public void didClickOnItem(int index) {
					showProgressDialog();
					
					ConnectionService.reportPostAction(postObject,0, new ConnectionService.RequestDelegate() {
						
						@Override
						public void onResult(boolean success, HashMap<String, Object> data) {
							hideProgressDialog();
							
							if (success) {
								// A successful report leaves the post on screen and only confirms
								// the report.
								showReportSuccessDialog();
							} else {
								showNetworkUnstableToast();
							}
						}
					});
				}
			});
		}
	}
}

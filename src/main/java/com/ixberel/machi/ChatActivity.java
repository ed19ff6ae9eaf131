/*
 * Shows a one-to-one chat with the user named by the "userID" intent extra. Messages are read from
 * the local database through Singleton.dbManager into a list whose adapter builds a row type for
 * each message. While the screen is resumed it registers for new-message broadcasts, marks itself
 * as the open chat in Singleton, and reports read state both locally and to the server. The
 * display mode (text, audio recording or sticker picker) decides, through reloadUI, which input
 * panel and action bar are visible. Picked or captured photos are scaled, saved as full-size and
 * thumbnail JPEGs, uploaded and then inserted as image messages, while gifts come back from the
 * gift picker and are inserted as gift messages.
 */
package com.ixberel.machi;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.Fragments.StickerSelectionFragment;
import com.ixberel.machi.Views.MessageInputView;
import com.ixberel.machi.Views.MessageListView;
import com.ixberel.machi.Views.MessageRow;
import com.ixberel.machi.Views.RecordView;
import com.ixberel.machi.Views.RecordingPromptView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ChatActivity extends HandyFragmentActivity {

	
	private TextView machiValueTextView;
	private ListView messageListView;
    private MessageInputView messageInputView;
    private RelativeLayout machiValueContainer;
	private RecordView recordView;
	private RecordingPromptView recordingPromptView;
	
	// Mode
	private int displayMode = TEXT_MODE;
	/**
	 * setDisplayMode and onBackPressed compare against these codes. Any value other than
	 * AUDIO_MODE shows the text input, and any value other than STICKER_MODE hides the sticker
	 * fragment.
	 */
	public static final int TEXT_MODE = 100;
	public static final int AUDIO_MODE = 200;
	public static final int STICKER_MODE = 300;
	
	// User
    public String userID = "";
	String myUserID = "";
	/**
	 * Stays 0 until reloadMachiValue succeeds, so canSendTextMessage treats a value that is not
	 * yet known as zero.
	 */
	private int machiValue = 0;
	/**
	 * When this is null, loadIntentInfo finishes the activity, reloadUI hides the list and getView
	 * leaves rows unfilled.
	 */
	public UserObject userObject;

    // AudioHelper
    AudioHelper audioHelper;

	// Fragment
	private StickerSelectionFragment stickerSelectionFragment;
		
	/**
	 * Read and always cleared by reloadMessages. insertMessage sets it so the sender's own new
	 * message is scrolled into view.
	 */
	public boolean needScrollToBottom = true;
	
	/**
	 * Replaced with a fresh list on each reloadMessages rather than edited in place. The adapter
	 * reads this field directly, so it must be followed by notifyDataSetChanged.
	 */
	private ArrayList<MessageObject> messageObjects = new ArrayList<MessageObject>();
	
	private BaseAdapter messageListViewAdapter = new BaseAdapter() {
		
		public int getCount() {
			return messageObjects.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}		
		
		public View getView(int position, View rowView, ViewGroup parent) {
            final MessageObject messageObject = messageObjects.get(position);
            String cellType = messageObject.type;		

			// A recycled row is reused only when MessageRowFactory confirms it fits this message's
			// type. Otherwise a new row of the right class is built, because a row made for
			// another type cannot show this message.
			if (rowView == null || MessageRowFactory.checkType((MessageRow)rowView, cellType) == false) {
				rowView = MessageRowFactory.getMessageRow(ChatActivity.this, cellType);
			} 
			
			MessageRow messageRow = (MessageRow) rowView;
			// Set on every bind, because a recycled row may have been created earlier or detached
			// from the activity.
			messageRow.setChatActivity(ChatActivity.this);
            if (userObject != null) {
                // The date label is worked out per position, so only the first message of each
                // calendar date shows it.
                messageRow.reloadCellWithMessageObject(messageObject, getMessageDateString(position), userObject.picture);
            }
            // A long press on a text message copies its content and shows a toast. Returning false
            // leaves the long click unconsumed, so the row's other handling still runs.
            messageRow.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (messageObject.type.equals("text")) {

                        showToast(getString(R.string.copy_complete), R.drawable.happy);
                        String text = messageObject.content;

                        // Before Honeycomb only the android.text ClipboardManager exists. Newer
                        // releases use the content ClipboardManager with a ClipData.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(text);
                        } else {

                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("text", text);
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                    return false;
                }
            });

			return rowView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		myUserID = Singleton.myUserID();
		
		// Music is the volume stream, so the hardware volume keys adjust voice message playback
		// while this screen is open.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		audioHelper = new AudioHelper(this);
		
		// 初始化 UI 物件
		stickerSelectionFragment = (StickerSelectionFragment) fragmentManager.findFragmentById(R.id.stickerSelectionFragment);
		stickerSelectionFragment.setChatActivity(this);
		machiValueTextView = (TextView) findViewById(R.id.machiValueTextView);
		messageListView = (MessageListView) findViewById(R.id.messageListView);
        messageInputView = (MessageInputView) findViewById(R.id.messageInputView);
        machiValueContainer = (RelativeLayout) findViewById(R.id.machiValueContainer);
		recordView = (RecordView) findViewById(R.id.recordView);
		// The record view, input view and sticker fragment all call back into this activity.
		// onDestroy clears each of these links.
		recordView.setChatActivity(this);		
		recordingPromptView = (RecordingPromptView) findViewById(R.id.recordingPromptView);
        messageInputView.setChatActivity(this);

		// 設定 List View
        View headerView = new View(this);
        // Spacers of 4 dp above and 2 dp below the messages. They count as list positions, so
        // ListView positions and counts include them.
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Singleton.dpToPixel(4)));
        messageListView.addHeaderView(headerView);

        View footer = new View(this);
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Singleton.dpToPixel(2)));
        messageListView.addFooterView(footer);

		// The adapter is set after the header and footer are added, because older Android releases
		// reject addHeaderView once an adapter is set.
		messageListView.setAdapter(messageListViewAdapter);

		// Gift bubbles show their names and prices from the gift list.
		ConnectionService.getGiftList(new ConnectionService.GiftCallback() {
			@Override
			public void onResult(boolean success, ArrayList<GiftObject> giftObjects) {
				// Messages are reloaded only when the gift list request succeeds.
				if (success) reloadMessages();
			}
		});

		// This may finish the activity when the partner is not cached. The lines below still run
		// and guard against a null userObject.
		loadIntentInfo(getIntent());

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (userObject != null) {
            actionBar.setTitle(userObject.nickname);
        }
	}

    /**
     * Reuses the open activity for a new partner. It reloads the partner and title from the new
     * intent, and the following onResume reloads that partner's messages.
     */
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        loadIntentInfo(intent);
        if (userObject != null) {
            actionBar.setTitle(userObject.nickname);
        }
    }

	private void loadIntentInfo(Intent intent) {
		userID = intent.getStringExtra("userID");
        userObject = Singleton.getUserObject(userID);
        // The partner is unknown locally, so user info is requested and the activity closes at
        // once. The request's result is not used here.
        if (userObject == null) {
            ArrayList<String> userIDArray = new ArrayList<String>();
            userIDArray.add(String.valueOf(userID));
            ConnectionService.getUserInfo(userIDArray, new ConnectionService.RequestDelegate() {
                @Override
                public void onResult(boolean result, HashMap<String, Object> resultData) {
                }
            });
            finish();
        } else {
            // The friendship value bar is shown only when the stored gender is "male", and an
            // unset gender counts as male.
            if (Singleton.preferences.getString("gender", "male").equals("male")) {
                machiValueContainer.setVisibility(View.VISIBLE);
            } else {
                machiValueContainer.setVisibility(View.GONE);
            }

            messageInputView.reloadSize();

            // The saved draft is restored after a 150 ms delay. Any exception is swallowed, which
            // covers the runnable firing after onDestroy has nulled messageInputView.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageInputView.loadPreviousText();
                        messageInputView.reloadSize();
                    } catch (Exception ex) {

                    }
                }
            }, 150);
        }
	}
	


	/**
	 * Reloads all messages from the database. It scrolls to the bottom when the list grew (for
	 * example from 5 to 6 messages) or when a scroll was requested. The second scroll, 300 ms
	 * later, repeats the first after the list has laid out the new rows.
	 */
	public void reloadMessages() {
		
		int oldMessageCount = messageObjects.size();
		messageObjects = Singleton.dbManager.getAllChatMessages(userID);
		messageListViewAdapter.notifyDataSetChanged();
		
		if (messageObjects.size() > oldMessageCount){
			needScrollToBottom = true;
		}
		if (needScrollToBottom){
			scrollToBottom();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollToBottom();
				}
			}, 300);
		}
		needScrollToBottom = false;
	}
	
	private void scrollToBottom() {
		messageListView.setSelection(messageListViewAdapter.getCount() -1);
	}
	
	
	/**
	 * Singleton.chattingUserID names the chat on screen while it is resumed and is reset to "" in
	 * onPause. Notification 300 is cancelled only when the stored notification user is this
	 * partner.
	 */
	protected void onResume() {
		super.onResume();
		
		Singleton.chattingUserID = userID;
        String currentMessageNotificationUserID = Singleton.preferences.getString("CURRENT_MESSAGE_NOTIFICATION_USER_ID", "");
        if (currentMessageNotificationUserID.equals(userID)){
            notificationManager.cancel(300);
        }
		
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // chat is in the foreground.
        broadcastManager.registerReceiver(newMessageBroadcastReceiver, new IntentFilter("NEW_MESSAGE_BROADCAST"));        
		
		// Every resume starts in text mode, whatever mode was active before the pause.
		displayMode = TEXT_MODE;
		reloadUI();
		reloadMessages();
		updateMessageReadTime();
		
		reloadMachiValue();
	}

	@Override
	protected void onPause() {
		super.onPause();
	
		Singleton.chattingUserID = "";
		broadcastManager.unregisterReceiver(newMessageBroadcastReceiver);
		updateMessageReadTime();
	}
	
	/**
	 * Asks the server for the friendship value. It expects an Integer under "machiValue" and shows
	 * it as "<friendship>: N".
	 */
	private void reloadMachiValue(){
        ConnectionService.getMachiValue(userID, new ConnectionService.RequestDelegate() {			
			@Override
			public void onResult(boolean result, HashMap<String, Object> resultData) {
				if (result){
					machiValue = (Integer) resultData.get("machiValue");
					machiValueTextView.setText(getString(R.string.friendship) + ": " + machiValue);
				}
			}
		});
	}
	
    /**
     * The position check runs before reloadMessages, because the reload changes the row count. If
     * messages were added, the list scrolls when the last row was visible, a toast shows
     * otherwise, and the new messages are marked read.
     */
    private BroadcastReceiver newMessageBroadcastReceiver = new BroadcastReceiver() {        
        public void onReceive(Context context, Intent intent) 
        { 
        	Singleton.log("CHAT room get broadcast receiver!");
        	
        	boolean isAtLastMessage = isAtLastMessage();
			int oldMessageCount = messageObjects.size();
        	
        	reloadMessages();
        	
			int newMessageCount = messageObjects.size();
			if (newMessageCount > oldMessageCount) {
				if (isAtLastMessage) {
					scrollToBottom();
				} else {
					showToast(getString(R.string.you_got_new_message),
							R.drawable.happy);
				}

				updateMessageReadTime();
			}
        } 
    }; 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.chat_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int menuItemID = item.getItemId();

        // The ids are checked one after another, so home finishes the activity and no later id can
        // match it.
        if (menuItemID == android.R.id.home){
            finish();
        }


		if (menuItemID == R.id.action_user_info)
		{
			startViewUserInfoActivity();		
		}
		
		if (menuItemID == R.id.action_send_pic)
		{
            showUploadPhotoActionPicker();
		}

	  // Always true, so the menu event is consumed even for ids not handled above.
	  return true;
	}

    public void startViewUserInfoActivity(){
        Intent userDetailViewIntent = new Intent().setClass(this, UserDetailActivity.class);
        userDetailViewIntent.putExtra("userID", userID);
        // CLEAR_TOP reuses a UserDetailActivity already in the task and closes anything above it,
        // instead of stacking another one.
        userDetailViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(userDetailViewIntent);
    }

	/**
	 * Applies displayMode to the views. Audio mode swaps the input view for the record view, and
	 * sticker mode hides the action bar and keyboard and shows the sticker fragment. Any exception
	 * from the transaction is logged rather than thrown.
	 */
	private void reloadUI() {

		if (userObject == null){
			messageListView.setVisibility(View.INVISIBLE);
		} else {
			messageListView.setVisibility(View.VISIBLE);
		}

        try{
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            messageInputView.setVisibility(View.VISIBLE);

            if (displayMode == AUDIO_MODE) {
                hideKeyboard();
                recordView.setVisibility(View.VISIBLE);
                messageInputView.setVisibility(View.GONE);
            }

            else {
                recordView.setVisibility(View.GONE);
                messageInputView.setVisibility(View.VISIBLE);
            }

            if (displayMode == STICKER_MODE) {
                actionBar.hide();
                hideKeyboard();
                transaction.show(stickerSelectionFragment);
            } else {
                transaction.hide(stickerSelectionFragment);
                actionBar.show();
            }

            transaction.commit();
        } catch (Exception ex){
            Singleton.log("ChatActivity Reload UI Exception: " + ex.toString());
        }
	}
	
	public void setDisplayMode(int mode){
		displayMode = mode;
		reloadUI();
	}
	
	/**
	 * Writes the message to the local database under the partner's ID and forces a scroll to the
	 * new bottom row.
	 */
	public void insertMessage(String messageType, String messageContent) {
		Singleton.dbManager.insertMessage(userID, messageType, messageContent);
		needScrollToBottom = true;
		reloadMessages();
		
	}
	
	/**
	 * Marks the messages read locally first and then tells the server. The server's answer is only
	 * logged, so the local state stays read even if the request fails.
	 */
	private void updateMessageReadTime(){
        Singleton.dbManager.updateMessageRead(userID, myUserID);
        ConnectionService.sendMessageRead(userID, new ConnectionService.RequestDelegate() {
			
			@Override
			public void onResult(boolean result, HashMap<String, Object> resultData) {
				if (result){
					Singleton.log("UPDATE MESSAGE READ SUCCESS!");
				} else {
					Singleton.log("UPDATE MESSAGE READ FAIL!");
				}
				
				
			}
		});
	}
	
	/**
	 * Returns "" when the message's date string matches the previous message's. For example,
	 * messages at positions 3 and 4 on the same date give position 4 an empty label. Position 0
	 * always gets a label, and a timestamp of exactly 2000000000 always gets "".
	 */
	private String getMessageDateString(int position){
		
		MessageObject currentMessageObject = messageObjects.get(position);
		String currentMessageDateString = Singleton.toDateString(currentMessageObject.timestamp);
		
		if (currentMessageObject.timestamp == 2000000000) {
			currentMessageDateString = "";
		}else{
			if (position != 0){
				MessageObject previousMessageObject = messageObjects.get(position -1);
				String previousMessageDateString = Singleton.toDateString(previousMessageObject.timestamp);
	
				if (currentMessageDateString.equals(previousMessageDateString)){
					currentMessageDateString = "";
				}
			}
		}
		
		return currentMessageDateString;
	}
	
	/**
	 * Back first leaves audio or sticker mode and returns to text mode. Only a press in text mode
	 * closes the activity.
	 */
	public void onBackPressed() {
		if (displayMode != TEXT_MODE) {
            actionBar.show();
			setDisplayMode(TEXT_MODE);
		} else {
			super.onBackPressed();
		}
	}
	
	public void showRecordPromptView(int secondsLeft, int amplitude){
		recordingPromptView.setVisibility(View.VISIBLE);
		recordingPromptView.reloadUI(secondsLeft, amplitude);
	}
	
	public void hideRecordPromptView(){
		recordingPromptView.setVisibility(View.GONE);
	}

	/**
	 * getCount includes the header and footer. With 10 messages the count is 12 and the threshold
	 * is 10, which is the last message row (header 0, messages 1–10, footer 11).
	 */
	private boolean isAtLastMessage() {
		return messageListView.getLastVisiblePosition() >= messageListView.getCount() - 2;
	}

	/**
	 * Breaks the links from the child views and fragment back to this activity before it is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		recordView.setChatActivity(null);
		messageInputView.setChatActivity(null);
		recordView = null;
		messageInputView = null;		
		
		stickerSelectionFragment.setChatActivity(null);
		stickerSelectionFragment = null;
		
		super.onDestroy();
	}
	
	/**
	 * Request 200 reads the image from the external temp image path, request 100 reads the content
	 * URI returned in the intent, and request 2000 returns a gift ID.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK){
			Boolean hasGotPicture = false;
			String filePath = "";

			if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
				hasGotPicture = true;
				filePath = Singleton.getExternalTempImagePath();				
				
			} else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {

				if (intent != null && intent.getData() != null){
					filePath = Singleton.getRealPathFromURI(intent.getData(), this);
					
					// When the URI has no file path, the stream is decoded with BitmapHelper
					// options and saved as a new UUID-named JPEG in the media folder. Any failure
					// here is ignored.
					if (filePath == null) {
						filePath = Singleton.getExternalMediaFolderPath() + Singleton.getUUIDFileName("jpg");
						try (InputStream inputStream = contentResolver.openInputStream(intent.getData())) {
							BitmapFactory.Options options = BitmapHelper.getBitmapOptions(2);
							Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
							BitmapHelper.saveBitmap(bitmap, filePath, Bitmap.CompressFormat.JPEG);
						} catch (Exception e) {
						}
					}

					hasGotPicture = true;
				} else {
					Singleton.log("Pick Image Error!");
				}
			}
			
			if (hasGotPicture){
				
				// Two copies are loaded from the same file with limits of 600*600 and 200*200. If
				// either one fails, the send is abandoned with an error toast.
				Bitmap bitmap = BitmapHelper.getBitmap(filePath,600 * 600);
				Bitmap thumbnailBitmap = BitmapHelper.getBitmap(filePath,200 * 200);
				
				if (bitmap == null || thumbnailBitmap == null){
					showToast(getString(R.string.error_occur_prompt),R.drawable.sad);
					return;
				}
				
				final String pictureFileName = Singleton.getUUIDFileName("jpg");
				// The thumbnail reuses the picture's UUID name with a THUMBNAIL_ prefix, and only
				// the picture's own name goes into the message.
				String thumbnailPictureFileName = "THUMBNAIL_" + pictureFileName;
				BitmapHelper.saveBitmap(bitmap, Singleton.getExternalMediaFolderPath() + pictureFileName, Bitmap.CompressFormat.JPEG);
				BitmapHelper.saveBitmap(thumbnailBitmap, Singleton.getExternalMediaFolderPath() + thumbnailPictureFileName, Bitmap.CompressFormat.JPEG);
				
				showProgressDialog();
				
				ArrayList<String> filesToUpload = new ArrayList<String>();
				filesToUpload.add(pictureFileName);
				filesToUpload.add(thumbnailPictureFileName);

				// Both files are uploaded together. The image message is inserted only on
				// completion, and the progress dialog is closed on both success and failure.
				MultiFileUploader uploader = new MultiFileUploader(filesToUpload);
				uploader.startUpload(new MultiFileUploader.MultiFileUploaderCallback() {
					
					@Override
					public void didComplete() {
						hideProgressDialog();
						showCompleteToast();
						insertMessage("image", pictureFileName);
					}

					public void didFail() {
						hideProgressDialog();
						showToast(getString(R.string.upload_fail), R.drawable.sad);
					}
				});
			}
			
			else if(requestCode == 2000){
				String giftID = intent.getStringExtra("giftID");
				insertMessage("gift", giftID);
			}
		}
	}
	
	/**
	 * Collects every image message in list order. For example, with image messages A, B and C and
	 * initialImageMessageID equal to B's ID, the viewer opens at index 1. An ID that is not found
	 * opens at index 0.
	 */
	public void startImageViewerActivity(String initialImageMessageID){

		ArrayList<String> imagePathArray = new ArrayList<String>();
		int initialImagePosition = 0;
		int position = 0;

		for (MessageObject m : messageObjects){
			if (m.type.equals("image")){
				imagePathArray.add(m.content);
				if (m.messageID.equals(initialImageMessageID)){
					initialImagePosition = position;
				}
				position++;
			}
		}
		
		Intent intent = new Intent().setClass(this, MultiPhotoViewerActivity.class);
		intent.putExtra("IMAGE_FILE_PATH_ARRAY", imagePathArray);
		intent.putExtra("INITIAL_IMAGE_POSTION", initialImagePosition);

		startActivity(intent);
	}
	
	/**
	 * Audio calls from the message rows are forwarded to the one AudioHelper created in onCreate.
	 */
	public String getPlayingAudioFilePath() {
		return audioHelper.getPlayingAudioFilePath();
	}

	public int getPlayingAudioRemainingTime() {
		return audioHelper.getRemainingTime();
	}

	public void stopPlayingAudio() {
		audioHelper.stopPlayingAudio();
	}

	public void startPlayingAudio(String filePath) {
		audioHelper.playAudio(filePath);
	}

    /**
     * The action bar is shown again because sticker mode hid it, but displayMode is left
     * unchanged.
     */
    public void didSendEmoji(String emoji) {
        actionBar.show();
        messageInputView.addEmoji(emoji);
    }
	
	public boolean hasMessage() {
		return messageObjects.size() > 0;
	}
	
	/**
	 * True when any message's sender equals the partner's ID. Messages with a null sender are
	 * skipped.
	 */
	public boolean hasReceivedMessage() {
		boolean hasReceivedMessage = false;
		for(MessageObject m : messageObjects) {
			if (m.sender != null && m.sender.equals(userID))
				hasReceivedMessage = true;
		}
		
		return hasReceivedMessage;
	}

    /**
     * True for VIP or celebrity users, for users whose stored gender is female, or when the
     * friendship value is positive. A non-VIP male with a value of 0 gets false.
     */
    public boolean canSendTextMessage(){
        return (Singleton.isVip() ||
                Singleton.isCelebrity() ||
                (Singleton.preferences.getString("gender", "male").equals("female")) ||
                (machiValue > 0));
    }

	
    /**
     * Request code 2000 makes onActivityResult insert the chosen gift as a message.
     */
    public void startGiftPickerActivity(){
        Intent intent = new Intent().setClass(this, GiftActivity.class);
        intent.putExtra("GIFT_MODE", 2000);
        intent.putExtra("userID", userID);
        startActivityForResult(intent, 2000);
    }

    /**
     * Each button starts its activity and then dismisses the dialog. Cancelling also dismisses it.
     */
    public void showPurchaseDialog(){
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.purchase_dialog);
        dialog.setCancelable(true);

        Button pickGiftButton = (Button) dialog.findViewById(R.id.pickGiftButton);
        Button purchaseVipButton = (Button) dialog.findViewById(R.id.purchaseVipButton);

        pickGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGiftPickerActivity();
                dialog.dismiss();
            }
        });

        purchaseVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(ChatActivity.this, PurchaseVipActivity.class));
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Photo sending is gated by the same rule as text. When it is not allowed, the purchase dialog
     * is shown instead. Picker position 0 chooses a photo and position 1 takes one.
     */
    public void showUploadPhotoActionPicker(){
        if (!canSendTextMessage()){
            showPurchaseDialog();
        } else {
            List<String> titles = Arrays.asList(getString(R.string.choose_photo), getString(R.string.take_photo));
            showPickerDialog(titles, new HandyFragmentActivity.HandyOnClickListener() {
                @Override
                public void didClickOnItem(int position) {
                    if (position == 0) {
                        startPickImageIntent();
                    } else if (position == 1) {
                        startTakePictureIntent();
                    }
                }
            });
        }
    }

}

/*
 * Lays out one chat message bubble and moves its media file between the device and the server;
 * subclasses draw the content itself through reloadContent and handle taps through onClick.
 * reloadCellWithMessageObject is the single entry point: it stores the message, starts a download
 * when a media file is missing locally, places the bubble on the right for the user's own messages
 * or on the left beside the sender's avatar, and then either uploads the file or sends the
 * message. Every transfer callback that succeeds calls reloadCellWithMessageObject again, so each
 * rebind re-reads the message flags and moves the row one step on. Avatar taps and send results
 * reach the activity only through the reference stored by setChatActivity.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.ChatActivity;
import com.ixberel.machi.ConnectionService;
import com.ixberel.machi.DownloadObject;
import com.ixberel.machi.MessageObject;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public abstract class MessageRow extends RelativeLayout {
	RelativeLayout messageContainer;
	TextView promptTextView, messageInfoTextView;
	MyImageView contentImageView;
	MyImageView headImageView;
	TextView contentTextView;
	TextView isReadTextView;
	MessageObject messageObject;
	String promptMessage;
	String senderPicture="";
	/**
	 * Read once when the row is built; each rebind decides own versus other by comparing the
	 * message sender with this value.
	 */
	String myUserID=Singleton.myUserID();
	/**
	 * The file this row is uploading, until the upload ends. A rebind to it meanwhile, the failure
	 * callback's own included, starts no other upload.
	 */
	String uploadingFile;
	
	/**
	 * A soft reference does not keep the activity reachable, so get() may return null, and each
	 * use checks for that.
	 */
	SoftReference<ChatActivity> weakChatActivityRef;
	
	public MessageRow(Context context) {
		super(context);
		init();
	}
	
	/**
	 * The layout is inflated into this view, so the children found next belong to this row.
	 */
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.message_row, this);
		messageContainer=(RelativeLayout)findViewById(R.id.messageContainer);
		promptTextView=(TextView)findViewById(R.id.promptTextView);
		messageInfoTextView=(TextView)findViewById(R.id.messageInfoTextView);
		contentImageView=(MyImageView)findViewById(R.id.contentImageView);
		contentTextView=(TextView)findViewById(R.id.contentTextView);
		isReadTextView=(TextView)findViewById(R.id.isReadTextView);
		headImageView=(MyImageView)findViewById(R.id.headImageView);
		//設定onClick事件------------------------------------------------
		
		messageContainer.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				MessageRow.this.onClick();
			}
		});
		
		headImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ChatActivity chatActivity=weakChatActivityRef.get();
				if(chatActivity!=null)chatActivity.startViewUserInfoActivity();
			}
		});
	}
	
	/**
	 * Runs on every bind, including rebinds from the row's own upload, download and send
	 * callbacks, so every step below must be safe to repeat on the same message.
	 */
	public void reloadCellWithMessageObject(MessageObject message, String prompt,String senderPic){
		//設置message和prompt
		messageObject=message;
		promptMessage=prompt;
		senderPicture=senderPic;
		//使用新的layoutParams
		LayoutParams containerParams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams infoTextViewParams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		containerParams.addRule(RelativeLayout.BELOW, R.id.promptTextView);
		infoTextViewParams.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.messageContainer);			
		//判斷多媒體檔案存不存在
		boolean fileExist=true;
		if(Singleton.isMultiMedia(messageObject.type)){
			fileExist=Singleton.fileExist(Singleton.getExternalMediaFolderPath()+messageObject.content);
		}
		if(fileExist==false){
			startDownloadMessageMultiMediaContent();
		}
		//分別判斷自己和別人的對話:
		if (messageObject.sender.equals(myUserID)){//自己說的話
			headImageView.setVisibility(View.GONE);
			contentTextView.setTextColor(this.getResources().getColorStateList(R.color.chat_text_color));
			containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			containerParams.setMargins(0, Singleton.dpToPixel(4), Singleton.dpToPixel(4), 0);
			infoTextViewParams.addRule(LEFT_OF,R.id.messageContainer);
			infoTextViewParams.setMargins(0, 0, Singleton.dpToPixel(8), 0);
			messageContainer.setBackgroundResource(R.drawable.messagebox_self_selector);
			// When the file is still missing, an own message neither uploads nor sends; it waits
			// for the download-complete rebind to come back here with the file present.
			if(fileExist){
				//判斷多媒體檔案Uploaded和sent---------------------------------
				if(messageObject.isUploaded==1){
					// The message is sent only after its media is uploaded; until then isUploaded
					// stays 0 and the else branch uploads instead.
					if(messageObject.isSent==0){//尚未傳送
						messageInfoTextView.setVisibility(View.GONE);
						ConnectionService.sendMessage(messageObject, new ConnectionService.RequestDelegate(){
							@Override
							public void onResult(boolean success, HashMap<String, Object> data) {
								// A failed send leaves isSent at 0, so the send is tried again on
								// the next bind of this message.
								if(success){
									messageObject.isSent=1;
									// The server's timestamp replaces the local one, and reloading
									// the activity's messages rebinds the row into the sent state,
									// which shows the time.
									messageObject.timestamp=(Integer)data.get("timestamp");
									ChatActivity chatActivity=weakChatActivityRef.get();
									if(chatActivity!=null)chatActivity.reloadMessages();
								}
								
							}});
					}else{//已傳送
						messageInfoTextView.setVisibility(View.VISIBLE);
						messageInfoTextView.setText(Singleton.toMessageTimeString(messageObject.timestamp));
					}
				}else{//尚未成功上傳
					// Upload completion or a failure with network available rebinds the row, which
					// comes back to this point; after a failure the upload starts again only on a later
					// rebind.
					startUploadMessageMultiMediaContent();
				}
			}
			isReadTextView.setVisibility(View.GONE);
		}else{//來自別人的對話
			headImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			headImageView.makeItSquare=true;
			// The tag holds the sender whose avatar is already shown; a non-String tag makes the
			// cast throw and is treated as empty, so the avatar reloads.
			String imageViewTag="";
			try{imageViewTag=(String)headImageView.getTag();if(imageViewTag==null)imageViewTag="";}catch(Exception e){}
			// Skipping the load for the same sender keeps a reused row from reloading the same
			// avatar on every bind.
			if(!imageViewTag.equals(messageObject.sender)){
				headImageView.setTag(messageObject.sender);
				if(!senderPicture.equals("")){
					ImageLoader.getInstance().displayImage("http://machi.example/THUMBNAIL_"+senderPicture,headImageView,Singleton.thumbnailDisplayImageOptions);	
                }else{
                	headImageView.setImageResource(R.drawable.image_male);	
                }
			}
			
			headImageView.setVisibility(View.VISIBLE);
			contentTextView.setTextColor(this.getResources().getColorStateList(R.color.chat_text_color));
			containerParams.addRule(RelativeLayout.RIGHT_OF,R.id.headImageView);
			containerParams.setMargins(Singleton.dpToPixel(4), Singleton.dpToPixel(4), 0, 0);
			infoTextViewParams.addRule(RIGHT_OF,R.id.messageContainer);
			infoTextViewParams.setMargins(Singleton.dpToPixel(8), 0, 0, 0);
			messageContainer.setBackgroundResource(R.drawable.messagebox_other_selector);
			messageInfoTextView.setVisibility(View.VISIBLE);
			isReadTextView.setVisibility(View.GONE);
			// With the file missing, the text keeps the download percentage set by
			// startDownloadMessageMultiMediaContent instead of a time.
			if(fileExist)messageInfoTextView.setText(Singleton.toMessageTimeString(messageObject.timestamp));
		}
		//使用新的layoutParams
		messageContainer.setLayoutParams(containerParams);
		messageInfoTextView.setLayoutParams(infoTextViewParams);
		//設定文字-----------------------------------------------
		if(promptMessage.equals("")){
			promptTextView.setVisibility(View.GONE);
		}else{
			promptTextView.setVisibility(View.VISIBLE);
			promptTextView.setText(promptMessage);
		}
		//設定背景和泡泡方向
		if(messageObject.sender.equals(myUserID)){
			messageContainer.setBackgroundResource(R.drawable.messagebox_self_selector);
		}else messageContainer.setBackgroundResource(R.drawable.messagebox_other_selector);
		// Width and height are set back to wrap content after the params are applied, so the
		// bubble sizes to its content.
		messageContainer.getLayoutParams().width=LayoutParams.WRAP_CONTENT;
		messageContainer.getLayoutParams().height=LayoutParams.WRAP_CONTENT;
		// Called last, so subclasses fill in the content after the shared layout and visibility
		// are set.
		reloadContent();
	}
	
	public void setChatActivity(ChatActivity chatActivity){
		weakChatActivityRef=new SoftReference<ChatActivity>(chatActivity);
	}
	
	//Abstract methods
	protected abstract void onClick();
	protected abstract void reloadContent();
	
	private void startUploadMessageMultiMediaContent(){
		// The guard compares the message's file name with the upload in progress; a different file
		// starts a new upload even while another is running.
		if(messageObject.content.equals(uploadingFile))return;
		uploadingFile=messageObject.content;
		messageInfoTextView.setText("0%");
		messageInfoTextView.setVisibility(View.VISIBLE);
		//start uploading
		Singleton.startUpload(messageObject.content, new Singleton.FileUploadInterface(){
			@Override
			public void uploadProgressCallback(String filename, double progress) {
				if(filename.equals(messageObject.content)){
					// Progress is cut to a whole number and only shown if it grows: with "45%" on
					// screen, 44.9 becomes 44 and is dropped, and 46.2 shows "46%". Text that does
					// not parse, such as a time, counts as 0.
					int newPercentage=(int)progress;
					int oldPercentage=0;
					try{oldPercentage=Integer.parseInt(messageInfoTextView.getText().toString().replace("%", ""));}catch(Exception e){}
					if(newPercentage>oldPercentage)messageInfoTextView.setText(newPercentage+"%");
				}
				
			}

			@Override
			public void uploadFailedCallback(String filename) {
				// The row keeps its last percentage until it is rebound.
				if(filename.equals(messageObject.content) && Singleton.isNetworkAvailable()){
					reloadCellWithMessageObject(messageObject,promptMessage,senderPicture);
				}
				if(filename.equals(uploadingFile))uploadingFile=null;
			}

			@Override
			public void uploadCompletedCallback(String filename) {
				// Cleared before the rebind, so a later upload of the same file name is not
				// blocked by the guard.
				if(filename.equals(uploadingFile))uploadingFile=null;
				if(filename.equals(messageObject.content)){
					
					// A failed database update is ignored; the in-memory flag is still set, so
					// this bind goes on to send the message.
					try{Singleton.dbManager.sendExecSQL("UPDATE Message SET isUploaded=1 WHERE messageID=?", new Object[]{messageObject.messageID});}catch(Exception e){}
					messageObject.isUploaded=1;
					reloadCellWithMessageObject(messageObject,promptMessage,senderPicture);
				}
			}});
	}
	
	/**
	 * Unlike uploads, there is no in-progress guard here: each bind that finds the file missing
	 * calls startDownload again.
	 */
	private void startDownloadMessageMultiMediaContent(){
		messageInfoTextView.setText("0%");
		messageInfoTextView.setVisibility(View.VISIBLE);
		//start downloading
		Singleton.startDownload(messageObject.content, new DownloadObject.FileDownloadInterface(){
			@Override
			public void downloadProgressCallback(String filename, double progress) {
				if(filename.equals(messageObject.content)){
					int newPercentage=(int)progress;
					int oldPercentage=0;
					// Same growth-only percentage rule as the upload progress callback.
					try{oldPercentage=Integer.parseInt(messageInfoTextView.getText().toString().replace("%", ""));}catch(Exception e){}
					if(newPercentage>oldPercentage)messageInfoTextView.setText(newPercentage+"%");
				}
				
			}

			@Override
			public void downloadFailedCallback(String filename,boolean fileNotExist) {
				// A file the host does not have is not asked for again until the row is rebound.
				if(filename.equals(messageObject.content) && !fileNotExist && Singleton.isNetworkAvailable()){
					reloadCellWithMessageObject(messageObject,promptMessage,senderPicture);
				}
			}

			@Override
			public void downloadCompletedCallback(String filename) {
				// The rebind checks again that the file exists; for an own message it then goes on
				// to the upload or send step.
				if(filename.equals(messageObject.content)){
					reloadCellWithMessageObject(messageObject,promptMessage,senderPicture);
				}
			}});
	}
	
}

/*
 * Chat row that shows a sticker message as a fixed-size square image, loaded from an address built
 * from the message content. Tapping it opens the chat activity's image viewer for that message.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ixberel.machi.ChatActivity;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StickerMessageRow extends MessageRow {

	/**
	 * Side length in pixels used for both width and height, taken from Singleton.dpToPixel(125).
	 */
	int IMAGE_WIDTH = Singleton.dpToPixel(125);

	public StickerMessageRow(Context context) {
		super(context);

	}

	@Override
	protected void onClick() {
		// The activity is held weakly, so a tap after it is gone does nothing.
		ChatActivity chatActivity = weakChatActivityRef.get();
		if (chatActivity != null) {
			chatActivity.startImageViewerActivity(messageObject.messageID);
		}
	}

	@Override
	protected void reloadContent() {
		contentTextView.setVisibility(View.GONE);
		contentImageView.setVisibility(View.VISIBLE);
		contentImageView.getLayoutParams().width = IMAGE_WIDTH;
		contentImageView.getLayoutParams().height = IMAGE_WIDTH;
		contentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The message content is the path after a fixed base address.
		String photoURL = "http://cdn.example/" + messageObject.content;
		ImageLoader.getInstance().displayImage(photoURL, contentImageView, Singleton.stickerImageOptions);
		// The empty drawable replaces the bubble background.
		messageContainer.setBackgroundResource(R.drawable.empty);
	}

}

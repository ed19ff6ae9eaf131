/*
 * Shows an image message as a square thumbnail and opens the full image on tap. reloadContent
 * first uses a cached thumbnail file. If only the full image exists, it builds a thumbnail from it
 * and saves it. With neither file present, it shows a loading state.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ixberel.machi.BitmapHelper;
import com.ixberel.machi.ChatActivity;
import com.ixberel.machi.Singleton;

public class ImageMessageRow extends MessageRow {

	int IMAGE_WIDTH = Singleton.dpToPixel(100);
	
	public ImageMessageRow(Context context) {
		super(context);
	}

	@Override
	protected void onClick() {
		// The activity is held through a weak reference, so if it has been collected the tap does
		// nothing.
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
		
		// The thumbnail lives in the same media folder as the image, named "THUMBNAIL_" plus the
		// content. Once it has been written, later reloads take the first branch.
		String imageFilePath = Singleton.getExternalMediaFolderPath() + messageObject.content;
		String thumbnailImageFilePath = Singleton.getExternalMediaFolderPath() + "THUMBNAIL_" + messageObject.content;
		
		Bitmap thumbnailBitmap = null;

		if(Singleton.fileExist(thumbnailImageFilePath)){
			
			thumbnailBitmap = BitmapHelper.getBitmap(thumbnailImageFilePath, 1);
			
			contentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			contentImageView.setImageBitmap(thumbnailBitmap);
			
		}else if(Singleton.fileExist(imageFilePath)){
			
			thumbnailBitmap = BitmapHelper.getBitmap(imageFilePath, 50000);
			BitmapHelper.saveBitmap(thumbnailBitmap, thumbnailImageFilePath, Bitmap.CompressFormat.JPEG);
			
			contentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			contentImageView.setImageBitmap(thumbnailBitmap);
			
		}else if(myUserID.equals(messageObject.sender)){
			contentImageView.showLoadingView(true);
		}
		else{
			contentImageView.showLoadingView(false);
		}

	}

}

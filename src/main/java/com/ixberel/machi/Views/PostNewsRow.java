/*
 * Shows one notice about activity on the user's posts: who liked or commented, the comment text, a
 * timestamp and a VIP badge. reloadCell builds the message from the notice type and the acting
 * user's nickname. The avatar view's tag caches the user ID so a reused row reloads the image only
 * for a different user. The child views are public, so callers can reach them directly.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.PostNewsObject;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PostNewsRow extends RelativeLayout {

	public MyImageView pictureImageView;
	public TextView messageTextView;
	public ImageView vipImageView;
	public RelativeLayout container;
	public TextView timestampTextView;
	
	/**
	 * Only this constructor inflates the layout and finds the views.
	 */
	public PostNewsRow(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.post_news_row, this);
		pictureImageView = (MyImageView)findViewById(R.id.pictureImageView);
		messageTextView = (TextView)findViewById(R.id.messageTextView);
		vipImageView = (ImageView)findViewById(R.id.vipImageView);
		container = (RelativeLayout)findViewById(R.id.container);
		timestampTextView = (TextView)findViewById(R.id.timestampTextView);
		
		pictureImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pictureImageView.makeItSquare = true;
	}

	public PostNewsRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PostNewsRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	/**
	 * postNewsObject and its userObject must be non-null, and type must be non-null for the equals
	 * check.
	 */
	public void reloadCell(PostNewsObject postNewsObject) {
		
		// This is the same value that the emptiness check below reads again through getPicture.
		final String pictureUrl = postNewsObject.userObject.getPicture();

		String imageViewTag = "";
		// A missing tag becomes "". A tag of another type is caught and also leaves "", which
		// forces the image to reload.
		try {
			imageViewTag = (String)pictureImageView.getTag();
			
			if (imageViewTag == null)
			{
				imageViewTag = "";
			}
		} catch (Exception e) {
		}
		
		if (imageViewTag.equals(postNewsObject.userObject.userID) == false)
		{
			pictureImageView.setTag(postNewsObject.userObject.userID);

			if (!postNewsObject.userObject.getPicture().equals("")) {
				ImageLoader.getInstance().displayImage("http://machi.example/THUMBNAIL_" + pictureUrl, pictureImageView, Singleton.thumbnailDisplayImageOptions);
			}
			else {
				// This row falls back to image_user, not the image_male drawable the comment and
				// liker rows use.
				pictureImageView.setImageResource(R.drawable.image_user);
			}
		}
		
		String messageString = null;
		
		// Only the exact type "like" gets the like wording. Any other type is treated as a
		// comment, and the comment text is appended right after the resource string with no
		// separator added here.
		if (postNewsObject.type.equals("like")) {
			messageString = postNewsObject.userObject.nickname + " " + Singleton.resources.getString(R.string.post_news_someone_like_your_post);
		}
		else {
			messageString = postNewsObject.userObject.nickname + " " + Singleton.resources.getString(R.string.post_news_someone_comment_your_post) + postNewsObject.message;
		}
		
		messageTextView.setText(messageString);
		// Both text views are made visible on every bind, so a recycled row that had them hidden
		// elsewhere shows them again.
		messageTextView.setVisibility(View.VISIBLE);
		timestampTextView.setVisibility(View.VISIBLE);
		timestampTextView.setText(Singleton.toChatThreadTimeString(postNewsObject.timestamp));
		
		// The badge is set both ways because rows are reused; leaving out the GONE branch would
		// keep a badge from a previous VIP user.
		if (postNewsObject.userObject.isVip()) {
			vipImageView.setVisibility(View.VISIBLE);
		}
		else {
			vipImageView.setVisibility(View.GONE);
		}
		
	}
	

}

/*
 * Shows one comment as a list row: the author's picture, nickname, comment text and timestamp.
 * reloadCell binds the comment, and clicks on the picture, the name or the whole row go to the
 * delegate as a user ID. The picture view's tag holds the author ID of the image last requested,
 * so a reused row loads a new image only when the author changes. The delegate must be set before
 * any click, because every listener calls it directly.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.CommentObject;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserObject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PostCommentRow extends RelativeLayout {

	TextView timestampTextView;
	TextView messageTextView;
	TextView nameTextView;
	MyImageView authorPictureImageView;
	CommentObject commentObject;
	
	public PostCommentRowDelegate delegate;
	
	/**
	 * Only this constructor inflates the layout and looks up the child views that reloadCell uses.
	 */
	public PostCommentRow(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.post_comment_row, this);
		authorPictureImageView = (MyImageView)findViewById(R.id.authorPictureImageView);
		timestampTextView = (TextView)findViewById(R.id.timestampTextView);
		messageTextView = (TextView)findViewById(R.id.messageTextView);
		nameTextView = (TextView)findViewById(R.id.nameTextView);
	}

	public PostCommentRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PostCommentRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	/**
	 * Both c and its userObject must be non-null. Each call replaces all three click listeners, so
	 * the last bind decides where clicks go.
	 */
	public void reloadCell(CommentObject c) {
		commentObject = c;
		final UserObject userObject = commentObject.userObject;
		
		String imageViewTag = "";
		// A null tag becomes "" so the equals check below works. A tag that is not a String throws
		// ClassCastException, which is swallowed and leaves "".
		try {
			imageViewTag = (String)authorPictureImageView.getTag();
			
			if (imageViewTag == null)
			{
				imageViewTag = "";
			}
		} catch (Exception e) {
		}
		
		// Rebinding a row whose tag already holds this author's ID keeps the current bitmap and
		// issues no new image request.
		if (imageViewTag.equals(userObject.userID) == false)
		{
			authorPictureImageView.setTag(userObject.userID);
			
			// An empty picture name uses the bundled drawable. Otherwise the URL is the fixed
			// thumbnail prefix followed by the picture name.
			if (!userObject.getPicture().equals("")) {
				ImageLoader.getInstance().displayImage("http://machi.example/THUMBNAIL_" + userObject.getPicture(), authorPictureImageView, Singleton.thumbnailDisplayImageOptions);
			}
			else {
				authorPictureImageView.setImageResource(R.drawable.image_male);
			}
		}
		
		authorPictureImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delegate.didClickUserInfo(userObject.userID);
			}
		});
		
		nameTextView.setText(Singleton.parseEmojiText(userObject.nickname, 1));
		nameTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delegate.didClickUserInfo(userObject.userID);
			}
		});
		messageTextView.setText(Singleton.parseEmojiText(commentObject.comment, 1));
		timestampTextView.setText(Singleton.toChatThreadTimeString(commentObject.timestamp));
		
		// Unlike the picture and name listeners, this one reads commentObject when the click
		// happens and ignores clicks on the current user's own comments.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String authorUserID = commentObject.userObject.userID;
				
				if (!authorUserID.equals(Singleton.myUserID()))
				{
					delegate.didClickUserInfo(authorUserID);
				}
			}
		});
	}
	
	/**
	 * Nothing in this class calls didDeleteComment.
	 */
	public interface PostCommentRowDelegate {
		public void didClickUserInfo(String userID);
		public void didDeleteComment(CommentObject commentObject);
	}
	

}

/*
 * Shows one feed post: the author header, an optional post image, the message, like and comment
 * counts, and like, comment and report buttons. init inflates the layout once and attaches
 * listeners that read postObject and userID when a click happens. reloadUI then binds a
 * PostObject, sets those two fields and rebinds the like button's listener to match the liked
 * state. Two view tags cache what each image view last loaded: the author ID on the head image and
 * the post ID on the post image. A like changes the shared cached post first and then tells the
 * server and the delegate.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.ConnectionService;
import com.ixberel.machi.PostObject;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PostRow extends RelativeLayout {

	private MyImageView headImageView;
	private TextView nickNameTextView;
    private TextView infoTextView;
    private ImageButton reportButton;
    private TextView timestampTextView;
    private MyImageView postImageView;
    private TextView messageTextView;
    private Button likeButton;
    private Button commentButton;
    private TextView likeCountTextView;
    private TextView commentCountTextView;
    /**
     * Read by the head and name listeners. It is "" until a post with an author is bound, or after
     * one without an author.
     */
    String userID = "";
    
    public PostObject postObject;
    public PostRowDelegate delegate;
	
	public PostRow(Context context) {
		super(context);

		init();
	}

	public PostRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public PostRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	/**
	 * Every constructor calls this, so the child views exist however the row is created. The
	 * delegate must be set before any of these listeners fire.
	 */
	private void init() {

		LayoutInflater.from(getContext()).inflate(R.layout.post_row, this);
		
		headImageView = (MyImageView)findViewById(R.id.headImageView);
		nickNameTextView = (TextView)findViewById(R.id.nickNameTextView);
		infoTextView = (TextView)findViewById(R.id.infoTextView);
		reportButton = (ImageButton)findViewById(R.id.reportButton);
		timestampTextView = (TextView)findViewById(R.id.timestampTextView);
		postImageView = (MyImageView)findViewById(R.id.postImageView);
		messageTextView = (TextView)findViewById(R.id.messageTextView);
		likeButton = (Button)findViewById(R.id.likeButton);
		commentButton = (Button)findViewById(R.id.commentButton);
		likeCountTextView = (TextView)findViewById(R.id.likeCountTextView);
		commentCountTextView = (TextView)findViewById(R.id.commentCountTextView);
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// The ellipsize call is guarded by the API level check and is skipped on older
			// versions.
			messageTextView.setEllipsize(TextUtils.TruncateAt.END);
		}

		postImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		postImageView.makeItSquare = true;

        
        postImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                delegate.didClickPostImageButton(postObject.postID, postObject.postPicture);
            }
        });
        
        commentButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                delegate.didClickPostCommentButton(postObject.postID);
            }
        });
        
        // This first listener is always replaced by reloadUI, which picks one of two listeners
        // from isLiked.
        likeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                delegate.didClickPostLikeButton(postObject.postID);
                
            }
        });
        
        reportButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	delegate.didClickReportActionButton(postObject.postID);
            }
        });
        
        headImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	delegate.didClickHeadAndNameButton(userID);
            }
        });
        
        nickNameTextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	delegate.didClickHeadAndNameButton(userID);
            }
        });

	}
	
	/**
	 * post must be non-null, with non-null postPicture and message. The click handlers read the
	 * post from postObject, which is set first.
	 */
	public void reloadUI(final PostObject post) {
		
		postObject = post;
		
		// With no userObject, the header shows no author, as before the first bind.
		if (post.userObject == null)
		{
			Singleton.log("userObject == null!");
			userID = "";
			nickNameTextView.setText("");
			infoTextView.setText("");
			// Clearing the tag makes the next post with an author reload the head image, whatever
			// its ID.
			headImageView.setTag(null);
			headImageView.setImageResource(R.drawable.image_user);
		}
		else
		{
			userID = post.userObject.userID;
			nickNameTextView.setText(post.userObject.nickname);
			infoTextView.setText(post.userObject.getInfo());
	        // The timestamp is written only in this branch.
	        timestampTextView.setText(Singleton.toChatThreadTimeString(post.timestamp));
			
			String imageViewTag = "";
			try {
				imageViewTag = (String)headImageView.getTag();
				
				if (imageViewTag == null)
				{
					imageViewTag = "";
				}
			} catch (Exception e) {
			}
			
			// The head image loads the full picture path with no thumbnail prefix, unlike the
			// other rows, and it is skipped when the tag already holds this author's ID.
			if (imageViewTag.equals(post.userObject.userID) == false)
			{
				headImageView.setTag(post.userObject.userID);

				if (!post.userObject.picture.equals("")) {
					ImageLoader.getInstance().displayImage("http://machi.example/" + post.userObject.picture, headImageView, Singleton.thumbnailDisplayImageOptions);
				}
				else {
					headImageView.setImageResource(R.drawable.image_user);
				}
			}

		}
        
        
		
        if (!post.postPicture.equals("")) {
    		String postImageTag = "";
    		try {
    			postImageTag = (String)postImageView.getTag();
    			
    			if (postImageTag == null)
    			{
    				postImageTag = "";
    			}
    		} catch (Exception e) {
    		}
    		
    		// The view is made visible before the tag check, so a recycled row that hid it shows
    		// the existing image again even when no reload is needed.
    		postImageView.setVisibility(View.VISIBLE);
    		// The post image is keyed by post ID, so two posts that share a picture path still
    		// each request it.
    		if (postImageTag.equals(post.postID) == false) {
				postImageView.setTag(post.postID);
				ImageLoader.getInstance().displayImage("http://machi.example/" + post.postPicture, postImageView, Singleton.postImageOptions);
    		}

        }
        else {
        	postImageView.setVisibility(View.GONE);
        }
        
        messageTextView.setText(post.message);
    	// Counts under 1000 print as integers; from 1000 they print in thousands with one decimal,
    	// e.g. 999 gives "999" and 1234 gives "1.2k". String.format uses the default locale, so
    	// the decimal mark can be a comma.
    	if (post.likeCount < 1000)
    	{
    		likeCountTextView.setText(String.format("%d " + getResources().getString(R.string.post_like), post.likeCount));
    	}
    	else
    	{
    		likeCountTextView.setText(String.format("%.1fk " + getResources().getString(R.string.post_like), (float)post.likeCount/1000));
    	}
    	
    	if (post.commentCount < 1000)
    	{
    		commentCountTextView.setText(String.format("%d " + getResources().getString(R.string.comment), post.commentCount));
    	}
    	else
    	{
    		commentCountTextView.setText(String.format("%.1fk " + getResources().getString(R.string.comment), (float)post.commentCount/1000));
    	}
    	
    	
    	// Only the value 1 counts as liked. Then the button opens the liker list instead of liking
    	// again; any other value wires it to likePostAction.
    	if (post.isLiked == 1)
    	{
            likeButton.setTextColor(getResources().getColor(R.color.post_like_color));
            likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.diary_icon_like_click, 0, 0, 0);
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	delegate.didViewPostLikerButton(post.postID);
                }
            });
    	}
    	else
    	{
            likeButton.setTextColor(getResources().getColor(R.color.very_light_gray));
            likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.diary_icon_like_selector, 0, 0, 0);
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	likePostAction();
                }
            });

    	}
    	
        // The count label always opens the liker list, whether or not the post is liked.
        likeCountTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delegate.didViewPostLikerButton(post.postID);

			}
		});
        
	}
	
	/**
	 * The cached store must hold this post ID, since the result is read without a null check.
	 */
	private void likePostAction() {

		// The like goes to the cached object, which another feed may have loaded since this row
		// was bound, so that the detail screen shows it too.
		postObject = Singleton.postDataObject.getPostObject(postObject.postID);
		// A row drawn before the post was liked elsewhere is redrawn; the post is not liked twice.
		if (postObject.isLiked == 1)
		{
			reloadUI(postObject);
			return;
		}
		// The count and icon change on screen before the server call, so the row updates at once.
		// The server call passes an empty delegate, so its result is not handled here.
		postObject.isLiked = 1;
		postObject.likeCount++;
		
		reloadUI(postObject);
		
		ConnectionService.likePostAction(postObject.postID, Singleton.getEmptyRequestDelegate());
		
		// The delegate hears of the like only after the local state and the request are done.
		delegate.didClickPostLikeButton(postObject.postID);

	}
	
	
	/**
	 * The host screen implements these to handle navigation, reporting and liker lists for the
	 * row.
	 */
	public interface PostRowDelegate {
		public void didClickPostImageButton(String postID, String postPicture);
		public void didViewPostLikerButton(String postID);
		public void didClickPostCommentButton(String postID);
		public void didClickPostLikeButton(String postID);
		public void didClickReportActionButton(String postID);
		public void didClickHeadAndNameButton(String userID);
	}


}

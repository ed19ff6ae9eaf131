/*
 * Shows up to 32 users from the shared Singleton.focusUsers list in a horizontal strip, plus a
 * button or image that opens BidActivity. Only the Context constructor builds the views:
 * inflateView creates all 32 cells once, and reloadUI binds them from the list and hides the
 * unused ones. setParentActivity and setOnUserClickListener must be called before any tap, because
 * the click handlers use those fields directly.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixberel.machi.BidActivity;
import com.ixberel.machi.HandyFragmentActivity;
import com.ixberel.machi.MyInterfaceDefinition;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.UserObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FocusView extends RelativeLayout {
	public FocusView(Context context) {
		super(context);
		
		inflateView(context);
	}

	public FocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FocusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	LinearLayout container;
	HorizontalScrollView scrollView;
	ImageView focusImageView;
	Button focusButton;
	MyInterfaceDefinition.OnUserClickListener userClickListener;
	ArrayList<FocusCell> focusCells;
	HandyFragmentActivity parentActivity;
	
	private void inflateView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.focus, this, true);
		
		container = (LinearLayout)this.findViewById(R.id.container);
		scrollView = (HorizontalScrollView)this.findViewById(R.id.scrollView);
		focusButton = (Button)this.findViewById(R.id.focusButton);
		focusImageView = (ImageView)this.findViewById(R.id.focusImageView);
		
		focusImageView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				becomeFocusAction();
			}
		});
		
		focusButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				becomeFocusAction();
			}
		});


		focusCells = new ArrayList<FocusCell>();
		// A fixed pool of 32 cells, each 80 dp square with a 5 dp top and left margin; users past
		// index 31 are never shown.
		for(int i=0; i<16*2; i++) {
			FocusCell focusCell = new FocusCell(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Singleton.dpToPixel(80), Singleton.dpToPixel(80));
			params.setMargins(Singleton.dpToPixel(5), Singleton.dpToPixel(5), 0, 0);
			focusCell.setLayoutParams(params);
			focusCells.add(focusCell);
			container.addView(focusCell);
		}
		
		// Safe before the listener and activity are set, since reloadUI only assigns click
		// handlers and does not call them.
		reloadUI();
	}
	
	private void becomeFocusAction() {
		// When the stored flag is 1 the user gets a notice whose OK does nothing; a missing flag
		// reads as 0 and opens BidActivity.
		if(Singleton.preferences.getInt("needCheckPicture", 0) == 1) {
			parentActivity.showOKDialog(getResources().getString(R.string.notice), getResources().getString(R.string.cannot_become_focus), new HandyFragmentActivity.OkOnClickListener() {				
				@Override
				public void didClickOk() {					
				}
			});
		}
		else {
			parentActivity.startActivity(new Intent().setClass(parentActivity, BidActivity.class));
		}
	}
	
	public void reloadUI() {
		// The button appears only when the list is empty; with at least one user the smaller image
		// takes its place.
		if(Singleton.focusUsers.size() == 0) {
			focusButton.setVisibility(View.VISIBLE);
			focusImageView.setVisibility(View.GONE);
		}
		else {
			focusButton.setVisibility(View.GONE);
			focusImageView.setVisibility(View.VISIBLE);
		}
				
		int focusUserCount = Singleton.focusUsers.size();
		for(int i=0; i<16*2; i++) {
			FocusCell focusCell = focusCells.get(i);
			
			if(i<focusUserCount) {
				focusCell.setVisibility(View.VISIBLE);
				UserObject userObject = Singleton.focusUsers.get(i);
				final String userID = userObject.userID;
				
				// The tag holds the user ID whose picture was last requested; a non-String tag
				// throws, and the value stays "".
				String imageViewTag = "";
				try {
					imageViewTag = (String)focusCell.profileImageView.getTag();
					if(imageViewTag == null)
						imageViewTag = "";
				} catch (Exception e) {
				}
				
				// The picture is reloaded only when a different user takes this slot, so repeated
				// reloads do not restart the same image.
				if(!imageViewTag.equals(userObject.userID)) {
					focusCell.profileImageView.setTag(userObject.userID);
					
					if(!userObject.getPicture().equals(""))
						ImageLoader.getInstance().displayImage("http://media.example/THUMBNAIL_" + userObject.getPicture(), focusCell.profileImageView, Singleton.thumbnailDisplayImageOptions);
					else
						focusCell.profileImageView.setImageResource(R.drawable.image_male);
				}
				
				// Reassigned on every pass because the slot's user may change; the final userID
				// captures the current one.
				focusCell.profileImageView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						userClickListener.didClickOnUser(userID);
					}
				});
				
				// The VIP badge wins over the star; the star shows only when isCelebrity is
				// exactly 1.
				if(userObject.isVip()) {
					focusCell.vipImageView.setImageResource(R.drawable.vip);
					focusCell.vipImageView.setVisibility(View.VISIBLE);
				}
				
				else if(userObject.isCelebrity == 1) {
					focusCell.vipImageView.setImageResource(R.drawable.star);
					focusCell.vipImageView.setVisibility(View.VISIBLE);
				}

				else
					focusCell.vipImageView.setVisibility(View.GONE);				
			}
			else {
				// Hidden cells keep their old tag and listener, so if the same user later returns
				// to that slot the image is not requested again.
				focusCell.setVisibility(View.GONE);				
			}

		}
	}
	
	public void setOnUserClickListener(MyInterfaceDefinition.OnUserClickListener listener) {
		userClickListener = listener;
	}
	
	
	public void setParentActivity(HandyFragmentActivity activity) {
		parentActivity = activity;
	}
			
}

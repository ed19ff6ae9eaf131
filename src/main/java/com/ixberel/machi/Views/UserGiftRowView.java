/*
 * Row that shows up to three gift pictures, or a bold no-gifts message when there are none. init
 * inflates user_gift_row, makes the three image views square and hides them together with the
 * message. reloadGifts shows one picture for each of the first three gifts and hides the remaining
 * slots. setPicture keeps the loaded address in each view's tag so an unchanged picture is not
 * reloaded.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.GiftObject;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class UserGiftRowView extends RelativeLayout {

	public RelativeLayout rootView;
	public TextView giftRowLabelTextView;
	public LinearLayout pictureLinearLayout;
	public MyImageView photoImageView1;
	public MyImageView photoImageView2;
	public MyImageView photoImageView3;
	public TextView remindTextView;

	/**
	 * Number of picture slots; reloadGifts passes indexes from 0 up to this minus one to
	 * setPicture and setPictureGone, which read them as child positions in pictureLinearLayout.
	 */
	public int maxShowPictures = 3;

	public UserGiftRowView(Context context) {
		super(context);
		init();
	}

	public UserGiftRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UserGiftRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.user_gift_row, this, true);

		rootView = (RelativeLayout) findViewById(R.id.rootView);
		giftRowLabelTextView = (TextView) findViewById(R.id.giftRowLabelTextView);
		pictureLinearLayout = (LinearLayout) findViewById(R.id.pictureLinearLayout);
		photoImageView1 = (MyImageView) findViewById(R.id.photoImageView1);
		photoImageView2 = (MyImageView) findViewById(R.id.photoImageView2);
		photoImageView3 = (MyImageView) findViewById(R.id.photoImageView3);
		remindTextView = (TextView) findViewById(R.id.remindTextView);

		photoImageView1.makeItSquare = true;
		photoImageView2.makeItSquare = true;
		photoImageView3.makeItSquare = true;

		photoImageView1.setVisibility(View.GONE);
		photoImageView2.setVisibility(View.GONE);
		photoImageView3.setVisibility(View.GONE);
		remindTextView.setVisibility(View.GONE);
	}

	public void reloadGifts(ArrayList<GiftObject> giftArrayList) {
		if (giftArrayList != null && giftArrayList.size() > 0) {
			// Example: five gifts give giftCount 3 and fill all three slots; one gift fills slot 0
			// and hides slots 1 and 2.
			int giftCount = Math.min(giftArrayList.size(), maxShowPictures);
			hideTextView();
			for (int i = 0; i < maxShowPictures; i++) {
				if (i < giftCount) {
					// Exceptions are ignored so one bad gift does not stop the other slots from
					// loading.
					try {
						GiftObject giftObject = giftArrayList.get(i);
						// Picture address is the gift ID plus .png after a fixed base address.
						String pictureURL = "http://cdn.example/" + giftObject.giftID + ".png";
						setPicture(i, pictureURL);
					} catch (Exception e) {
					}
				} else {
					setPictureGone(i);
				}
			}
		} else {
			// Reached for a null or empty list.
			hideAllPhotoImageView();
			setTextView(getResources().getString(R.string.no_gifts));
		}
	}
	
	private void hideAllPhotoImageView(){
		photoImageView1.setVisibility(View.GONE);
		photoImageView2.setVisibility(View.GONE);
		photoImageView3.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("unused")
	private void showAllPhotoImageView(){
		photoImageView1.setVisibility(View.VISIBLE);
		photoImageView2.setVisibility(View.VISIBLE);
		photoImageView3.setVisibility(View.VISIBLE);
	}
	
	private void setTextView(String text){
		remindTextView.setText(text);
		remindTextView.setTypeface(null, Typeface.BOLD);
		// The single-argument setTextSize uses scaled pixels.
		remindTextView.setTextSize(14);
		remindTextView.setTextColor(getResources().getColor(R.color.list_detail_text_color));
		remindTextView.setVisibility(View.VISIBLE);
	}
	
	private void hideTextView(){
		remindTextView.setVisibility(View.GONE);
	}

	private void setPicture(int position, String pictureURL) {
		// Position is the child index inside pictureLinearLayout, so the order of the image views
		// in the layout decides which slot is which.
		MyImageView pictureImageView = (MyImageView) pictureLinearLayout.getChildAt(position);
		pictureImageView.setVisibility(View.VISIBLE);
		// The tag holds the address last loaded into this view; a missing or non-String tag is
		// treated as empty.
		String pictureTag = "";
		try {
			pictureTag = (String) pictureImageView.getTag();
			if (pictureTag == null) {
				pictureTag = "";
			}
		} catch (Exception e) {
		}
		// Loads only when the address differs, so showing the same gifts again does not restart
		// the image load.
		if (!pictureTag.equals(pictureURL)) {
			pictureImageView.setTag(pictureURL);
			if (!pictureURL.equals("")) {
				ImageLoader.getInstance().displayImage(pictureURL, pictureImageView, Singleton.giftDisplayImageOptions);
			}
		}
	}

	private void setPictureGone(int position) {
		MyImageView pictureImageView = (MyImageView) pictureLinearLayout.getChildAt(position);
		pictureImageView.setVisibility(View.GONE);
	}

}

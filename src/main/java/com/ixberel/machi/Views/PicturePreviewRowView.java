/*
 * Shows one album row: a label, up to three square thumbnails, or a text line when there are no
 * pictures. reloadPictures picks the text or the pictures and hides the thumbnail slots past the
 * array's length. setPicture shows either a lock image or a thumbnail loaded through ImageLoader.
 * It uses the view tag to skip reloading a name that is already shown. Slots are found by position
 * among pictureLinearLayout's children, so the image views must be its first children, in order.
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

import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

public class PicturePreviewRowView extends RelativeLayout {
	public RelativeLayout rootView;
	public TextView albumLabelTextView,remindTextView;
	public LinearLayout pictureLinearLayout;
	public MyImageView photoImageView1,photoImageView2,photoImageView3;
	/**
	 * Caps the thumbnails shown; reloadPictures walks this many slots and hides those past the
	 * array's length.
	 */
	public int maxShowPictures=3;
	
	public PicturePreviewRowView(Context context) {
		super(context);
		init();
	}

	public PicturePreviewRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PicturePreviewRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.album_row, this, true);
		rootView=(RelativeLayout)findViewById(R.id.rootView);
		albumLabelTextView=(TextView)findViewById(R.id.albumLabelTextView);
		
		pictureLinearLayout=(LinearLayout)findViewById(R.id.pictureLinearLayout);
		photoImageView1=(MyImageView)findViewById(R.id.photoImageView1);
		photoImageView2=(MyImageView)findViewById(R.id.photoImageView2);
		photoImageView3=(MyImageView)findViewById(R.id.photoImageView3);
		remindTextView=(TextView)findViewById(R.id.remindTextView);
		
		// Square measuring makes each thumbnail as tall as its share of the row's width.
		photoImageView1.makeItSquare=true;
		photoImageView2.makeItSquare=true;
		photoImageView3.makeItSquare=true;
		
		photoImageView1.setVisibility(View.GONE);
		photoImageView2.setVisibility(View.GONE);
		photoImageView3.setVisibility(View.GONE);
		remindTextView.setVisibility(View.GONE);
	}
	
	public void reloadPictures(JSONArray pictureArray,Boolean isUnlocked,String textShownWhenEmpty,Boolean isRemindText){
		// A null or empty array shows the text instead of pictures.
		if(pictureArray==null || pictureArray.length()<=0){
			hideAllPhotoImageView();
			setTextView(textShownWhenEmpty,isRemindText);
		}else{
			// With 5 pictures only 3 are shown; with 2, slots 0 and 1 are filled and slot 2 is
			// hidden.
			final int length=Math.min(pictureArray.length(), maxShowPictures);
			hideTextView();
			for(int i=0;i<maxShowPictures;i++){
				if(i<length){
					try {
						setPicture(i, (pictureArray.get(i)).toString(),isUnlocked);
					} catch (JSONException e) {
						// A failed read leaves that slot as it was.
						e.printStackTrace();
					}
				}else setPictureGone(i);
			}
		}
	}
	
	private void hideAllPhotoImageView(){
		photoImageView1.setVisibility(View.GONE);
		photoImageView2.setVisibility(View.GONE);
		photoImageView3.setVisibility(View.GONE);
	}
	
	private void showAllPhotoImageView(){
		photoImageView1.setVisibility(View.VISIBLE);
		photoImageView2.setVisibility(View.VISIBLE);
		photoImageView3.setVisibility(View.VISIBLE);
	}
	
	private void setTextView(String text,Boolean isRemindText){
		remindTextView.setText(text);
		// The style is set again on each call, so the text looks the same whether or not it is a
		// reminder.
		remindTextView.setTypeface(null,Typeface.BOLD);
		remindTextView.setTextSize(14);
		if(isRemindText)remindTextView.setTextColor(getResources().getColor(R.color.pink_text_color));
		else remindTextView.setTextColor(getResources().getColor(R.color.list_detail_text_color));
		remindTextView.setVisibility(View.VISIBLE);
	}
	
	private void hideTextView(){
		remindTextView.setVisibility(View.GONE);
	}
	
	private void setPicture(int position,String fileName,Boolean isUnLocked){
		// The position indexes the linear layout's children, not the photoImageView fields.
		MyImageView pictureImageView=(MyImageView)pictureLinearLayout.getChildAt(position);
		pictureImageView.setVisibility(View.VISIBLE);
		if(isUnLocked){
			String imageViewTag="";
			// A missing or non-String tag counts as empty, so the thumbnail loads.
			try{imageViewTag=(String)pictureImageView.getTag();if(imageViewTag==null)imageViewTag="";}catch(Exception e){}
			if(!imageViewTag.equals(fileName)){
				pictureImageView.setTag(fileName);
				// An empty name shows the default picture but is still stored as the tag.
				if(!fileName.equals("")){
					ImageLoader.getInstance().displayImage("http://machi.example/THUMBNAIL_"+fileName,pictureImageView,Singleton.thumbnailDisplayImageOptions);	
	            }else{
	            	pictureImageView.setImageResource(R.drawable.image_male);	
	            }
			}
			
		}else{
			// The tag is cleared, so a later unlocked call with the earlier name reloads the
			// thumbnail.
			pictureImageView.setTag(null);
			pictureImageView.setImageResource(R.drawable.album_lock);
		}
	}
	
	/**
	 * Hides the slot without clearing its tag, so showing the same name again later skips the
	 * reload.
	 */
	private void setPictureGone(int position){
		((MyImageView)pictureLinearLayout.getChildAt(position)).setVisibility(View.GONE);
	}
	
	
	public void setAlbumLabel(String labelName){
		albumLabelTextView.setText(labelName);
	}
}

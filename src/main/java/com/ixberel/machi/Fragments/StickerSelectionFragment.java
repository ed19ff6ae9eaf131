/*
 * Shows a picker that switches between a bundled emoji set and a remotely loaded sticker set, and
 * remembers the last chosen set in shared preferences. onCreateView makes the grid a square as
 * wide as the screen and wires both tab buttons to set currentStickerSet and call reloadSticker.
 * reloadSticker updates the tabs and column count, attaches the adapter once and refreshes it. The
 * adapter reads currentStickerSet for its count and cell layout: emoji cells decode a drawable on
 * a worker thread and post it back through the handler, while sticker cells load a thumbnail
 * through ImageLoader. Cell and background taps call the ChatActivity given to setChatActivity, so
 * that must be set before the user can tap.
 */
package com.ixberel.machi.Fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixberel.machi.BitmapHelper;
import com.ixberel.machi.ChatActivity;
import com.ixberel.machi.Constants;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StickerSelectionFragment extends HandyFragment {
	private RelativeLayout rootView;
	private ImageButton emojiButton;
	private ImageButton stickerButton;

	private GridView stickerGridView;
	private LinearLayout stickerSetButtonContainer;
	private ChatActivity chatActivity;
	private String currentStickerSet;
	
	/**
	 * Cell sizes in pixels, filled in onCreateView from the screen width; with a 1080 px screen a
	 * sticker cell is 1080/4 = 270 and an emoji cell is 1080/7 = 154, since integer division drops
	 * the fraction.
	 */
	int STICKER_IMAGE_VIEW_WIDTH = 0;
	int EMOJI_IMAGE_VIEW_WIDTH = 0;
	int STICKER_GAP = 0;
	int EMOJI_GAP = 0;
	int STICKER_TAB_WIDTH = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is rebuilt with its activity, so chatActivity has to be passed in again
		// through setChatActivity after a recreate.
		setRetainInstance(false);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.sticker_selection_fragment, container, false);    	

		// Defaults to "emoji" when nothing is saved; any other stored value is treated as the
		// sticker set by the adapter and by reloadSticker.
		currentStickerSet = Singleton.preferences.getString("LAST_STICKER_SET", "emoji");
    	STICKER_IMAGE_VIEW_WIDTH = (Singleton.SCREEN_WIDTH / 4);
    	EMOJI_IMAGE_VIEW_WIDTH = (Singleton.SCREEN_WIDTH / 7);
    	STICKER_TAB_WIDTH = Singleton.SCREEN_WIDTH / 6;
    	STICKER_GAP = Singleton.dpToPixel(10);
    	EMOJI_GAP = Singleton.dpToPixel(6);
		
		emojiButton = (ImageButton)view.findViewById(R.id.emojiButton);
		stickerButton = (ImageButton)view.findViewById(R.id.stickerButton);

		stickerGridView = (GridView)view.findViewById(R.id.stickerGridView);
		stickerSetButtonContainer = (LinearLayout)view.findViewById(R.id.stickerSetButtonContainer);

		rootView = (RelativeLayout)view.findViewById(R.id.rootView);

		// Width and height both equal the screen width, so with 7 emoji columns of width/7 the
		// grid shows a square of cells.
		RelativeLayout.LayoutParams gridViewParams = (RelativeLayout.LayoutParams) stickerGridView.getLayoutParams();
		gridViewParams.width = Singleton.SCREEN_WIDTH;
		gridViewParams.height = Singleton.SCREEN_WIDTH;
		stickerGridView.setLayoutParams(gridViewParams);
				
		emojiButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				currentStickerSet = "emoji";
				reloadSticker();
			}
		});
		
		stickerButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				currentStickerSet = "sticker";
				reloadSticker();
			}
		});
 		
		
		// A tap on the background outside the cells leaves the picker and returns the chat to text
		// mode.
		rootView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				chatActivity.setDisplayMode(ChatActivity.TEXT_MODE);
			}
		});		

		
		// Runs once at creation so the tabs, columns and adapter match the saved set; it also
		// writes that set back to preferences.
		reloadSticker();
		
		return view;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
	}
	
	/**
	 * Positions map to emoji_1 through emoji_84 (7 columns, 12 rows) or to bigbro_01 through
	 * bigbro_20 (4 columns, 5 rows), depending on currentStickerSet at the time of each call.
	 */
	private BaseAdapter stickerGridViewAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return currentStickerSet.equals("emoji") ? 84: 20;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View cellView = convertView;
			if(cellView == null) {
				cellView = inflater.inflate(R.layout.sticker_cell, null);
			}
			
			// A recycled cell may have last shown the other set, so each branch resets size, scale
			// type, bitmap, tag and click listener.
			if(currentStickerSet.equals("emoji")) {
				final ImageView stickerImageView = (ImageView) cellView.findViewById(R.id.stickerImageView);
				final Button backgroundButton = (Button) cellView.findViewById(R.id.backgroundButton);
			
				// The image is inset by the gap on both sides; with a 154 px cell and a 6 dp gap
				// of 18 px (at 3x density), the image is 154 - 36 = 118 px square.
				stickerImageView.getLayoutParams().width = EMOJI_IMAGE_VIEW_WIDTH - EMOJI_GAP * 2;
				stickerImageView.getLayoutParams().height = EMOJI_IMAGE_VIEW_WIDTH - EMOJI_GAP * 2;
			
				backgroundButton.getLayoutParams().width = EMOJI_IMAGE_VIEW_WIDTH;
				backgroundButton.getLayoutParams().height = EMOJI_IMAGE_VIEW_WIDTH;
			
				stickerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				stickerImageView.setImageBitmap(null);
				// The cell's position, so a decode that ends after the cell was bound again is dropped;
				// a sticker still loading into it is dropped too.
				stickerImageView.setTag(position);
				ImageLoader.getInstance().cancelDisplayTask(stickerImageView);
								
				new Thread(new Runnable() {					
					@Override
					public void run() {
						// Resource names are 1-based, so position 0 loads emoji_1.
						int emojiResourceID = Singleton.getDrawableResourceID("emoji_" + String.valueOf(position + 1));

						final Bitmap b = BitmapHelper.getBitmapResource(resources, emojiResourceID);//從資源檔抓出來的bitmap
						
						handler.post(new Runnable() {							
							@Override
							public void run() {
								if (Integer.valueOf(position).equals(stickerImageView.getTag())) stickerImageView.setImageBitmap(b);
							}
						});
					}
				}).start();
				
							
				backgroundButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {

						// The value array is indexed by the same position, so it needs at least 84
						// entries.
						chatActivity.didSendEmoji(Constants.EMOJI_SET_VALUES[position]);
						chatActivity.setDisplayMode(ChatActivity.TEXT_MODE);												
					}
				});
			}
			
			else {
				// Position 0 gives "bigbro_01"; the grid shows "thumbnail_bigbro_01", but a tap
				// sends the full "bigbro_01.png".
				final String stickerFileName = String.format("bigbro_%02d", position + 1);
				final String thumbnailFileName = "thumbnail_" + stickerFileName;
				
				ImageView stickerImageView = (ImageView) cellView.findViewById(R.id.stickerImageView);
				Button backgroundButton = (Button) cellView.findViewById(R.id.backgroundButton);
				
				stickerImageView.getLayoutParams().width = STICKER_IMAGE_VIEW_WIDTH - STICKER_GAP * 2;
				stickerImageView.getLayoutParams().height = STICKER_IMAGE_VIEW_WIDTH - STICKER_GAP * 2;
				
				backgroundButton.getLayoutParams().width = STICKER_IMAGE_VIEW_WIDTH;
				backgroundButton.getLayoutParams().height = STICKER_IMAGE_VIEW_WIDTH;
					
				stickerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				stickerImageView.setImageBitmap(null);
				// Clearing the tag makes any emoji decode still pending for this reused view fail
				// the tag check and drop its bitmap.
				stickerImageView.setTag(null);

				String stickerImageUrl = "http://media.example/" + thumbnailFileName + ".png";				
				// ImageLoader tracks the view itself, so a recycled view gets only the thumbnail
				// it was last asked to show.
				ImageLoader.getInstance().displayImage(stickerImageUrl, stickerImageView, Singleton.stickerImageOptions);

				
				backgroundButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {

						// Sending a sticker is allowed under the same condition as a text message;
						// otherwise the purchase dialog is shown instead.
						if(chatActivity.canSendTextMessage()) {
							chatActivity.insertMessage("sticker", stickerFileName + ".png");
							chatActivity.setDisplayMode(ChatActivity.TEXT_MODE);
						}
						else {
							chatActivity.showPurchaseDialog();
						}
					}
				});
			}

		
			return cellView;
		}		
	};
	
	/**
	 * The active tab is disabled so tapping it again does nothing, and the selected state drives
	 * its highlighted look.
	 */
	private void reloadSticker() {
		saveCurrentStickerSet();
		if(currentStickerSet.equals("emoji")) {
			emojiButton.setEnabled(false);
			emojiButton.setSelected(true);
			stickerButton.setEnabled(true);
			stickerButton.setSelected(false);
			stickerGridView.setNumColumns(7);
		}
		else {
			emojiButton.setEnabled(true);
			emojiButton.setSelected(false);
			stickerButton.setEnabled(false);
			stickerButton.setSelected(true);
			stickerGridView.setNumColumns(4);
		}
		
		// The adapter is set only on the first call; later switches rely on notifyDataSetChanged,
		// which also picks up the new count.
		if(stickerGridView.getAdapter() == null)
			stickerGridView.setAdapter(stickerGridViewAdapter);
		
		// Empties the whole shared bitmap cache on every switch, then rebinds all visible cells
		// for the new set.
		Singleton.bitmapLruCache.evictAll();
		stickerGridViewAdapter.notifyDataSetChanged();
	}
	
	private void saveCurrentStickerSet() {
		Singleton.preferenceEditor.putString("LAST_STICKER_SET", currentStickerSet);
		// commit writes synchronously on the calling thread, so the choice is stored before
		// reloadSticker goes on.
		Singleton.preferenceEditor.commit();
	}
	
	@Override
	public void onDestroyView() {
		// Drops the grid and activity references with the view; a recreated view needs
		// setChatActivity again before its listeners can use chatActivity.
		stickerGridView = null;
		chatActivity = null;
		
		super.onDestroyView();
	}
	
	public void setChatActivity(ChatActivity chatActivity) {
		this.chatActivity = chatActivity;
	} 
}

/*
 * Draws an audio message row and keeps its time label in step with the chat's audio player.
 * reloadContent styles the text and icon and shows a loading view while the file is missing. It
 * then calls reloadAudioDisplay, which compares the activity's playing path with this message's
 * file. If they match, it shows the remaining time, starts the icon animation and starts a
 * repeating timer that calls reloadAudioDisplay again on the handler's thread. Otherwise it shows
 * the full duration and stops the timer. onClick stops whatever is playing and starts this file
 * unless it was the one playing, so a second tap stops it.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixberel.machi.ChatActivity;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;

import java.util.Timer;
import java.util.TimerTask;

public class AudioMessageRow extends MessageRow {
	private Timer audioPlayerTimer = null;
	private int audioDuration = 0;
	/**
	 * The audio icon is a 44 dp square, converted once per row.
	 */
	int IMAGE_WIDTH = Singleton.dpToPixel(44);
	/**
	 * Bound to the looper of the thread that constructs the row; the timer posts its refreshes
	 * here.
	 */
	private Handler handler = new Handler();
	
	public AudioMessageRow(Context context) {
		super(context);
	}

	@Override
	protected void onClick() {
		// The activity is held weakly, so a tap after it is gone does nothing.
		ChatActivity chatActivity = weakChatActivityRef.get();
		if(chatActivity != null) {
			// Read before stopping playback, so the check below compares against the file that was
			// playing when the row was tapped.
			String playingAudioFilePath = chatActivity.getPlayingAudioFilePath();
			String audioMessageFilePath = Singleton.getExternalMediaFolderPath() + messageObject.content;

			
			//先停止現在播的
			chatActivity.stopPlayingAudio();
			
			if(!playingAudioFilePath.equals(audioMessageFilePath)) {
				//播放此訊息的音訊
				chatActivity.startPlayingAudio(audioMessageFilePath);				
			}
			
			// Every row is redrawn, so the one that stopped and the one that started both update
			// their icon and time.
			chatActivity.reloadMessages();
		}
	}

	@Override
	protected void reloadContent() {
		contentImageView.setVisibility(View.VISIBLE);
		contentTextView.setTextSize(20);
		
		if(messageObject.sender.equals(myUserID)) {
			contentTextView.setTextColor(getResources().getColorStateList(R.color.message_blue_text_color));
		}
		else {
			contentTextView.setTextColor(getResources().getColorStateList(R.color.message_gray_text_color));
		}
		
		contentTextView.setTypeface(Typeface.DEFAULT);
		contentTextView.setMaxLines(1);
		contentTextView.setSingleLine(true);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentTextView.getLayoutParams();
		params.setMargins(Singleton.dpToPixel(4), 0, 0, 0);
		contentTextView.setLayoutParams(params);
		
		contentImageView.setImageBitmap(null);
		contentImageView.getLayoutParams().width = IMAGE_WIDTH;
		contentImageView.getLayoutParams().height = IMAGE_WIDTH;
		
		// The icon is shown only when the file exists in the media folder; until then the same
		// image view shows a loading view.
		if(Singleton.fileExist(Singleton.getExternalMediaFolderPath() + messageObject.content)) {

			contentTextView.setVisibility(View.VISIBLE);
			contentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			if(messageObject.sender.equals(myUserID)) {
				contentImageView.setImageResource(R.drawable.mes_voice_icon2_self_normal);
			}
			else {
				contentImageView.setImageResource(R.drawable.mes_voice_icon1_other_normal);
			}
		}
		else {
			if(messageObject.sender.equals(myUserID)) {
				contentImageView.showLoadingView(true);
			}
			else {
				contentImageView.showLoadingView(false);
			}

		}
		
		// Called even when the file is missing, so the duration path below runs for a file that is
		// not there yet.
		reloadAudioDisplay();
	}
	
	private void reloadAudioDisplay() {
		ChatActivity chatActivity = weakChatActivityRef.get();
		if(chatActivity != null) {
			String playingAudioFilePath = chatActivity.getPlayingAudioFilePath();
			String messageAudioFilePath = Singleton.getExternalMediaFolderPath() + messageObject.content;
			
			if(playingAudioFilePath.equals(messageAudioFilePath)) {
				int remainingTime = chatActivity.getPlayingAudioRemainingTime();

				// Seconds are split into minutes and two-digit seconds: 75 gives "1:15" and 5
				// gives "0:05".
				String audioRemainingString = String.format("%01d:%02d", remainingTime / 60, remainingTime % 60);
				contentTextView.setText(audioRemainingString);
				
				contentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
				// Does nothing if the timer is already running, so each tick does not create
				// another timer.
				startAudioPlayerTimer();
								
				//開始動畫
				if(!contentImageView.isPlayingAnimation()) {
					if(messageObject.sender.equals(myUserID))
						contentImageView.playAnimation(R.anim.to_audio_playing);
					else {
						contentImageView.playAnimation(R.anim.from_audio_playing);
					}
				}
			}
			else {
				// The returned value is divided by 1000 with truncation, so 61500 becomes 61 and
				// shows "1:01".
				audioDuration = Singleton.getAudioDuration(Singleton.getExternalMediaFolderPath() + messageObject.content) / 1000;
				
				String audioDurationString = String.format("%01d:%02d", audioDuration / 60, audioDuration % 60);
				contentTextView.setText(audioDurationString);
				
				contentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
				if(messageObject.sender.equals(myUserID))
					contentImageView.setImageResource(R.drawable.mes_voice_icon2_self_normal);
				else
					contentImageView.setImageResource(R.drawable.mes_voice_icon1_other_normal);
				
				// Once the player moves to another file, the next tick lands here and ends this
				// row's refreshes.
				stopAudioPlayerTimer();
				
			}
		}		
	}
	
	/**
	 * The TimerTask runs on the Timer's own thread, so it only posts reloadAudioDisplay to the
	 * handler; it fires at once and then every 333 ms, about three times a second.
	 */
	private void startAudioPlayerTimer() {
		if(audioPlayerTimer == null) {
			audioPlayerTimer = new Timer();			
			audioPlayerTimer.schedule(new TimerTask() {				
				@Override
				public void run() {
					handler.post(new Runnable() {						
						@Override
						public void run() {
							reloadAudioDisplay();
						}
					});
				}
			}, 0, 333);
		}
	}
	
	/**
	 * A cancelled Timer cannot schedule again, so the field is cleared and the next start creates
	 * a new one.
	 */
	private void stopAudioPlayerTimer() {
		if(audioPlayerTimer != null) {
			audioPlayerTimer.cancel();
			audioPlayerTimer = null;
		}
	}
	
}

/*
 * Hold-to-talk recording for the chat screen: pressing the record button starts recording, and
 * releasing it sends the clip as an audio message. While the button is held, a timer sends the
 * recorded time and amplitude to the chat screen every 300 ms, through a Handler. On release the
 * button is disabled and the recording stops after a short delay; the clip is then inserted or
 * rejected as too short. setChatActivity must be called before any touch or cancel click, since
 * every path calls into it.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ixberel.machi.AudioHelper;
import com.ixberel.machi.ChatActivity;
import com.ixberel.machi.R;

import java.util.Timer;
import java.util.TimerTask;

public class RecordView extends RelativeLayout {

	private ImageButton cancelButton;
	private Button recordButton;
	ChatActivity chatActivity;
	/**
	 * Milliseconds to keep recording after release before stopping, so the end of the speech is
	 * not cut off.
	 */
	private final long RECORD_MORE_TIME = 400;
	private Handler handler;
	private boolean isRecording = false;
	AudioHelper audioHelper;
	Timer recordingTimer;
	
	public RecordView(Context context) {
		super(context);
		initViews();
	}

	public RecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public RecordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		// The Handler is bound to the thread that builds the view, so timer ticks and the delayed
		// stop run there rather than on the timer thread.
		handler = new Handler();
		audioHelper = new AudioHelper(getContext());
		
		inflate(getContext(), R.layout.record, this);
		cancelButton = (ImageButton)findViewById(R.id.cancelButton);
		recordButton = (Button)findViewById(R.id.recordButton);
		
		recordButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				if (action == MotionEvent.ACTION_DOWN) {
					audioHelper.startRecording();
					isRecording = true;
					startRecordingTimer();
				}
				// A cancelled touch (a parent took it, or the window lost focus) ends the press too.
				else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					isRecording = false;
					recordButton.setEnabled(false);
					stopRecordingTimer();
					chatActivity.hideRecordPromptView();
					
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The time is read before stopRecording. A null file name or a time of
							// 1 or less shows the too-short toast instead of sending.
							int recordTime = audioHelper.getRecordedTime();
							String recordedAudioFileName = audioHelper.stopRecording();
							recordButton.setEnabled(true);
							
							if (recordedAudioFileName == null || recordTime <= 1) {
								chatActivity.showToast(getResources().getString(R.string.record_too_short));
							}
							else {
								chatActivity.insertMessage("audio", recordedAudioFileName);
							}
						}
					}, RECORD_MORE_TIME);
				}
				
				// Returning false leaves the event to the button's own handling as well, such as
				// its pressed state.
				return false;
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chatActivity.setDisplayMode(ChatActivity.TEXT_MODE);
			}
		});
	}

	private void startRecordingTimer() {
		recordingTimer = new Timer();
		// The first tick runs at once and then every 300 ms until stopRecordingTimer cancels it.
		recordingTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// A tick already posted when the button is released sees isRecording false
						// and is dropped, so the prompt is not shown again after
						// hideRecordPromptView.
						if (isRecording) {
							chatActivity.showRecordPromptView(audioHelper.getRecordedTime(), audioHelper.getAmplitude());
						}
					}
				});
			}
		}, 0, 300);
	}

	private void stopRecordingTimer() {
		// Setting the field to null makes a second stop call do nothing.
		if (recordingTimer != null) {
			recordingTimer.cancel();
			recordingTimer = null;
		}
	}

	
	public void setChatActivity(ChatActivity chatActivity) {
		this.chatActivity = chatActivity;
		
	}
	

}

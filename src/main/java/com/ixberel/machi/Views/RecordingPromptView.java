/*
 * Shows a recording indicator made of an image picked by amplitude level and an elapsed time in
 * minutes and seconds. Each constructor inflates recording_prompt and looks up both children, so
 * reloadUI can be called right after construction.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberel.machi.R;

public class RecordingPromptView extends RelativeLayout {
	
	private ImageView recordingImageView;
	private TextView recordedTimeTextView;

	public RecordingPromptView(Context context) {
		super(context);
		initViews();
	}
	
	public RecordingPromptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public RecordingPromptView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	/**
	 * Inflating with this view as the parent attaches the layout's children here, which is what
	 * lets the findViewById calls below find them.
	 */
	private void initViews(){
		View.inflate(getContext(), R.layout.recording_prompt, this);
		recordingImageView = (ImageView) findViewById(R.id.recordingImageView);
		recordedTimeTextView = (TextView) findViewById(R.id.recordedTimeTextView);
	}
	
	/**
	 * Amplitudes 1 to 4 each pick their own image and anything above 4 picks the fifth; zero or a
	 * negative value leaves the current image unchanged.
	 */
	public void reloadUI(int recordedTime, int amplitude){
		if (amplitude == 1) {
			recordingImageView.setImageResource(R.drawable.mes_voice_mp1);
		} else if(amplitude == 2) {
			recordingImageView.setImageResource(R.drawable.mes_voice_mp2);
		} else if(amplitude == 3) {
			recordingImageView.setImageResource(R.drawable.mes_voice_mp3);
		} else if(amplitude == 4) {
			recordingImageView.setImageResource(R.drawable.mes_voice_mp4);
		} else if(amplitude > 4) {
			recordingImageView.setImageResource(R.drawable.mes_voice_mp5);
		}
		// Splits a count of seconds into minutes and seconds, for example 125 gives 2:05; minutes
		// are not capped, so 600 gives 10:00.
		String recordedTimeString = String.format("%01d:%02d", (recordedTime/60), (recordedTime%60));
		recordedTimeTextView.setText(recordedTimeString);
	}
	
}

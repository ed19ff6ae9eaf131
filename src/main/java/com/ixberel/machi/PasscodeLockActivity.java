/*
 * Shows a four-digit passcode screen. In mode 100 it checks the entry against the stored PASSCODE
 * preference. In mode 200, which is also used when the intent carries no PASSCODE_MODE, it sets a
 * new passcode by asking for it twice. A text watcher on the edit field acts only once exactly
 * four characters are typed: it updates the flags that drive the status message, writes
 * preferences and finishes on success, then schedules the field to be cleared. reloadUI redraws
 * the four dots and the status line from the current text and flags after every change.
 */
package com.ixberel.machi;

import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class PasscodeLockActivity extends HandyFragmentActivity {
	
	EditText passcodeEditText;
	TextView statusTextView;
	ImageView passcodeImage1, passcodeImage2, passcodeImage3, passcodeImage4;
	
	/**
	 * Once set in mode 100 it is never reset, so the mismatch message stays up for every later
	 * attempt on this screen.
	 */
	boolean hasEnteredWrongPasscode = false;
	boolean passcodeCorrect = false;
	boolean passcodeNotSame = false;	// for set passcode.
	boolean isConfirmingPasscode = false;	// for set passcode.
	/**
	 * Holds the first entry in mode 200 for comparison with the second; a new completed first
	 * entry overwrites it.
	 */
	String firstPasscode = "";
	
	int mode;
	String correctPasscode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.passcode_lock);
		
		// Any failure to hide the action bar is ignored so the screen still opens.
		try {
    		actionBar.hide();
    	} catch (Exception e) {
    		
    	}
		
		mode = getIntent().getIntExtra("PASSCODE_MODE", 200);
		correctPasscode = Singleton.preferences.getString("PASSCODE", "");
		
		passcodeEditText = (EditText) findViewById(R.id.passcodeEditText);
		statusTextView = (TextView) findViewById(R.id.statusTextView);
		passcodeImage1 = (ImageView) findViewById(R.id.passcodeImage1);
		passcodeImage2 = (ImageView) findViewById(R.id.passcodeImage2);
		passcodeImage3 = (ImageView) findViewById(R.id.passcodeImage3);
		passcodeImage4 = (ImageView) findViewById(R.id.passcodeImage4);
		
		passcodeEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				String newPasscode = passcodeEditText.getText().toString();
				
				// Only a complete four-character entry is acted on; shorter text just redraws the
				// dots.
				if( newPasscode.length() == 4 ) {
					if( mode == 100 ) {
						if( correctPasscode.equals(newPasscode) ) {
							passcodeCorrect = true;
							// A correct code stores the current time as LAST_LEAVE_APP_TIME and
							// returns RESULT_OK to the caller before closing.
							Singleton.preferenceEditor.putInt("LAST_LEAVE_APP_TIME", Singleton.getCurrentTimestamp());
							Singleton.preferenceEditor.commit();
							setResult(RESULT_OK);
							finish();
						} else {
							hasEnteredWrongPasscode = true;
							vibrate();
						}
					}
					
					if( mode == 200 ) {
						// On the second entry, a match saves the code, turns the lock on with
						// timeout 1 and finishes. A mismatch drops back to asking for the first
						// entry and shows the mismatch message.
						if( isConfirmingPasscode ) {
							if( firstPasscode.equals(newPasscode) ) {
								Singleton.preferenceEditor.putString("PASSCODE", newPasscode);
								Singleton.preferenceEditor.putBoolean("IS_LOCKED", true);
								Singleton.preferenceEditor.putInt("LOCK_TIMEOUT", 1);	//	set as instant.
								Singleton.preferenceEditor.putInt("LAST_LEAVE_APP_TIME", Singleton.getCurrentTimestamp());
								Singleton.preferenceEditor.commit();
								
								showCompleteToast();
								
								finish();
							} else {
								isConfirmingPasscode = false;
								passcodeNotSame = true;
								vibrate();
							}
						} else {
							// On the first entry, the code is kept for comparison and the prompt
							// switches to re-enter.
							firstPasscode = newPasscode;
							isConfirmingPasscode = true;
						}
					}
					
					// The field is cleared after 50 ms rather than at once, so the reloadUI below
					// draws the fourth dot and the text is not changed from inside its own
					// watcher. The clear fires this watcher again with empty text, which only
					// redraws.
					handler.postDelayed(new Runnable(){
						public void run() {
							passcodeEditText.setText("");
							reloadUI();
						}
					}, 50);
				}

				reloadUI();
			}
			
		});
		
		reloadUI();		
	}
	
	/**
	 * Fills dot n when the text has at least n characters and clears its image with resource 0
	 * otherwise; for example, two characters fill dots 1 and 2. The status text follows the mode
	 * and flags, and mode 100 reuses the passcode_not_same string after a wrong entry.
	 */
	private void reloadUI() {
		
		String newPasscode = passcodeEditText.getText().toString();

		if( newPasscode.length() >= 1 ) {
			passcodeImage1.setImageResource(R.drawable.pw_input_point);
		} else {
			passcodeImage1.setImageResource(0);
		}

		if( newPasscode.length() >= 2 ) {
			passcodeImage2.setImageResource(R.drawable.pw_input_point);
		} else {
			passcodeImage2.setImageResource(0);
		}

		if( newPasscode.length() >= 3 ) {
			passcodeImage3.setImageResource(R.drawable.pw_input_point);
		} else {
			passcodeImage3.setImageResource(0);
		}

		if( newPasscode.length() >= 4 ) {
			passcodeImage4.setImageResource(R.drawable.pw_input_point);
		} else {
			passcodeImage4.setImageResource(0);
		}
		
		if( mode == 100 ) {
			if( hasEnteredWrongPasscode ) {
				statusTextView.setText(getString(R.string.passcode_not_same));
			} else {
				statusTextView.setText(getString(R.string.enter_passcode));
			}
		} else if( mode == 200 ) {
			if( isConfirmingPasscode ) {
				statusTextView.setText(getString(R.string.re_enter_passcode));
			} else {
				if( passcodeNotSame ) {
					statusTextView.setText(getString(R.string.passcode_not_same));
				} else {
					statusTextView.setText(getString(R.string.enter_passcode));
				}
			}
		}
	}
	
	/**
	 * Gives a short buzz on a wrong or mismatched entry, and is skipped when the system returns no
	 * vibrator service.
	 */
	private void vibrate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if( vibrator != null ) {
			vibrator.vibrate(100);
		}
	}
}

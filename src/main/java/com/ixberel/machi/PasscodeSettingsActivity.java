/*
 * Settings screen for the passcode lock, reading and writing shared preferences through Singleton.
 * Disabling sets IS_LOCKED false and closes the screen, the instant-lock button flips LOCK_TIMEOUT
 * between 1 and 300, and the change button opens PasscodeLockActivity in set mode 200. reloadUI
 * shows on when LOCK_TIMEOUT is 1 and off otherwise. It runs on every resume, so it reflects
 * values written by the set-passcode screen.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PasscodeSettingsActivity extends HandyFragmentActivity {

	Button disablePasscodeButton, changePasscodeButton, instantLockButton;
	TextView instantLockTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.passcode_settings);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.passcode_lock));
		
		instantLockTextView = (TextView) findViewById(R.id.instantLockTextView);
		changePasscodeButton = (Button) findViewById(R.id.changePasscodeButton);
		instantLockButton = (Button) findViewById(R.id.instantLockButton);
		disablePasscodeButton = (Button) findViewById(R.id.disablePasscodeButton);
		
		
		disablePasscodeButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Only the IS_LOCKED flag is cleared; the stored PASSCODE stays in preferences.
				Singleton.preferenceEditor.putBoolean("IS_LOCKED", false);
				Singleton.preferenceEditor.commit();
				finish();
			}
		});
		
		instantLockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// An unset value counts as 1, so the first tap with nothing stored saves 300.
				// commit runs before reloadUI so the label reads the new value.
				int lockTimeout = Singleton.preferences.getInt("LOCK_TIMEOUT", 1);
				
				if( lockTimeout == 1 ) {
					Singleton.preferenceEditor.putInt("LOCK_TIMEOUT", 300);
				} else {
					Singleton.preferenceEditor.putInt("LOCK_TIMEOUT", 1);
				}
				Singleton.preferenceEditor.commit();
				
				reloadUI();
			}
		});
		
		changePasscodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//	set passcode.
    			Intent intent = new Intent().setClass(PasscodeSettingsActivity.this, PasscodeLockActivity.class);
    			intent.putExtra("PASSCODE_MODE", 200);
    			startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Returning from setting a passcode, which stores LOCK_TIMEOUT 1, refreshes the label
		// here.
		super.onResume();
		reloadUI();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation closes the screen; true is returned for every item, whether handled or
		// not.
		if (item.getItemId() == android.R.id.home) {
        	finish();
        }
		return true;
    }
	
	private void reloadUI() {
		int lockTimeout = Singleton.preferences.getInt("LOCK_TIMEOUT", 1);
		
		if( lockTimeout == 1 ) {
			instantLockTextView.setText(getString(R.string.on));
		} else {
			instantLockTextView.setText(getString(R.string.off));
		}
	}
}

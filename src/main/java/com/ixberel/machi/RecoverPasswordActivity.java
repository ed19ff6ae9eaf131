/*
 * Requests a password-recovery email for an address the user types. The address is first checked
 * with Singleton.isValidEmail, and only a valid one goes to ConnectionService.sendRecoverPassword.
 * A "success" reply shows a dialog whose OK closes the screen, "fail" shows a not-registered
 * toast, and a request failure shows the network toast.
 */
package com.ixberel.machi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

public class RecoverPasswordActivity extends HandyFragmentActivity {

	EditText emailEditText;
	Button doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.recover_password);
		
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.recover_password));
		
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		doneButton = (Button) findViewById(R.id.doneButton);
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				String email = emailEditText.getText().toString();

				// An invalid format stops here with a toast, so no request is made for it.
				if (!Singleton.isValidEmail(email))
				{
					showToast(getString(R.string.email_format_error));
				}
				else
				{
					ConnectionService.sendRecoverPassword(email, new ConnectionService.RequestDelegate() {
						
						@Override
						public void onResult(boolean success, HashMap<String, Object> data) {
							
							if (success)
							{
								// Cast to String, so the server's "result" value must be a string
								// for the checks below.
								String result = (String) data.get("result");
								
								if (result.equals("success"))
								{
									showOKDialog(getString(R.string.notice), getString(R.string.recover_password_email_sent), new OkOnClickListener() {
										
										@Override
										public void didClickOk() {
											
											finish();
											
										}
									});
								}
								else if (result.equals("fail"))
								{
									showToast(getString(R.string.email_not_registered));
								}
								
							}
							else
							{
								showNetworkUnstableToast();
							}
						}
					});
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; every item returns true.
        switch (item.getItemId()) {
            case android.R.id.home: 
                finish();
        }
        return true;
    }

}

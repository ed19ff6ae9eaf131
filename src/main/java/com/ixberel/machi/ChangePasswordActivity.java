/*
 * Lets the user change the password by sending the old and new values through ConnectionService,
 * or move to RecoverPasswordActivity. Both fields must hold at least 6 characters before any
 * request is made. A progress dialog covers the call, and the screen closes only when the reply's
 * result is success.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

public class ChangePasswordActivity extends HandyFragmentActivity {

    EditText oldPasswordField;
    EditText newPasswordField;
    Button changeActionButton;
    Button recoverPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.change_password));

        oldPasswordField = (EditText) findViewById(R.id.oldPasswordField);
        newPasswordField = (EditText) findViewById(R.id.newPasswordField);
        changeActionButton = (Button) findViewById(R.id.changeActionButton);
        recoverPasswordButton = (Button) findViewById(R.id.recoverPasswordButton);

        oldPasswordField.setHint(getString(R.string.input_old_password));
        newPasswordField.setHint(getString(R.string.input_new_password));

        changeActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This check runs on the device before any request. For example, an old password
                // of "12345" fails even if the new one is long, and neither value is sent.
                if(oldPasswordField.getText().toString().length() < 6 ||
                        newPasswordField.getText().toString().length() < 6){
                    showToast(getString(R.string.password_too_short));
                    return;
                }

                showProgressDialog();

                ConnectionService.sendChangePassword(oldPasswordField.getText().toString(), newPasswordField.getText().toString(), new ConnectionService.RequestDelegate() {
                    @Override
                    public void onResult(boolean success, HashMap<String, Object> data) {
                        hideProgressDialog();

                        // success only says that a reply arrived. The result entry then tells a
                        // changed password from a rejected one, and any result other than success
                        // is shown as a wrong old password.
                        if(success){
                            if(data.get("result").equals("success")){
                                showToast(getString(R.string.password_change_success));
                                finish();
                            }
                            else{
                                showToast(getString(R.string.old_password_wrong));
                            }

                        }
                        else {
                            showNetworkUnstableToast();
                        }

                    }
                });
            }
        });

        recoverPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This screen stays open underneath, so pressing back returns here.
                startActivity(new Intent().setClass(ChangePasswordActivity.this, RecoverPasswordActivity.class));
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break here, but this is the last case, so true is returned for every
                // item, handled or not.
                finish();
        }

        return true;
    }
}

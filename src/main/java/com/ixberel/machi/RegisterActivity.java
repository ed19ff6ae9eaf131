/*
 * Checks the e-mail and password locally, then registers through the server and, on success, opens
 * HomeActivity as a fresh task. Failures keep the screen open with a toast: the server's message
 * for a refusal, a network notice when the request fails.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

/**
 * The last registration step: e-mail and password, sent with the profile RegisterInfoActivity left in
 * the preferences.
 */
public class RegisterActivity extends HandyFragmentActivity {

    EditText emailEditText;
    EditText passwordEditText;
    Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.register));

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        registerButton = (Button) findViewById(R.id.registerButton);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The e-mail is trimmed but the password is not, so spaces in the password count
                // toward its length and are sent.
                String email = emailEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString();
                if (!Singleton.isValidEmail(email)) {
                    showToast(getString(R.string.email_format_error));
                    return;
                }
                // Six characters is the minimum: five are refused before anything is sent.
                if (password.length() < 6) {
                    showToast(getString(R.string.password_too_short));
                    return;
                }

                hideKeyboard();
                // The non-cancelable progress dialog blocks further taps until the reply.
                showProgressDialog();
                ConnectionService.sendRegisterWithEmail(email, password, new ConnectionService.RequestDelegate() {
                    @Override
                    public void onResult(boolean success, HashMap<String, Object> data) {
                        hideProgressDialog();
                        if (success) {
                            if (data.get("result").equals("success")) {
                                Intent intent = new Intent().setClass(RegisterActivity.this, HomeActivity.class);
                                // CLEAR_TASK with NEW_TASK removes the registration screens from
                                // the back stack, so Back from the home screen does not return
                                // here.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                // The server's refusal text is shown as it is.
                                showToast((String) data.get("message"));
                            }
                        } else {
                            showNetworkUnstableToast();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only the home arrow is handled; it closes this screen like Back.
                finish();
        }
        return true;
    }
}

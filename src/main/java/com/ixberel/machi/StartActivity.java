/*
 * Entry screen. A user whose session is complete goes straight to HomeActivity, and this screen
 * closes without showing its layout. Everyone else gets an e-mail and password form: the e-mail
 * format is checked locally, login runs behind a progress dialog, and a successful result opens
 * home. Register and recover password open their own screens and keep this one underneath.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

/**
 * The launcher: opens home when logged in, otherwise logs in with e-mail and password.
 */
public class StartActivity extends HandyFragmentActivity {

    EditText emailEditText;
    EditText passwordEditText;
    Button loginButton;
    Button registerButton;
    Button recoverPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a logged-in user never sees the form; the return skips
        // wiring views that were never inflated.
        if (Singleton.loginCompleted()) {
            startHomeActivity();
            return;
        }

        setContentView(R.layout.start);
        actionBar.setTitle(getString(R.string.login));

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        loginButton = (Button) findViewById(R.id.loginButton);
        registerButton = (Button) findViewById(R.id.registerButton);
        recoverPasswordButton = (Button) findViewById(R.id.recoverPasswordButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The e-mail is trimmed, while the password is sent exactly as typed, spaces
                // included.
                String email = emailEditText.getText().toString().trim();
                // A malformed address stops here, before any request is sent.
                if (!Singleton.isValidEmail(email)) {
                    showToast(getString(R.string.email_format_error));
                    return;
                }

                hideKeyboard();
                showProgressDialog();
                ConnectionService.sendLoginWithEmail(email, passwordEditText.getText().toString(), new ConnectionService.RequestDelegate() {
                    @Override
                    public void onResult(boolean success, HashMap<String, Object> data) {
                        // Hidden on every outcome.
                        hideProgressDialog();
                        // success means the request completed; the server's result field then
                        // decides, and its message is shown when login is refused.
                        if (success) {
                            if (data.get("result").equals("success")) {
                                startHomeActivity();
                            } else {
                                showToast((String) data.get("message"));
                            }
                        } else {
                            showNetworkUnstableToast();
                        }
                    }
                });
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // StartActivity stays open, so backing out of registration returns to the login
                // form.
                startActivity(new Intent().setClass(StartActivity.this, RegisterInfoActivity.class));
            }
        });

        recoverPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClass(StartActivity.this, RecoverPasswordActivity.class));
            }
        });
    }

    private void startHomeActivity() {
        startActivity(new Intent().setClass(this, HomeActivity.class));
        // Finishing removes the login screen, so Back from home does not return here.
        finish();
    }
}

/*
 * Builds the settings screen and wires each of its buttons to an action: opening other settings
 * activities, sharing an invite through a five-way picker, logging out through the server, sending
 * a bug report, or opening the store listing. Button references are looked up from the layout in
 * onCreate, and every listener is attached there in one pass. The Facebook share path depends on
 * onActivityResult, which passes login results back into the active Facebook session so that the
 * session callback can run and show the requests dialog. The home item in the action bar closes
 * the screen.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsActivity extends HandyFragmentActivity {

    Button blackListButton, notificationButton, changePasswordButton, logoutButton, bugReportButton, rateButton, passcodeLockButton, shareButton;
    TextView unitTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Enabling home as up makes the action bar icon deliver android.R.id.home to
        // onOptionsItemSelected, which finishes this activity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.settings));

        blackListButton = (Button) findViewById(R.id.blackListButton);
        notificationButton = (Button) findViewById(R.id.notificationButton);
        changePasswordButton = (Button) findViewById(R.id.changePasswordButton);
        logoutButton = (Button) findViewById(R.id.logoutButton);
        bugReportButton = (Button) findViewById(R.id.bugReportButton);
        rateButton = (Button) findViewById(R.id.rateButton);
        passcodeLockButton = (Button) findViewById(R.id.passcodeButton);
        shareButton = (Button) findViewById(R.id.shareButton);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order of this list sets the position numbers tested below, so inserting or
                // reordering an entry means shifting the matching branches too.
                ArrayList<String> array = new ArrayList<String>();
                array.add(getString(R.string.sms));
                array.add("Email");
                array.add("Facebook");
                array.add("Line");
                array.add("Whatsapp");
                showPickerDialog(array, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(int position) {
                        if (position == 0){
                            // The sms_body extra with the mms-sms type prefills the message body;
                            // no recipient is set, so the user picks one.
                            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                            smsIntent.putExtra("sms_body", getString(R.string.share_prompt));
                            smsIntent.setType("vnd.android-dir/mms-sms");
                            startActivity(smsIntent);

                        }else if (position == 1){

                            // A mailto URI with ACTION_SENDTO limits handlers to email apps; the
                            // share string becomes the subject and the prompt text the body.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto","support@company.example", null));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
                            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_prompt));
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.share)));

                        }else if (position == 2){

                            // Passing true allows the login UI, so a user without an open session
                            // is sent to log in first; the callback runs on state changes and only
                            // shows the requests dialog once the session is open. The login result
                            // reaches the session through onActivityResult below.
                            Session.openActiveSession(SettingsActivity.this, true, new Session.StatusCallback() {
                                @Override
                                public void call(Session session, SessionState state, Exception exception) {
                                    if (session != null && session.isOpened()) {
                                        Bundle params = new Bundle();
                                        params.putString("message", getString(R.string.join_beloved));
                                        params.putString("frictionless", "1");
                                        // The completion listener is empty, so sent, failed and
                                        // cancelled requests are all treated alike.
                                        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(SettingsActivity.this, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                            @Override
                                            public void onComplete(Bundle values, FacebookException error) {
                                            }
                                        }).build();
                                        requestsDialog.show();

                                    }
                                }
                            });

                        }else if(position == 3){
                            // Setting the package restricts the send intent to that single app, so
                            // the chooser offers only it.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            String text = getString(R.string.share_prompt);
                            shareIntent.setPackage("jp.naver.line.android");
                            if(shareIntent != null){
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                            }else{
                                showToast(getString(R.string.whatsapp_not_installed), R.drawable.sad);
                            }
                        }else if(position == 4){
                            // Same plain-text send flow as the branch above, aimed at a different
                            // app package.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            String text = getString(R.string.share_prompt);
                            shareIntent.setPackage("com.whatsapp");
                            if(shareIntent != null){
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                            }else{
                                showToast(getString(R.string.whatsapp_not_installed), R.drawable.sad);
                            }
                        }
                    }
                });
            }
        });

        passcodeLockButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // IS_LOCKED defaults to false, so with nothing stored the user is sent to set up a
                // passcode rather than to the passcode settings.
                boolean isLocked = Singleton.preferences.getBoolean("IS_LOCKED", false);
                if (isLocked) {
                    startActivity(new Intent().setClass(SettingsActivity.this, PasscodeSettingsActivity.class));
                } else {
                    Intent intent = new Intent().setClass(SettingsActivity.this, PasscodeLockActivity.class);
                    // The mode extra tells PasscodeLockActivity which flow to run; the value 200
                    // is passed through as it stands.
                    intent.putExtra("PASSCODE_MODE", 200);
                    startActivity(intent);
                }
            }
        });

        blackListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent().setClass(SettingsActivity.this, BlockedUsersActivity.class));
            }
        });

        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent().setClass(SettingsActivity.this, NotificationSettingsActivity.class));
            }
        });

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent().setClass(SettingsActivity.this, ChangePasswordActivity.class));
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showYesNoDialog(getString(R.string.logout),
                        getString(R.string.confirm_logout), new OkOnClickListener() {
                            @Override
                            public void didClickOk() {
                                showProgressDialog();
                                HashMap<String, Object> info = new HashMap<String, Object>();
                                // The token is sent to the server as an empty string before any
                                // local state is cleared; if that request fails, nothing local
                                // changes and the user stays logged in.
                                info.put("token", "");
                                ConnectionService.sendUpdateUserInfo(info, new ConnectionService.RequestDelegate() {
                                    @Override
                                    public void onResult(boolean isSucceed, HashMap<String, Object> userInfo) {
                                        // Hiding the progress dialog before branching means both
                                        // outcomes dismiss it.
                                        hideProgressDialog();
                                        if (isSucceed) {
                                            // Local logout runs first, then this screen finishes,
                                            // then StartActivity opens with CLEAR_TOP, so an
                                            // instance already in the task is brought up with the
                                            // activities above it removed.
                                            Singleton.logoutAction(SettingsActivity.this, false);
                                            finish();

                                            Intent intent = new Intent().setClass(SettingsActivity.this, StartActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);

                                        } else {
                                            showNetworkUnstableToast();
                                        }
                                    }
                                });
                            }
                        });
            }
        });

        bugReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent email = new Intent(Intent.ACTION_SEND);
                // The rfc822 type steers the chooser toward email apps; the recipient is passed as
                // a one-element array as EXTRA_EMAIL expects.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        "support@company.example"});
                email.putExtra(Intent.EXTRA_SUBJECT,
                        resources.getString(R.string.bug_report));

                // The device model, SDK level, app version and user ID are joined with blank lines
                // and inserted into the bug_report_desc format string; for SDK level 19 that part
                // reads OS: 19. If building the body throws, the exception is dropped and the
                // email still opens, only without a body.
                try {
                    email.putExtra(
                            Intent.EXTRA_TEXT,
                            String.format(
                                    resources.getString(R.string.bug_report_desc),
                                    Build.MODEL
                                            + "\n\n" + "OS: " + Build.VERSION.SDK_INT
                                            + "\n\n" + "Version: "
                                            + Singleton.getVersion() + "\n\n" + "ID: "
                                            + Singleton.myUserID()));
                } catch (Exception e) {

                }
                startActivity(Intent.createChooser(email, ""));
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appPackageName = getPackageName();
                // The market scheme opens the store page for this package; NO_HISTORY keeps the
                // store activity off the back stack once the user leaves it, and
                // CLEAR_WHEN_TASK_RESET drops it when the task is reset.
                Intent ratingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                ratingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(ratingIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, so each selection is reported as handled even when it
        // is not the home item.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result is shown as a network problem whatever the request code, including a
        // Facebook login the user cancelled.
        if (resultCode != RESULT_OK) {
            showNetworkUnstableToast();
        }

        try {
            // Forwarding to the active Facebook session lets it finish the login started from the
            // share picker; any exception from this call is ignored, so the toast above is the
            // only effect left.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        } catch (Exception e) {

        }
    }

}

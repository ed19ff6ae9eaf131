/*
 * Gives every screen the common services, toasts, dialogs, picture and keyboard helpers, and
 * enforces the passcode lock when the app returns to the foreground. The lock uses two static
 * fields shared by all screens: onStart and onStop count started screens, the first start after
 * all were stopped sets needCheckPasscode, onResume opens PasscodeLockActivity when the lock is on
 * and the timeout has passed, and onStop records the leave time once the last screen stops.
 * Subclasses call super.onCreate before using the protected fields and handle request codes 100,
 * 200 and 300 in their own onActivityResult.
 */
package com.ixberel.machi;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * Base of every screen: shared fields, toasts, dialogs, picture intents and the passcode lock.
 */
public class HandyFragmentActivity extends FragmentActivity {

    /**
     * Receives the position of the item tapped in showPickerDialog.
     */
    public interface HandyOnClickListener {
        void didClickOnItem(int index);
    }

    /**
     * Called when OK is pressed in showOKDialog or showYesNoDialog.
     */
    public interface OkOnClickListener {
        void didClickOk();
    }

    /**
     * Static, so it counts started screens of every subclass together; 0 means no screen of the
     * app is started.
     */
    private static int startedActivityCount = 0;
    /**
     * Set on returning to the app and cleared once the check passes or is not needed; while it is
     * set, onStop does not update the leave time.
     */
    private static boolean needCheckPasscode = false;

    protected ActionBar actionBar;
    protected FragmentManager fragmentManager;
    protected Handler handler;
    protected LocalBroadcastManager broadcastManager;
    protected NotificationManager notificationManager;
    protected ContentResolver contentResolver;
    protected Resources resources;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate so the shared Singleton state is ready before the superclass
        // starts anything.
        Singleton.getInstance(this);
        super.onCreate(savedInstanceState);

        // Fetched once here; subclasses can use these fields only after calling super.onCreate.
        actionBar = getActionBar();
        fragmentManager = getSupportFragmentManager();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        contentResolver = getContentResolver();
        resources = getResources();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first screen to start after all were stopped means a return to the app.
        if (startedActivityCount++ == 0) {
            needCheckPasscode = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The lock screen itself is skipped, or it would open another lock over itself.
        if (needCheckPasscode && !(this instanceof PasscodeLockActivity)) {
            int leaveTime = Singleton.preferences.getInt("LAST_LEAVE_APP_TIME", 0);
            // Example with LOCK_TIMEOUT 5 and a leave time of 1000: a current timestamp of 1003
            // clears the flag, while 1006 opens the lock.
            int lockTimeout = Singleton.preferences.getInt("LOCK_TIMEOUT", 1);
            if (Singleton.preferences.getBoolean("IS_LOCKED", false)
                    && Singleton.getCurrentTimestamp() - leaveTime >= lockTimeout) {
                Intent intent = new Intent(this, PasscodeLockActivity.class);
                intent.putExtra("PASSCODE_MODE", 100);
                // Mode 100 and request code 900 pair with onActivityResult below; the flag stays
                // set until the lock returns RESULT_OK.
                startActivityForResult(intent, 900);
            } else {
                needCheckPasscode = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The lock passed: no second check on the resume that follows.
        if (requestCode == 900 && resultCode == RESULT_OK) {
            needCheckPasscode = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A lock not yet passed keeps the earlier leave time, so leaving and coming back cannot
        // skip it.
        if (--startedActivityCount == 0 && !needCheckPasscode) {
            // commit writes synchronously, so the time is stored before the call returns.
            Singleton.preferenceEditor.putInt("LAST_LEAVE_APP_TIME", Singleton.getCurrentTimestamp()).commit();
        }
    }

    public int dpToPixel(int dp) {
        return Singleton.dpToPixel(dp);
    }

    /*  Toasts  */

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text, int drawableResourceID) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        // The toast's own message TextView gets the icon on its left with 8 dp spacing; if that
        // view cannot be found or cast, the exception is ignored and the toast shows without the
        // icon.
        try {
            TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawableResourceID, 0, 0, 0);
            textView.setCompoundDrawablePadding(dpToPixel(8));
        } catch (Exception e) {
        }
        toast.show();
    }

    public void showCompleteToast() {
        showToast(getString(R.string.complete), R.drawable.icon_sys_completed);
    }

    public void showNetworkUnstableToast() {
        showToast(getString(R.string.network_not_stable), R.drawable.sad);
    }

    /*  Dialogs  */

    public void showProgressDialog() {
        // Created once per screen and not cancelable, so it closes only through
        // hideProgressDialog; a second show while it is up does nothing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden, so every reply path
        // may call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showOKDialog(String title, String message, final OkOnClickListener listener) {
        // Not cancelable, so the dialog closes only through OK; a null listener makes OK just
        // close it.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.didClickOk();
                        }
                    }
                }).show();
    }

    public void showYesNoDialog(String title, String message, final OkOnClickListener listener) {
        // Cancel, or Back, closes the dialog without calling the listener.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.didClickOk();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public void showPickerDialog(List<String> items, final HandyOnClickListener listener) {
        new AlertDialog.Builder(this)
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.didClickOnItem(which);
                    }
                }).show();
    }

    public void showReportSuccessDialog() {
        showOKDialog(getString(R.string.report_success_title), getString(R.string.report_success_message), null);
    }

    public void showPurchasePointDialog() {
        showYesNoDialog(getString(R.string.point_not_enough_title), getString(R.string.point_not_enough_message), new OkOnClickListener() {
            @Override
            public void didClickOk() {
                // Opens the point purchase screen on top; this screen stays open under it.
                startActivity(new Intent(HandyFragmentActivity.this, PurchasePointActivity.class));
            }
        });
    }

    public void showAccountExpiredDialog() {
        showOKDialog(getString(R.string.account_expired_title), getString(R.string.account_expired_message), new OkOnClickListener() {
            @Override
            public void didClickOk() {
                Intent intent = new Intent(HandyFragmentActivity.this, StartActivity.class);
                // CLEAR_TOP with NEW_TASK brings StartActivity forward and removes the screens
                // above it, and this screen is finished as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    public void showDownloadNewVersionDialog() {
        showYesNoDialog(getString(R.string.new_version_title), getString(R.string.new_version_message), new OkOnClickListener() {
            @Override
            public void didClickOk() {
                // Opens the store page for this app's package name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        });
    }

    /*  Pictures: 100 pick, 200 take, 300 crop  */

    public void startPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 100);
    }

    public void startTakePictureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full picture to the temp path, so the picture is at that path when
        // request 200 returns.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Singleton.getExternalTempImagePath())));
        startActivityForResult(intent, 200);
    }

    public void startCropImageIntent(String filePath) {
        Intent intent = new Intent(this, CropImageActivity.class);
        // The crop result comes back with request code 300.
        intent.putExtra("FILE_PATH", filePath);
        startActivityForResult(intent, 300);
    }

    /*  Keyboard  */

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only a focused view has the window token the keyboard is bound to; with no focus nothing
        // is done.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard, so a call while it is showing may hide it.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}

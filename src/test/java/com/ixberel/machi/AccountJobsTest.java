/*
 * Drives the account screens end to end under Robolectric against StubServer: launch routing,
 * log-in, profile set-up with picture upload, registration, session expiry, push token upload,
 * log-out, password change and recovery. The static helpers open activities through the full
 * lifecycle, read the next started intent, type into fields, and wait for toasts, dialogs or
 * finishing. failNetwork breaks HTTP by pointing the proxy port at 1 and returns the old value so
 * a test can restore it. Network answers arrive asynchronously, so every server-dependent check
 * waits on a Condition rather than asserting right away.
 */
package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StubServer;

public class AccountJobsTest extends AppTestCase {

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume, so its views and any
        // requests made at start-up already exist.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent next(Activity activity) {
        // Each call takes the next started intent from the queue, so a second call sees the next
        // one or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertStarts(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks a view and waits for the toast it leads to. */
    static void clickForToast(Activity activity, int id, final String text) {
        // Clearing earlier toasts first stops a stale toast from satisfying the wait.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void waitForFinish(final Activity activity) {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return activity.isFinishing();
            }
        });
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as dismissing the dialog or
        // starting an activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog waitForDialog() {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Points the app at a closed port; returns the stand-in's port. */
    static String failNetwork() {
        String port = System.getProperty("http.proxyPort");
        // Requests sent through the proxy then go to port 1 and fail. Tests put back the returned
        // value to restore the network.
        System.setProperty("http.proxyPort", "1");
        return port;
    }

    @Test
    public void launcherShowsLoginWhenLoggedOutAndHomeWhenLoggedIn() {
        // While logged out, the start screen stays open and its buttons start registration and
        // password recovery.
        StartActivity start = open(StartActivity.class, null);
        start.findViewById(R.id.registerButton).performClick();
        assertStarts(RegisterInfoActivity.class, next(start));
        start.findViewById(R.id.recoverPasswordButton).performClick();
        assertStarts(RecoverPasswordActivity.class, next(start));
        assertFalse(start.isFinishing());

        registerApp("ming@mail.example", "小明", "male");
        Singleton.preferenceEditor.putInt("LAST_TAB", 300).commit();
        // A launcher intent for a logged-in user makes StartActivity finish and forward to
        // HomeActivity, which opens on the diary title.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(start, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StartActivity again = open(StartActivity.class, launch);
        assertTrue(again.isFinishing());
        Intent home = next(again);
        assertStarts(HomeActivity.class, home);
        HomeActivity homeActivity = open(HomeActivity.class, home);
        assertEquals(homeActivity.getString(R.string.diary), homeActivity.getActionBar().getTitle().toString());

        Singleton.logoutAction(null, false);
        // After logoutAction, HomeActivity finishes as soon as it opens.
        assertTrue(open(HomeActivity.class, home).isFinishing());
    }

    @Test
    public void logInRefusesABadAddressAndAWrongPassword() {
        String userID = createUser("hua@mail.example", "小華", "female");
        StartActivity start = open(StartActivity.class, null);
        type(start, R.id.emailEditText, "hua-at-mail");
        type(start, R.id.passwordEditText, "secret1");
        // A malformed address is refused with the format toast. The next toast must then come from
        // the server's wrong-password answer, which leaves no user ID stored.
        clickForToast(start, R.id.loginButton, start.getString(R.string.email_format_error));

        type(start, R.id.emailEditText, "hua@mail.example");
        type(start, R.id.passwordEditText, "secret2");
        clickForToast(start, R.id.loginButton, "電子郵件或密碼錯誤");
        assertFalse(start.isFinishing());
        assertEquals("", Singleton.myUserID());

        type(start, R.id.passwordEditText, "secret1");
        start.findViewById(R.id.loginButton).performClick();
        waitForFinish(start);
        assertStarts(HomeActivity.class, next(start));
        assertEquals(userID, Singleton.myUserID());
        assertEquals("小華", Singleton.preferences.getString("nickname", ""));
        Result check = new Result();
        // sendCheckLogin confirms that the session stored by the log-in is accepted by the server.
        ConnectionService.sendCheckLogin(check);
        assertEquals("success", await(check).data.get("result"));
    }

    @Test
    public void profileStepNeedsAnUploadedPictureAndANickname() throws Exception {
        ActivityController<RegisterInfoActivity> controller = Robolectric.buildActivity(RegisterInfoActivity.class).setup();
        RegisterInfoActivity info = controller.get();
        type(info, R.id.nicknameEditText, "小美");
        // With only a nickname filled in, done shows the fill-all dialog and starts nothing.
        info.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals(info.getString(R.string.please_fill_all), shadowOf(waitForDialog()).getMessage().toString());
        assertTrue(next(info) == null);

        info.findViewById(R.id.ageButton).performClick();
        // In this test, choosing item 7 of the age dialog stores 25 and labels the button with it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        assertEquals(25, Singleton.preferences.getInt("age", 0));
        assertEquals("25 歲", ((Button) info.findViewById(R.id.ageButton)).getText().toString());
        info.findViewById(R.id.femaleButton).performClick();
        assertEquals("female", Singleton.preferences.getString("gender", ""));
        assertTrue(info.findViewById(R.id.femaleButton).isSelected());

        info.findViewById(R.id.pictureImageView).performClick();
        // The positive button of the first dialog leads to a source list, and item 0 of that list
        // starts an ACTION_PICK intent.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = next(info);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(Singleton.getExternalMediaFolderPath(), "picked.jpg");
        FileOutputStream photo = new FileOutputStream(file);
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        photo.close();
        // Delivers the written JPEG as the pick result, which makes the activity start
        // CropImageActivity. The cropper's own result is then passed back by hand.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = next(info);
        assertStarts(CropImageActivity.class, crop);
        CropImageActivity cropper = open(CropImageActivity.class, crop);
        cropper.findViewById(R.id.doneButton).performClick();
        shadowOf(info).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return !Singleton.getMyPicture().equals("");
            }
        });
        String picture = Singleton.getMyPicture();
        // Both the full picture and its THUMBNAIL_ copy must have been uploaded and be served with
        // content.
        assertTrue(servedBytes("http://uploads.example/" + picture) > 0);
        assertTrue(servedBytes("http://uploads.example/THUMBNAIL_" + picture) > 0);

        info.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertStarts(RegisterActivity.class, next(info));
        assertEquals("小美", Singleton.preferences.getString("nickname", ""));
    }

    static int servedBytes(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Returns the declared content length for a 200 response and -1 for anything else. An
        // unknown length is also -1, so the assertions need a declared length.
        int length = connection.getResponseCode() == 200 ? connection.getContentLength() : -1;
        connection.disconnect();
        return length;
    }

    @Test
    public void registerSendsTheProfileAndRefusesATakenAddress() {
        createUser("hua@mail.example", "小華", "female");
        Singleton.preferenceEditor.putString("nickname", "小美").putString("picture", "p1.jpg")
                .putInt("age", 25).putString("gender", "female").commit();
        // Built before registering so that, after registration succeeds, resuming it shows it
        // finishing.
        ActivityController<RegisterInfoActivity> info = Robolectric.buildActivity(RegisterInfoActivity.class).setup();
        RegisterActivity register = open(RegisterActivity.class, null);
        type(register, R.id.emailEditText, "mei@mail.example");
        type(register, R.id.passwordEditText, "12345");
        // A five-character password is refused before the server is asked. The upper-case form of
        // a registered address is then expected to be refused as already taken.
        clickForToast(register, R.id.registerButton, register.getString(R.string.password_too_short));
        type(register, R.id.emailEditText, "HUA@mail.example");
        type(register, R.id.passwordEditText, "secret1");
        clickForToast(register, R.id.registerButton, "此電子郵件已被註冊");
        assertFalse(Singleton.loginCompleted());

        type(register, R.id.emailEditText, "mei@mail.example");
        register.findViewById(R.id.registerButton).performClick();
        waitForFinish(register);
        assertStarts(HomeActivity.class, next(register));
        String me = Singleton.myUserID();
        // The profile values stored in preferences must all reach the new server account.
        assertEquals("小美", StubServer.getUserValue(me, "nickname"));
        assertEquals("p1.jpg", StubServer.getUserValue(me, "picture"));
        assertEquals(25, StubServer.getUserValue(me, "age"));
        assertEquals("female", StubServer.getUserValue(me, "gender"));
        assertTrue(info.pause().resume().get().isFinishing());
    }

    @Test
    public void sessionCheckLogsOutWhenTheAccountLoggedInElsewhere() {
        registerApp("ming@mail.example", "小明", "male");
        // Logging the same account in from another device ID should make the session check that
        // runs when Home opens fail.
        apiAs("", "loginWithEmailAction", "email", "ming@mail.example", "password", "secret1", "deviceID", "other-device");
        HomeActivity home = open(HomeActivity.class, null);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return !Singleton.loginCompleted();
            }
        });
        AlertDialog expired = null;
        // All shown dialogs are searched for the expired message rather than only the latest one,
        // so another dialog opened by Home cannot hide it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && home.getString(R.string.account_expired_message)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                expired = (AlertDialog) dialog;
            }
        }
        press(expired, AlertDialog.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        Intent start = next(home);
        assertStarts(StartActivity.class, start);
        // The start screen opened after expiry stays open because the user is now logged out.
        assertFalse(open(StartActivity.class, start).isFinishing());
    }

    @Test
    public void homeRegistersForPushAndUploadsTheTokenOnANextResume() {
        String me = registerApp("ming@mail.example", "小明", "male");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Home stores a push token first, and the upload happens on a later resume, which sets
        // TOKEN_UPLOADED.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.preferences.getString("GCM_TOKEN", "").length() > 0;
            }
        });
        home.pause().resume();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.preferences.getBoolean("TOKEN_UPLOADED", false);
            }
        });
        assertEquals(Singleton.preferences.getString("GCM_TOKEN", ""), StubServer.getUserValue(me, "token"));
    }

    @Test
    public void aFailedTokenUploadIsSentAgainOnTheNextResume() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String port = failNetwork();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // Waiting for the request threads to end, not just for the token, makes sure the
                // failed attempt has finished before the next resume.
                return Singleton.preferences.getString("GCM_TOKEN", "").length() > 0 && requestsDone();
            }
        });
        // This resume's upload fails because the network is broken, so TOKEN_UPLOADED is never set
        // and a later resume tries again.
        home.pause().resume();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return requestsDone();
            }
        });
        // Once the port is restored, the next resume has to send the token again and the server
        // must end up holding it.
        System.setProperty("http.proxyPort", port);
        home.pause().resume();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.preferences.getString("GCM_TOKEN", "").equals(StubServer.getUserValue(me, "token"));
            }
        });
    }

    /** True once no request thread of ConnectionService is running; its answer then waits on the main looper. */
    static boolean requestsDone() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // The prefix match also covers ConnectionService's nested and anonymous classes,
                // whose names start with the outer class name.
                if (frame.getClassName().startsWith(ConnectionService.class.getName())) return false;
            }
        }
        return true;
    }

    @Test
    public void logOutAsksClearsTheTokenAndReturnsToStart() {
        String me = registerApp("ming@mail.example", "小明", "male");
        apiAs(me, "updateUserInfoAction", "token", "token-1");
        SettingsActivity settings = open(SettingsActivity.class, null);
        settings.findViewById(R.id.logoutButton).performClick();
        // The negative button cancels, so nothing is sent and the user stays logged in.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        String port = failNetwork();
        settings.findViewById(R.id.logoutButton).performClick();
        // Clearing toasts before the positive press makes waitForToast return the toast caused by
        // the failed log-out.
        ShadowToast.reset();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.network_not_stable), waitForToast());
        assertEquals(me, Singleton.myUserID());
        // A failed log-out leaves both the local user ID and the server token unchanged.
        assertEquals("token-1", StubServer.getUserValue(me, "token"));

        System.setProperty("http.proxyPort", port);
        settings.findViewById(R.id.logoutButton).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitForFinish(settings);
        Intent start = next(settings);
        assertStarts(StartActivity.class, start);
        // The start screen is launched with CLEAR_TOP, and the server token is emptied as part of
        // the log-out.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("", StubServer.getUserValue(me, "token"));
        assertEquals("", Singleton.myUserID());
    }

    @Test
    public void changePasswordChecksLengthAndTheOldPassword() {
        registerApp("ming@mail.example", "小明", "male");
        SettingsActivity settings = open(SettingsActivity.class, null);
        settings.findViewById(R.id.changePasswordButton).performClick();
        ChangePasswordActivity change = open(ChangePasswordActivity.class, next(settings));
        type(change, R.id.oldPasswordField, "secret1");
        type(change, R.id.newPasswordField, "12345");
        // A five-character new password is refused before the old one is checked, and a wrong old
        // password gets its own toast.
        clickForToast(change, R.id.changeActionButton, change.getString(R.string.password_too_short));
        type(change, R.id.oldPasswordField, "secret9");
        type(change, R.id.newPasswordField, "newpass1");
        clickForToast(change, R.id.changeActionButton, change.getString(R.string.old_password_wrong));
        assertFalse(change.isFinishing());

        type(change, R.id.oldPasswordField, "secret1");
        clickForToast(change, R.id.changeActionButton, change.getString(R.string.password_change_success));
        assertTrue(change.isFinishing());
        // After the change, the old password must fail and the new one must succeed when logging
        // in directly.
        assertTrue(apiAs("", "loginWithEmailAction", "email", "ming@mail.example", "password", "secret1").contains("\"fail\""));
        assertTrue(apiAs("", "loginWithEmailAction", "email", "ming@mail.example", "password", "newpass1").contains("\"success\""));
    }

    @Test
    public void recoverPasswordChecksTheAddress() {
        registerApp("ming@mail.example", "小明", "male");
        ChangePasswordActivity change = open(ChangePasswordActivity.class, null);
        change.findViewById(R.id.recoverPasswordButton).performClick();
        RecoverPasswordActivity recover = open(RecoverPasswordActivity.class, next(change));
        type(recover, R.id.emailEditText, "ming@mail");
        // A malformed address and an unregistered one each get their own toast.
        clickForToast(recover, R.id.doneButton, recover.getString(R.string.email_format_error));
        type(recover, R.id.emailEditText, "nobody@mail.example");
        clickForToast(recover, R.id.doneButton, recover.getString(R.string.email_not_registered));

        // Clearing earlier dialogs makes waitForDialog return the confirmation for this request.
        ShadowAlertDialog.reset();
        type(recover, R.id.emailEditText, "ming@mail.example");
        recover.findViewById(R.id.doneButton).performClick();
        AlertDialog sent = waitForDialog();
        assertEquals(recover.getString(R.string.recover_password_email_sent), shadowOf(sent).getMessage().toString());
        // The activity stays open until the confirmation dialog is acknowledged.
        assertFalse(recover.isFinishing());
        press(sent, AlertDialog.BUTTON_POSITIVE);
        assertTrue(recover.isFinishing());
    }
}

/*
 * Drives the settings screens under Robolectric and checks what each one writes to preferences,
 * starts as an intent or sends to the test server. Each test opens a screen with the shared open
 * helper, triggers views by click or raw touch, and reads each started intent back through next,
 * so every action has to be followed by its own next call, in order. Preferences in Singleton and
 * server data reached through apiAs and StubServer are shared state. The passcode tests seed
 * IS_LOCKED, PASSCODE, LOCK_TIMEOUT and LAST_LEAVE_APP_TIME before a screen opens, because those
 * keys decide whether it locks.
 */
package com.ixberel.machi;

import static com.ixberel.machi.AccountJobsTest.assertStarts;
import static com.ixberel.machi.AccountJobsTest.clickForToast;
import static com.ixberel.machi.AccountJobsTest.failNetwork;
import static com.ixberel.machi.AccountJobsTest.next;
import static com.ixberel.machi.AccountJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StubServer;

public class SettingsJobsTest extends AppTestCase {

    /**
     * Sets the whole passcode in one step, then advances the main looper by 100 ms so that work
     * the lock screen posts after the text change has run before the caller reads its status or
     * finishing state.
     */
    static void typePasscode(PasscodeLockActivity lock, String passcode) {
        ((EditText) lock.findViewById(R.id.passcodeEditText)).setText(passcode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String status(PasscodeLockActivity lock) {
        return ((TextView) lock.findViewById(R.id.statusTextView)).getText().toString();
    }

    /**
     * Clicks the view with the given id and returns the intent the screen started in response, so
     * the target can be checked without opening it.
     */
    static Intent clickSettings(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        return next(settings);
    }

    @Test
    public void setPasscodeNeedsTwoMatchingEntries() {
        SettingsActivity settings = open(SettingsActivity.class, null);
        Intent intent = clickSettings(settings, R.id.passcodeButton);
        // With no passcode set, the settings screen starts the lock screen with mode 200;
        // returning to a locked app uses 100 instead.
        assertEquals(200, intent.getIntExtra("PASSCODE_MODE", 0));
        PasscodeLockActivity lock = open(PasscodeLockActivity.class, intent);
        typePasscode(lock, "1234");
        assertEquals(lock.getString(R.string.re_enter_passcode), status(lock));
        // A second entry that differs from the first leaves the lock off, and the next entry
        // counts as a new first entry, as the two 2468 entries below show.
        typePasscode(lock, "5678");
        assertEquals(lock.getString(R.string.passcode_not_same), status(lock));
        assertFalse(Singleton.preferences.getBoolean("IS_LOCKED", false));

        typePasscode(lock, "2468");
        typePasscode(lock, "2468");
        assertTrue(lock.isFinishing());
        assertTrue(Singleton.preferences.getBoolean("IS_LOCKED", false));
        assertEquals("2468", Singleton.preferences.getString("PASSCODE", ""));
        // Setting a passcode stores a LOCK_TIMEOUT of 1, the same value the instant-lock switch
        // writes when turned on.
        assertEquals(1, Singleton.preferences.getInt("LOCK_TIMEOUT", 0));
        // Once a passcode is set, the same button opens the options screen instead of the lock
        // screen.
        assertStarts(PasscodeSettingsActivity.class, clickSettings(settings, R.id.passcodeButton));
    }

    @Test
    public void passcodeOptionsSwitchInstantLockChangeAndDisable() {
        // A timeout of 300 makes instant lock show as off, and a leave time of now keeps the
        // settings screen opened next from locking.
        Singleton.preferenceEditor.putBoolean("IS_LOCKED", true).putString("PASSCODE", "1234")
                .putInt("LOCK_TIMEOUT", 300).putInt("LAST_LEAVE_APP_TIME", Singleton.getCurrentTimestamp()).commit();
        PasscodeSettingsActivity options = open(PasscodeSettingsActivity.class,
                clickSettings(open(SettingsActivity.class, null), R.id.passcodeButton));
        TextView instant = (TextView) options.findViewById(R.id.instantLockTextView);
        assertEquals(options.getString(R.string.off), instant.getText().toString());
        options.findViewById(R.id.instantLockButton).performClick();
        assertEquals(options.getString(R.string.on), instant.getText().toString());
        assertEquals(1, Singleton.preferences.getInt("LOCK_TIMEOUT", 0));
        // Turning instant lock off brings back the earlier 300 rather than a fixed default, so the
        // previous timeout is kept across the two clicks.
        options.findViewById(R.id.instantLockButton).performClick();
        assertEquals(300, Singleton.preferences.getInt("LOCK_TIMEOUT", 0));

        options.findViewById(R.id.changePasscodeButton).performClick();
        Intent change = next(options);
        assertStarts(PasscodeLockActivity.class, change);
        assertEquals(200, change.getIntExtra("PASSCODE_MODE", 0));
        // The read uses true as its default, so the check passes only if IS_LOCKED is stored as
        // false, not if the key is removed.
        options.findViewById(R.id.disablePasscodeButton).performClick();
        assertTrue(options.isFinishing());
        assertFalse(Singleton.preferences.getBoolean("IS_LOCKED", true));
    }

    @Test
    public void returningToTheAppAsksForThePasscode() throws Exception {
        // Screens that other tests left started would count as an app still in view.
        Field started = HandyFragmentActivity.class.getDeclaredField("startedActivityCount");
        started.setAccessible(true);
        // The instance argument is null because the field is static.
        started.setInt(null, 0);
        // The app was left 60 seconds ago with a timeout of 1, so 60 > 1 and the lock has expired:
        // setting up the settings screen must start the lock screen in mode 100.
        Singleton.preferenceEditor.putBoolean("IS_LOCKED", true).putString("PASSCODE", "1234")
                .putInt("LOCK_TIMEOUT", 1).putInt("LAST_LEAVE_APP_TIME", Singleton.getCurrentTimestamp() - 60).commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Intent intent = next(controller.get());
        assertStarts(PasscodeLockActivity.class, intent);
        assertEquals(100, intent.getIntExtra("PASSCODE_MODE", 0));
        ActivityController<PasscodeLockActivity> lockController = Robolectric.buildActivity(PasscodeLockActivity.class, intent).setup();
        PasscodeLockActivity lock = lockController.get();
        typePasscode(lock, "4321");
        assertEquals(lock.getString(R.string.passcode_not_same), status(lock));
        assertFalse(lock.isFinishing());
        typePasscode(lock, "1234");
        assertTrue(lock.isFinishing());
        // Activities built by separate controllers do not pass results to each other, so the lock
        // screen's result code is delivered to the settings screen explicitly before it resumes.
        shadowOf(controller.get()).receiveResult(intent, shadowOf(lock).getResultCode(), null);
        controller.pause().resume();
        lockController.pause().stop();
        // After a correct passcode, resuming starts nothing further.
        assertNull(next(controller.get()));

        // Away for 60 seconds: a 300 second timeout has not run out, so there is no lock; a 1
        // second timeout has, so the lock screen starts again.
        leaveAndReturn(controller, 300);
        assertNull(next(controller.get()));
        leaveAndReturn(controller, 1);
        assertStarts(PasscodeLockActivity.class, next(controller.get()));
    }

    /** Leaves the app for a minute with the given timeout, then comes back. */
    static void leaveAndReturn(ActivityController<SettingsActivity> controller, int lockTimeout) {
        // The preferences are written after stop, so the restart reads the values set here rather
        // than any that stopping writes.
        controller.pause().stop();
        Singleton.preferenceEditor.putInt("LOCK_TIMEOUT", lockTimeout)
                .putInt("LAST_LEAVE_APP_TIME", Singleton.getCurrentTimestamp() - 60).commit();
        controller.restart().resume();
    }

    @Test
    public void shareOffersSmsMailFacebookLineAndWhatsapp() {
        SettingsActivity settings = open(SettingsActivity.class, null);
        String prompt = settings.getString(R.string.share_prompt);
        // One slot for each of the five share options, filled in item order 0 to 4; each pass
        // clicks the share button again to get a fresh dialog.
        Intent[] shared = new Intent[5];
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.shareButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            shared[i] = next(settings);
        }
        // The label check uses the last dialog shown, whose items come in the same order as in
        // every earlier one.
        assertEquals(settings.getString(R.string.sms), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        assertEquals("vnd.android-dir/mms-sms", shared[0].getType());
        assertEquals(prompt, shared[0].getStringExtra("sms_body"));
        // The mail option, and the two app options below, put the real intent under EXTRA_INTENT,
        // so it is unwrapped before it is checked.
        Intent mail = shared[1].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@company.example", mail.getData().getSchemeSpecificPart());
        assertEquals(prompt, mail.getStringExtra(Intent.EXTRA_TEXT));
        // The third option is expected to start no intent that next can see.
        assertNull(shared[2]);
        // The last two options target fixed app packages, in this order.
        String[] packages = {"jp.naver.line.android", "com.whatsapp"};
        for (int i = 0; i < 2; i++) {
            Intent send = shared[3 + i].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(packages[i], send.getPackage());
            assertEquals(prompt, send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void bugReportMailsTheDeviceDetails() {
        // The id returned here is expected to close the mail body.
        String me = registerApp("ming@mail.example", "小明", "male");
        SettingsActivity settings = open(SettingsActivity.class, null);
        Intent mail = clickSettings(settings, R.id.bugReportButton).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(settings.getString(R.string.bug_report), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry the device model and SDK level and must end with this user's id.
        assertTrue(text.contains(Build.MODEL) && text.contains("OS: " + Build.VERSION.SDK_INT) && text.endsWith("ID: " + me));
    }

    @Test
    public void rateOpensTheStorePage() {
        Intent rate = clickSettings(open(SettingsActivity.class, null), R.id.rateButton);
        assertEquals("market://details?id=com.ixberel.machi", rate.getDataString());
        // NO_HISTORY keeps the store page out of the back stack.
        assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }

    @Test
    public void vipIntroLeadsToThePurchaseScreen() {
        VipIntroActivity intro = open(VipIntroActivity.class, null);
        assertEquals(intro.getString(R.string.vip_intro), intro.getActionBar().getTitle().toString());
        intro.findViewById(R.id.becomeVipButton).performClick();
        assertStarts(PurchaseVipActivity.class, next(intro));
        intro.findViewById(R.id.becomeVipBigButton).performClick();
        assertStarts(PurchaseVipActivity.class, next(intro));
        // Home in the action bar arrives as a menu item and must finish the screen.
        intro.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(intro.isFinishing());
    }

    /**
     * Sends a down event and then an up event at the origin, with time and meta state 0, for the
     * browser buttons, which these tests drive through touch events rather than performClick.
     */
    static void touch(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void browserLoadsThePageGoesBackAndOpensItOutside() {
        WebViewActivity browser = open(WebViewActivity.class,
                new Intent().putExtra("GAY_NEWS_URL", "http://files.example/news.html"));
        WebView webView = (WebView) browser.findViewById(R.id.webView);
        assertEquals("http://files.example/news.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(browser.getActionBar().isShowing());
        // The shadow WebView keeps no history of its own, so each page is pushed by hand and the
        // client callbacks are called directly to act out a move to a second page.
        shadowOf(webView).pushEntryToHistory("http://files.example/news.html");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://files.example/next.html");
        shadowOf(webView).pushEntryToHistory("http://files.example/next.html");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://files.example/next.html");
        // After onPageFinished, back is enabled because an earlier entry exists, and forward is
        // not because the new page is the last entry.
        assertTrue(browser.findViewById(R.id.prevButton).isEnabled());
        assertFalse(browser.findViewById(R.id.nextButton).isEnabled());
        touch(browser.findViewById(R.id.prevButton));
        assertEquals("http://files.example/news.html", webView.getUrl());

        touch(browser.findViewById(R.id.openBrowserButton));
        Intent outside = next(browser);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // The outside browser gets the page now shown, which is the first page again after going
        // back.
        assertEquals("http://files.example/news.html", outside.getDataString());
        touch(browser.findViewById(R.id.closeButton));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void openInBrowserWithNoAppForThePageShowsAnError() {
        WebViewActivity browser = open(WebViewActivity.class,
                new Intent().putExtra("GAY_NEWS_URL", "http://files.example/news.html"));
        // With activity checking on, starting an intent that no activity matches throws; the
        // screen must answer with an error toast and stay open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        touch(browser.findViewById(R.id.openBrowserButton));
        assertEquals(browser.getString(R.string.error_occur_prompt), waitForToast());
        assertFalse(browser.isFinishing());
    }

    /**
     * Waits until the adapter holds exactly count rows and then returns count itself, so it works
     * as a wait rather than a measurement. The list is the inner ListView of the pull-to-refresh
     * wrapper.
     */
    static int blockedRowCount(final BlockedUsersActivity blocked, final int count) {
        final ListView list = ((PullToRefreshListView) blocked.findViewById(R.id.listView)).getRefreshableView();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter().getCount() == count;
            }
        });
        return count;
    }

    @Test
    public void blockedListPagesAndUnblocksAUser() throws Exception {
        String me = registerApp("ming@mail.example", "小明", "male");
        BlockedUsersActivity empty = open(BlockedUsersActivity.class, null);
        blockedRowCount(empty, 0);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noDataView).getVisibility());

        String last = null;
        // 26 blocks is one more than the first page of 25, so loading a second page can be
        // checked.
        for (int i = 1; i <= 26; i++) {
            last = createUser("u" + i + "@mail.example", "用戶" + i, "female");
            apiAs(me, "blockUserAction", "blockedUserID", last);
        }
        BlockedUsersActivity blocked = open(BlockedUsersActivity.class, null);
        blockedRowCount(blocked, 25);
        ListView list = ((PullToRefreshListView) blocked.findViewById(R.id.listView)).getRefreshableView();
        View row = list.getAdapter().getView(0, null, list);
        // Newest block first, so row 0 is the last user created.
        assertEquals("用戶26", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        // Building the view for row 24, the last of the first page, triggers the next page, which
        // raises the count to 26.
        list.getAdapter().getView(24, null, list);
        blockedRowCount(blocked, 26);
        assertEquals(View.GONE, blocked.findViewById(R.id.noDataView).getVisibility());

        // The row built for index 0 belongs to the last user blocked, so that user is the one
        // unblocked.
        row.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(blocked.getString(R.string.unblock), shadowOf(picker).getItems()[0]);
        shadowOf(picker).clickOnItem(0);
        blockedRowCount(blocked, 25);
        // A count of 100 is more than the 25 blocks left, so one call returns them all.
        JSONArray onServer = new JSONArray(apiAs(me, "getBlockedUser", "beforeTime", "2000000000", "count", "100"));
        assertEquals(25, onServer.length());
        assertFalse(apiAs(me, "getBlockedUser", "beforeTime", "2000000000", "count", "100").contains("\"" + last + "\""));
    }

    /**
     * Index 2 of the compound drawables is the right-hand one; the resource it was made from tells
     * which switch icon the row shows.
     */
    static int switchIcon(Activity activity, int id) {
        return shadowOf(((TextView) activity.findViewById(id)).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    @Test
    public void notificationSwitchesReachTheServerAndFollowItAtLogin() {
        final String me = registerApp("ming@mail.example", "小明", "male");
        NotificationSettingsActivity settings = open(NotificationSettingsActivity.class, null);
        settings.findViewById(R.id.messageNotificationButton).performClick();
        // The switch reaches preferences asynchronously, so the test waits for pushMessage to
        // become 0; the default of 1 keeps a missing key from passing.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.preferences.getInt("pushMessage", 1) == 0;
            }
        });
        assertEquals(0, StubServer.getUserValue(me, "pushMessage"));
        assertEquals(R.drawable.switch_off, switchIcon(settings, R.id.messageNotificationButton));
        settings.findViewById(R.id.inAppVibrationButton).performClick();
        // In-app vibration is stored locally and can be checked at once.
        assertEquals(0, Singleton.preferences.getInt("IN_APP_VIBRATION_ON", 1));

        // While the network fails, the click must show the unstable-network toast and leave the
        // server value and the icon on.
        String port = failNetwork();
        clickForToast(settings, R.id.interestNotificationButton, settings.getString(R.string.network_not_stable));
        // Putting the saved port back restores the network before the apiAs calls below.
        System.setProperty("http.proxyPort", port);
        assertEquals(1, StubServer.getUserValue(me, "pushInterest"));
        assertEquals(R.drawable.switch_on, switchIcon(settings, R.id.interestNotificationButton));

        // Push is turned off on the server and then copied into the app through the self-info
        // fetch, so a newly opened screen shows the main switch off and hides the message row.
        apiAs(me, "updateUserInfoAction", "pushNotification", "0");
        Result self = new Result();
        ConnectionService.getSelfInfo(self);
        await(self);
        NotificationSettingsActivity again = open(NotificationSettingsActivity.class, null);
        assertEquals(R.drawable.switch_off, switchIcon(again, R.id.notificationButton));
        assertEquals(View.GONE, again.findViewById(R.id.messageNotificationButton).getVisibility());
        again.findViewById(R.id.notificationButton).performClick();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return StubServer.getUserValue(me, "pushNotification").equals(1);
            }
        });
        // Turning the main switch back on changes only pushNotification; pushMessage keeps the 0
        // set earlier.
        assertEquals(0, StubServer.getUserValue(me, "pushMessage"));
    }
}

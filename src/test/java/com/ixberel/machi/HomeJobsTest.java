/*
 * Drives HomeActivity under Robolectric against server data seeded through the AppTestCase helpers
 * (registerApp, createUser, apiAs) to check tab switching, unread badges, throttled background
 * fetches, location, the offer-wall prompt, the daily alarm, push handling and temp-file cleanup.
 * Each test starts logged in as the same user from @Before, seeds data as other users, then starts
 * Home with startHome and waits on visible effects with waitUntil. Timing gates in the app are
 * steered by writing back-dated timestamps into the shared Singleton preferences with ago. Where
 * the app posts delayed work, the main looper is advanced by hand.
 */
package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import net.adways.appdriver.sdk.asia.PromotionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Jobs 10-19 of notes/ui.md: the home shell, its badges and the background jobs. */
public class HomeJobsTest extends AppTestCase {

    /**
     * Base of the app's private data directory under Robolectric; the cleanup test creates files
     * here and checks which ones Home deletes on start.
     */
    private static final String DATA = "/data/data/com.ixberel.machi/";

    /**
     * User ID returned by registerApp; every test acts as this user unless it passes another ID to
     * apiAs.
     */
    private String me;
    /**
     * Replaced on every startHome, so after a destroy and restart the controller and home always
     * refer to the newest activity.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /**
     * Runs before each test, so every test begins logged in as a freshly registered male user.
     */
    @Before
    public void logIn() {
        me = registerApp("me@mail.example", "阿明", "male");
    }

    private void startHome() {
        // setup() takes Home through create, start and resume, so its start-up jobs (tab restore,
        // fetches, location request, alarm) are already triggered when this returns.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    /** Lets requests that are not awaited finish, also before the next test starts. */
    @After
    public void settle() {
        // One second of wall clock, polled through waitUntil; tests also call it mid-test to let a
        // fetch finish before asserting that nothing changed.
        final long end = System.currentTimeMillis() + 1000;
        waitUntil(new Condition() {
            public boolean met() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    private TextView badge(int id) {
        // Looked up on every call, so a restarted Home's views are used.
        return (TextView) home.findViewById(id);
    }

    private void waitForBadge(final int id, final String text) {
        waitUntil(new Condition() {
            public boolean met() {
                // Both checks are needed: a hidden badge can still hold old text, and a visible
                // one may not yet show the new count.
                return badge(id).getVisibility() == View.VISIBLE && badge(id).getText().toString().equals(text);
            }
        });
    }

    private void message(String from, String to, String id) {
        // Each call adds one text message from the first user to the second; the tests count
        // messages, not their content.
        apiAs(from, "sendMessageAction", "messageID", id, "receiverUserID", to, "type", "text", "content", "哈囉");
    }

    private void ago(String key, int seconds) {
        // Stores now minus the given seconds, so the app sees the event as that old; e.g. 181 puts
        // the last message fetch just past three minutes (180 s), and 21601 puts the last offer
        // wall one second past six hours (21600 s).
        Singleton.preferenceEditor.putInt(key, Singleton.getCurrentTimestamp() - seconds).commit();
    }

    private NotificationManager notifications() {
        // The same service the app posts to, so its shadow exposes the app's notifications by ID.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void tabsShowTheirScreenTitleAndMenuAndTheLastOneIsReopened() {
        startHome();
        Menu menu = shadowOf(home).getOptionsMenu();
        // On the default nearby tab, menu items 1 and 2 are both shown; the chat tab hides both
        // and retitles item 0.
        assertTrue(menu.getItem(1).isVisible() && menu.getItem(2).isVisible());
        assertFalse(home.fragmentManager.findFragmentById(R.id.nearbyFragment).isHidden());
        // Tabs are switched by clicking their container views, followed by idle so the fragment
        // transaction and title change run.
        home.findViewById(R.id.chatTabContainer).performClick();
        idle();
        assertEquals(home.getString(R.string.chat), home.getActionBar().getTitle());
        assertEquals(home.getString(R.string.more), menu.getItem(0).getTitle());
        assertFalse(menu.getItem(1).isVisible() || menu.getItem(2).isVisible());
        assertTrue(home.fragmentManager.findFragmentById(R.id.nearbyFragment).isHidden());
        assertFalse(home.fragmentManager.findFragmentById(R.id.chatFragment).isHidden());
        home.findViewById(R.id.postTabContainer).performClick();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.postFragmentViewPager).getVisibility());
        // Choosing the post tab stores 300 under LAST_TAB, which Home reads on its next start.
        assertEquals(300, Singleton.preferences.getInt("LAST_TAB", 0));

        // A full teardown and a new activity show that the tab comes from preferences, not from
        // saved instance state.
        controller.pause().stop().destroy();
        startHome();
        // diary is the action bar title expected on the post tab.
        assertEquals(home.getString(R.string.diary), home.getActionBar().getTitle());
        assertEquals(View.VISIBLE, home.findViewById(R.id.postFragmentViewPager).getVisibility());
        assertTrue(home.fragmentManager.findFragmentById(R.id.nearbyFragment).isHidden());
    }

    @Test
    public void badgesCountUnreadMessagesAndTheProfileNewsAndHideAtZero() {
        startHome();
        // With no server data, all three badges start GONE rather than showing 0.
        assertEquals(View.GONE, badge(R.id.chatBadgeTextView).getVisibility());
        assertEquals(View.GONE, badge(R.id.selfInfoBadgeTextView).getVisibility());
        assertEquals(View.GONE, badge(R.id.postBadgeTextView).getVisibility());
        // Home is torn down before seeding, so its start-up fetches do not race the data below.
        controller.pause().stop().destroy();

        String hua = createUser("hua@mail.example", "小華", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        // Of these four messages m3 is sent by this user, so only m1, m2 and m4 are unread and the
        // chat badge should read 3.
        message(hua, me, "m1");
        message(mei, me, "m2");
        message(me, mei, "m3");
        message(hua, me, "m4");
        // Two interests and one visit; interestBadge should reach 2 and the self badge 3 once both
        // are counted.
        apiAs(hua, "addInterestAction", "targetUserID", me);
        apiAs(mei, "addInterestAction", "targetUserID", me);
        apiAs(mei, "visitAction", "visitedUserID", me);
        // A profile fetch 10 s old and a message fetch 181 s old; with a stored fetch time, the
        // message fetch is expected on this start without the 15 s wait that the next test
        // advances through.
        ago("LAST_FETCH_SELF_INFO_TIME", 10);
        ago("LAST_FETCH_MESSAGE_TIME", 181);
        startHome();
        waitForBadge(R.id.chatBadgeTextView, "3");
        waitUntil(new Condition() {
            public boolean met() {
                return Singleton.preferences.getInt("interestBadge", 0) == 2;
            }
        });
        // The resume redraws the self badge from the counts stored by the fetches above.
        controller.pause().resume();
        assertEquals("3", badge(R.id.selfInfoBadgeTextView).getText().toString());
        // Messages, interests and visits leave the post badge hidden.
        assertEquals(View.GONE, badge(R.id.postBadgeTextView).getVisibility());
    }

    @Test
    public void resumeFetchesNewMessagesAfterAFirstLaunchDelayThenAtMostEveryThreeMinutes() {
        String hua = createUser("hua@mail.example", "小華", "female");
        message(hua, me, "m1");
        message(hua, me, "m2");
        startHome();
        // Nothing is stored under LAST_FETCH_MESSAGE_TIME, so the first fetch is delayed; settling
        // one wall-clock second shows the badge still GONE before that delay ends.
        settle();
        assertEquals(View.GONE, badge(R.id.chatBadgeTextView).getVisibility());
        // Advancing the main looper 15 s runs the delayed fetch posted on start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitForBadge(R.id.chatBadgeTextView, "2");

        message(hua, me, "m3");
        // This resume is well within three minutes of the last fetch, so m3 is not fetched and the
        // badge stays at 2.
        controller.pause().resume();
        settle();
        assertEquals("2", badge(R.id.chatBadgeTextView).getText().toString());
        // Back-dating the last fetch to 181 s lets the next resume fetch again and count m3.
        ago("LAST_FETCH_MESSAGE_TIME", 181);
        controller.pause().resume();
        waitForBadge(R.id.chatBadgeTextView, "3");
    }

    @Test
    public void resumeRefreshesOwnProfileOnTheSelfTabAndFetchesWhomIFollow() {
        String hua = createUser("hua@mail.example", "小華", "female");
        apiAs(me, "addInterestAction", "targetUserID", hua);
        // The nickname changes on the server only, so the new value can reach the view only
        // through Home's profile refresh.
        apiAs(me, "updateUserInfoAction", "nickname", "大明");
        // Stored as LAST_TAB so Home opens on the self tab, whose nicknameTextView shows the
        // refreshed name.
        Singleton.preferenceEditor.putInt("LAST_TAB", 500).commit();
        startHome();
        waitUntil(new Condition() {
            public boolean met() {
                return ((TextView) home.findViewById(R.id.nicknameTextView)).getText().toString().equals("大明");
            }
        });
        // The refreshed profile is written to preferences as well as to the view.
        assertEquals("大明", Singleton.preferences.getString("nickname", ""));
        // The followed-users fetch is delayed, so hua is not yet in the set right after the
        // profile refresh.
        assertFalse(Singleton.myInterestedInUserIDSet.contains(hua));
        // Advancing the looper 5 s runs that delayed fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(new Condition() {
            public boolean met() {
                return Singleton.myInterestedInUserIDSet.contains(hua);
            }
        });
        // The set is also kept in preferences as a string, which must now include hua's ID.
        assertTrue(Singleton.preferences.getString("MY_INTERESTED_IN_USER_ID_SET", "").contains(hua));
    }

    @Test
    public void firstNetworkFixIsStoredAndSentThenUpdatesStop() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        startHome();
        // With no provider enabled, Home registers no location listener.
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
        controller.pause().stop().destroy();

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        startHome();
        // Once the network provider is enabled, Home registers exactly one listener for it.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        settle(); // Home's own profile refresh, which also stores a position, is in first
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(24.15);
        fix.setLongitude(120.67);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the registered listener; idle lets the app's handling
        // finish.
        shadowOf(locations).simulateLocation(fix);
        idle();
        // The position is stored as floats, so a delta of 0 compares the float form of each
        // coordinate exactly.
        assertEquals(24.15f, Singleton.myLatitude(), 0);
        assertEquals(120.67f, Singleton.myLongitude(), 0);
        // After the first fix Home removes its listener, so no further updates arrive.
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
        waitUntil(new Condition() {
            public boolean met() {
                // The coordinates reach the server in the user's profile; the wait covers the
                // asynchronous upload.
                return apiAs(me, "getSelfInfo").contains("\"latitude\":24.15,\"longitude\":120.67");
            }
        });
    }

    @Test
    public void offerWallIsOfferedToMenEverySixHoursAndOpensOneOfTwoWalls() {
        startHome();
        // Right after registration no prompt is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waitForProfileRefresh();
        // no more profile refreshes, which would overwrite the gender and VIP set below
        Singleton.preferenceEditor.putInt("LAST_FETCH_SELF_INFO_TIME", Integer.MAX_VALUE).commit();
        // the second's parity picks the wall when OK is tapped; try both until each has opened
        boolean appDriver = false, tapjoy = false;
        // Each pass reopens the prompt and taps OK in a second whose parity alternates with i; the
        // loop ends once both walls have opened and fails after six passes.
        for (int i = 0; !(appDriver && tapjoy); i++) {
            assertTrue(i < 6);
            // 21601 s is six hours plus one second since the last offer, so the resume shows the
            // prompt again.
            ago("LAST_SHOW_OFFER_WALL_TIME", 21601);
            controller.pause().resume();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.get_free_point_title), shadowOf(prompt).getTitle());
            // Idles until the current second has the parity of i and is within its first 300 ms,
            // so the tap lands in that second rather than the next.
            while (System.currentTimeMillis() / 1000 % 2 != i % 2 || System.currentTimeMillis() % 1000 > 300) {
                idle();
            }
            // The log count before the tap, so one new TapjoyConnect line can be told apart from
            // older ones.
            int logged = ShadowLog.getLogsForTag("TapjoyConnect").size();
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // A started activity means the PromotionActivity wall opened; otherwise the other wall
            // is recognised by a log line ending in this user's ID.
            Intent wall = shadowOf(home).getNextStartedActivity();
            if (wall != null) {
                assertEquals(PromotionActivity.class.getName(), wall.getComponent().getClassName());
                // The wall must get MEDIA_ID 308 and this user's ID as IDENTIFIER.
                assertEquals(308, wall.getIntExtra("MEDIA_ID", 0));
                assertEquals(me, wall.getStringExtra("IDENTIFIER"));
                appDriver = true;
            } else {
                List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TapjoyConnect");
                assertEquals(logged + 1, logs.size());
                assertTrue(logs.get(logged).msg.endsWith(me));
                tapjoy = true;
            }
        }

        // Three cases that must not prompt: a male only 21599 s after the last offer (one second
        // short of six hours), a female past six hours, and a male whose vipExpiration is an hour
        // ahead.
        String[] genders = {"male", "female", "male"};
        int[] vipSeconds = {0, 0, 3600};
        for (int i = 0; i < 3; i++) {
            // These edits are not committed here; ago's commit on the same shared editor right
            // after saves them together with the timestamp.
            Singleton.preferenceEditor.putString("gender", genders[i]).putInt("vipExpiration", Singleton.getCurrentTimestamp() + vipSeconds[i]);
            ago("LAST_SHOW_OFFER_WALL_TIME", i == 0 ? 21599 : 21601);
            controller.pause().resume();
        }
        // The latest dialog is still the one from the loop, dismissed by its OK tap, so none of
        // the three resumes showed a new prompt.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void dailyAlarmIsSetOnceAndPostsTheReminderThatOpensTheApp() {
        startHome();
        // Home is started twice; a single scheduled alarm shows that the second start did not add
        // another.
        controller.pause().stop().destroy();
        startHome();
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.get(0).getType());
        // The alarm repeats daily on elapsed time and wakes the device.
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());

        // Firing the alarm runs its PendingIntent; the reminder is expected under notification ID
        // 600.
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        idle();
        Notification reminder = shadowOf(notifications()).getNotification(600);
        assertEquals(home.getString(R.string.app_name), shadowOf(reminder).getContentTitle());
        assertEquals(home.getString(R.string.daily_prompt), shadowOf(reminder).getContentText());
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        // The LAUNCHER category makes the tap open the app as if from the launcher.
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void bootPostsTheReminderOnlyAfterADayAway() {
        // 86000 s is under a day (86400 s), so boot must post nothing; the later 86401 s is one
        // second over and posts the reminder.
        ago("LAST_ENTER_APP_TIME", 86000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(0, shadowOf(notifications()).size());
        ago("LAST_ENTER_APP_TIME", 86401);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Notification reminder = shadowOf(notifications()).getNotification(600);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.daily_prompt), shadowOf(reminder).getContentText());
    }

    /**
     * A push as the push service delivers it to the receiver that the manifest declares (Robolectric
     * registers manifest receivers by their actions alone, so the package category is left out).
     */
    private void push(String type, String userID) {
        // The payload is only a type and a userID extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", type).putExtra("userID", userID));
        // Runs the receiver and the main-thread work it posts before the caller continues.
        idle();
    }

    @Test
    public void messagePushFetchesAndNotifiesUnlessTheChatWithTheSenderIsOpen() {
        String hua = createUser("hua@mail.example", "小華", "female");
        startHome();
        // The message is on the server before the push, so the fetch the push triggers finds it.
        message(hua, me, "m1");
        push("message", hua);
        waitForBadge(R.id.chatBadgeTextView, "1");
        // Message notifications use ID 300 and open StartActivity.
        Notification notification = shadowOf(notifications()).getNotification(300);
        assertEquals(home.getString(R.string.you_got_new_message), shadowOf(notification).getContentText());
        assertEquals(StartActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Home is paused so the chat activity is in front.
        controller.pause();

        ActivityController<ChatActivity> chat = ChatJobsTest.openChat(hua);
        // Opening the chat with the sender clears notification 300.
        assertNull(shadowOf(notifications()).getNotification(300));
        final ListView messages = (ListView) chat.get().findViewById(R.id.messageListView);
        // The row count before the push, so exactly one more row shows that the open chat fetched
        // m2.
        final int shown = messages.getCount();
        message(hua, me, "m2");
        push("message", hua);
        waitUntil(new Condition() {
            public boolean met() {
                return messages.getCount() == shown + 1;
            }
        });
        // While that chat is open, the push updates its list but posts no notification.
        assertNull(shadowOf(notifications()).getNotification(300));
    }

    @Test
    public void interestPushNotifiesAndRaisesTheSelfBadge() {
        String hua = createUser("hua@mail.example", "小華", "female");
        startHome();
        // Home's own profile refresh, answered before the interest, must not store its count last
        waitForProfileRefresh();
        // The interest is stored before the push so the fetch it triggers sees it; the self badge
        // then reads 1 and notification 100 carries the interest text.
        apiAs(hua, "addInterestAction", "targetUserID", me);
        push("interest", hua);
        waitForBadge(R.id.selfInfoBadgeTextView, "1");
        assertEquals(home.getString(R.string.ui_notif_interest),
                shadowOf(shadowOf(notifications()).getNotification(100)).getContentText());
    }

    @Test
    public void resumeDeletesLeftoverPartialDownloadsOnly() throws Exception {
        // Home's start removes files prefixed tmp_ unless a download in
        // Singleton.downloadObjectDict owns them: tmp_voice.m4a matches the entry voice.m4a and
        // stays, tmp_old.jpg has no entry and goes, and keep.jpg lacks the prefix and stays.
        new File(DATA + "tmp_old.jpg").createNewFile();
        new File(DATA + "tmp_voice.m4a").createNewFile();
        new File(DATA + "keep.jpg").createNewFile();
        Singleton.downloadObjectDict.put("voice.m4a", new DownloadObject("voice.m4a"));
        try {
            startHome();
        } finally {
            // Removed in finally because the dictionary is static and would otherwise carry this
            // entry into later tests.
            Singleton.downloadObjectDict.remove("voice.m4a");
        }
        assertFalse(new File(DATA + "tmp_old.jpg").exists());
        assertTrue(new File(DATA + "tmp_voice.m4a").exists());
        assertTrue(new File(DATA + "keep.jpg").exists());
    }
}

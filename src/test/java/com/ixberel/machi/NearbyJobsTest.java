/*
 * Drives the nearby tab of HomeActivity and the screens it opens (filter, search results, charts,
 * profile, bidding) against server data seeded through the AppTestCase and StubServer helpers.
 * Each test logs in at a fixed position in @Before, creates other users with person, whose
 * latitude alone sets their distance, then starts Home and waits on the Singleton lists
 * nearbyUsers and focusUsers or on views. Child screens are built with next from the intent Home
 * recorded, with Home paused while they run, and the tests expect Home to reload when it resumes.
 * Failures are provoked by setting http.proxyPort, and the @After wait lets unfinished requests
 * end before the next test.
 */
package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixberel.machi.Views.EmptyView;
import com.ixberel.machi.Views.FocusCell;
import com.ixberel.machi.Views.RangeSeekBar;
import com.ixberel.machi.Views.UserGridRow;
import com.ixberel.machi.Views.UserListRow;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StubServer;

/** Jobs 20-26 of notes/ui.md: the nearby tab, its filter, search, charts, profiles and the focus bid. */
public class NearbyJobsTest extends AppTestCase {

    private String me;
    /**
     * Counter that gives each created person a distinct email prefix (p0, p1, …), so person can be
     * called any number of times in a test.
     */
    private int people;
    /**
     * Replaced by each startHome.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void logInInTaipei() {
        me = registerApp("me@mail.example", "阿明", "male");
        // The position is set both on the server and in local preferences, so Home can query
        // nearby users without waiting for a location fix.
        apiAs(me, "updateUserInfoAction", "latitude", "25.0", "longitude", "121.5");
        Singleton.preferenceEditor.putFloat("latitude", 25.0f).putFloat("longitude", 121.5f).commit();
    }

    /** Another person at the given latitude, with any further profile fields. */
    private String person(String nickname, String gender, String latitude, String... fields) {
        String id = createUser("p" + people++ + "@mail.example", nickname, gender);
        // Longitude is always 121.5, the same as this user's, so only latitude sets distance: 0.01
        // degree is about 1.1 km, 25.5 about 55 km, and 40.0 or 60.0 lie far beyond any range.
        ArrayList<String> values = new ArrayList<String>(Arrays.asList("latitude", latitude, "longitude", "121.5"));
        // Extra fields are key/value pairs appended after the position, so they must come in
        // pairs.
        values.addAll(Arrays.asList(fields));
        apiAs(id, "updateUserInfoAction", values.toArray(new String[0]));
        return id;
    }

    private void startHome() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    private ListView nearbyList() {
        // The pull-to-refresh widget wraps the real ListView; rows and selection are read from the
        // inner one.
        return ((PullToRefreshListView) home.findViewById(R.id.nearbyListView)).getRefreshableView();
    }

    private void waitForNearby(final int count) {
        waitUntil(new Condition() {
            public boolean met() {
                return Singleton.nearbyUsers.size() == count;
            }
        });
    }

    private void waitForToasts(final int count) {
        waitUntil(new Condition() {
            public boolean met() {
                // Waits for an exact total, so callers pass the count seen before plus the toasts
                // they expect.
                return ShadowToast.shownToastCount() == count;
            }
        });
    }

    private String nicknames() {
        StringBuilder names = new StringBuilder();
        for (UserObject user : Singleton.nearbyUsers) {
            // Names in list order and space-separated, so the order can be checked with one
            // string.
            names.append(user.nickname).append(' ');
        }
        return names.toString().trim();
    }

    private void pullDown() {
        // A refresh can only start from the top of the list.
        nearbyList().setSelection(0);
        idle();
        PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.nearbyListView);
        // A press at y 10 and a release at y 1000 make a 990 px downward drag, which the tests
        // rely on to trigger a refresh.
        pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 1000, 0));
    }

    /** Lets requests that are not awaited finish, also before the next test starts. */
    @After
    public void settle() {
        final long end = System.currentTimeMillis() + 1000;
        waitUntil(new Condition() {
            public boolean met() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    private <T extends Activity> T next(Class<T> activity) {
        // Takes the intent Home recorded, checks its target, then builds and sets up that activity
        // with the same intent so its extras arrive.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void nearbyShowsMatchingPeopleNewestFirstAndPagesUntilAShortPage() {
        // Twenty women and one man nearby, and one woman far away; this male user should see only
        // the 20 nearby women, newest first.
        for (int i = 0; i < 20; i++) {
            person("女" + i, "female", "25.01");
        }
        person("男", "male", "25.01");
        person("遠", "female", "40.0");
        startHome();
        // The first page holds 18 users.
        waitForNearby(18);
        assertEquals("女19", Singleton.nearbyUsers.get(0).nickname);
        ListView list = nearbyList();
        // 18 users in grid rows of three make 6 rows; the other two rows are not user rows, and
        // child 0 is not a grid row.
        assertEquals(6 + 2, list.getCount());
        assertTrue(list.getChildAt(1) instanceof UserGridRow);

        // Scrolling to the last row loads the next page, here only the 2 oldest users.
        list.setSelection(list.getCount() - 1);
        waitForNearby(20);
        assertTrue(nicknames().endsWith("女2 女1 女0"));
        // A page shorter than 18 ends paging: scrolling again fetches nothing, and the last row
        // becomes the EmptyView.
        list.setSelection(list.getCount() - 1);
        settle();
        assertEquals(20, Singleton.nearbyUsers.size());
        assertTrue(list.getChildAt(list.getChildCount() - 1) instanceof EmptyView);
        // Leaving the tab and coming back keeps the loaded list.
        home.findViewById(R.id.chatTabContainer).performClick();
        home.findViewById(R.id.nearbyTabContainer).performClick();
        settle();
        assertEquals(20, Singleton.nearbyUsers.size());

        // A pull restarts from the first page, so the list drops back to 18.
        pullDown();
        waitForNearby(18);
    }

    @Test
    public void failedNearbyFetchToastsTheNetworkOnceUntilPulledOrThatLocationIsPending() {
        person("小美", "female", "25.01");
        startHome();
        waitForNearby(1);
        // From here on, requests are expected to fail.
        System.setProperty("http.proxyPort", "1");
        int toasts = ShadowToast.shownToastCount();
        // The first failed fetch toasts network_not_stable.
        pullDown();
        waitForToasts(toasts + 1);
        assertEquals(home.getString(R.string.network_not_stable), ShadowToast.getTextOfLatestToast());
        Singleton.needReloadNearbyUser = true; // as the filter's done button leaves it
        // A reload on resume that fails again adds no second toast and keeps the one user already
        // listed.
        controller.pause().resume();
        settle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(1, Singleton.nearbyUsers.size());
        // A new pull toasts again.
        pullDown();
        waitForToasts(toasts + 2);

        // With latitude 0 in preferences, a reload toasts determining_location.
        Singleton.preferenceEditor.putFloat("latitude", 0).commit();
        Singleton.needReloadNearbyUser = true;
        controller.pause().resume();
        waitForToasts(toasts + 3);
        assertEquals(home.getString(R.string.determining_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSwitchesBetweenGridAndListAndTheModeIsKept() {
        person("小美", "female", "25.02");
        startHome();
        waitForNearby(1);
        // In grid mode, menu item 1 offers list; after the switch it offers grid.
        assertEquals(home.getString(R.string.list), shadowOf(home).getOptionsMenu().getItem(1).getTitle());
        shadowOf(home).clickMenuItem(R.id.action_item1);
        idle();
        assertEquals(home.getString(R.string.grid), shadowOf(home).getOptionsMenu().getItem(1).getTitle());
        UserListRow row = (UserListRow) nearbyList().getChildAt(1);
        assertEquals("小美", row.nameTextView.getText().toString());
        // 25.02 is about 2.2 km away and is shown as 2 in km_faraway.
        assertEquals(String.format(home.getString(R.string.km_faraway), 2), row.distanceTextView.getText().toString());

        // After a restart, list mode is still used, so the mode persists beyond the activity.
        controller.pause().stop().destroy();
        startHome();
        assertTrue(nearbyList().getChildAt(1) instanceof UserListRow);
        shadowOf(home).clickMenuItem(R.id.action_item1);
        idle();
        assertTrue(nearbyList().getChildAt(1) instanceof UserGridRow);
    }

    @Test
    public void filterNarrowsNearbyByGenderAgeCityConstellationAndDistance() {
        // Only the first two should pass the filter: the others differ in city or constellation,
        // are 60, or lie at 25.5 (about 55 km), beyond the 20 km range set below.
        person("台北牡羊", "female", "25.01", "city", "taipei", "constellation", "aries");
        person("台北牡羊男", "male", "25.01", "city", "taipei", "constellation", "aries");
        person("新北牡羊", "female", "25.01", "city", "new_taipei", "constellation", "aries");
        person("台北金牛", "female", "25.01", "city", "taipei", "constellation", "taurus");
        person("台北牡羊老", "female", "25.01", "city", "taipei", "constellation", "aries", "age", "60");
        person("台北牡羊遠", "female", "25.5", "city", "taipei", "constellation", "aries");
        startHome();
        waitForNearby(5);
        // action_item0 opens the filter; Home is paused while the filter is shown.
        shadowOf(home).clickMenuItem(R.id.action_item0);
        NearbyFilterActivity filter = next(NearbyFilterActivity.class);
        controller.pause();

        int[] pickers = {R.id.genderContainer, R.id.cityContainer, R.id.constellationContainer};
        // Each picker opens a dialog; items 0, 1 and 1 pick gender not_restricted, taipei and
        // aries, as the labels below confirm.
        int[] choices = {0, 1, 1};
        for (int i = 0; i < pickers.length; i++) {
            filter.findViewById(pickers[i]).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choices[i]);
        }
        ((SeekBar) filter.findViewById(R.id.rangeSlider)).setProgress(40);
        ViewGroup ages = (ViewGroup) filter.findViewById(R.id.ageContainer);
        // The age bar is the last child of ageContainer.
        RangeSeekBar<?> ageBar = (RangeSeekBar<?>) ages.getChildAt(ages.getChildCount() - 1);
        float radius = Singleton.dpToPixel(12);
        // The thumbs travel over the bar's width minus a 12 dp radius at each end, for ages 18 to
        // 120 (a span of 102); age 40 lies 22/102 of the way, about 21.6 %.
        float x = radius + (40 - 18) / 102f * (ageBar.getWidth() - 2 * radius);
        // Dragging from the right end to x moves the upper thumb to 40, giving 18~40.
        ageBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ageBar.getWidth() - radius, 5, 0));
        ageBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        String[] labels = {home.getString(R.string.not_restricted), home.getString(R.string.taipei), home.getString(R.string.aries),
                String.format(home.getString(R.string.in_range), 20), home.getString(R.string.years_old, 18) + "~" + home.getString(R.string.years_old, 40)};
        int[] labelViews = {R.id.searchGenderTextView, R.id.cityTextView, R.id.constellationTextView, R.id.rangeTextView, R.id.ageTextView};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) filter.findViewById(labelViews[i])).getText().toString());
        }

        // done finishes the filter; resuming Home then reloads nearby with the new settings.
        shadowOf(filter).clickMenuItem(R.id.action_done);
        assertTrue(filter.isFinishing());
        controller.resume();
        waitForNearby(2);
        // Both genders pass because gender is not restricted; the man comes first because he was
        // created later.
        assertEquals("台北牡羊男 台北牡羊", nicknames());
    }

    @Test
    public void searchByNicknameListsTheMatchesButNotABlankName() {
        String mei = person("小美", "female", "25.01");
        person("小芳", "female", "60.0");
        String black = person("小黑", "female", "25.01");
        person("阿華", "female", "25.01");
        // black is blocked by this user, so the search must skip her; the last person does not
        // contain the term, and fang matches and is listed although she is far away.
        apiAs(me, "blockUserAction", "blockedUserID", black);
        NearbyFilterActivity filter = Robolectric.buildActivity(NearbyFilterActivity.class).setup().get();
        EditText name = (EditText) filter.findViewById(R.id.searchNameEditText);
        // A name of only spaces starts no activity.
        name.setText("  ");
        filter.findViewById(R.id.searchNameButton).performClick();
        assertNull(shadowOf(filter).getNextStartedActivity());

        // The surrounding spaces are expected to be trimmed, leaving the single-character term.
        name.setText(" 小 ");
        filter.findViewById(R.id.searchNameButton).performClick();
        Intent intent = shadowOf(filter).getNextStartedActivity();
        // Results open in InterestedInMeActivity with INTEREST_MODE 4.
        assertEquals(4, intent.getIntExtra("INTEREST_MODE", 0));
        InterestedInMeActivity found = Robolectric.buildActivity(InterestedInMeActivity.class, intent).setup().get();
        final ListView list = ((PullToRefreshListView) found.findViewById(R.id.interestListView)).getRefreshableView();
        waitUntil(new Condition() {
            public boolean met() {
                return list.getCount() == 2;
            }
        });
        assertEquals(found.getString(R.string.search), found.getActionBar().getTitle());
        assertEquals("小美", ((UserListRow) list.getChildAt(0)).nameTextView.getText().toString());
        assertEquals("小芳", ((UserListRow) list.getChildAt(1)).nameTextView.getText().toString());
        // Tapping a row opens that user's profile by userID.
        list.getChildAt(0).performClick();
        assertEquals(mei, shadowOf(found).getNextStartedActivity().getStringExtra("userID"));
    }

    @Test
    public void chartsRankTheChosenModeWithItsCountAndCloseOnAFailure() {
        String mei = person("小美", "female", "25.01");
        String fang = person("小芳", "female", "60.0");
        String hua = person("阿華", "male", "25.01");
        // Visits: fang gets two, mei one, hua one; the girls' chart lists only the two women,
        // ranked 2 then 1.
        apiAs(hua, "visitAction", "visitedUserID", fang);
        apiAs(mei, "visitAction", "visitedUserID", fang);
        apiAs(hua, "visitAction", "visitedUserID", mei);
        apiAs(fang, "visitAction", "visitedUserID", hua);
        startHome();
        shadowOf(home).clickMenuItem(R.id.action_item2);
        // Item 0 of the chart dialog is the popular_girls chart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RankActivity rank = next(RankActivity.class);
        final ListView list = (ListView) rank.findViewById(R.id.rankListView);
        waitUntil(new Condition() {
            public boolean met() {
                return list.getCount() == 2;
            }
        });
        assertEquals(rank.getString(R.string.popular_girls), rank.getActionBar().getTitle());
        String[] expected = {"1 小芳 2 " + rank.getString(R.string.popularity), "2 小美 1 " + rank.getString(R.string.popularity)};
        for (int i = 0; i < 2; i++) {
            UserListRow row = (UserListRow) list.getChildAt(i);
            // Each row shows the rank in the timestamp view, made visible, then the name, then the
            // count with the popularity word.
            assertEquals(expected[i], row.timestampTextView.getText() + " " + row.nameTextView.getText() + " " + row.signatureTextView.getText());
            assertEquals(View.VISIBLE, row.timestampTextView.getVisibility());
        }

        System.setProperty("http.proxyPort", "1");
        shadowOf(home).clickMenuItem(R.id.action_item2);
        // Item 2 is opened while requests fail.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        final RankActivity failed = next(RankActivity.class);
        waitUntil(new Condition() {
            public boolean met() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The error dialog is any showing dialog that is not the progress dialog.
                return !(dialog instanceof ProgressDialog) && dialog.isShowing();
            }
        });
        // -1 is DialogInterface.BUTTON_POSITIVE; confirming the error closes the chart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        idle();
        assertTrue(failed.isFinishing());
    }

    @Test
    public void tappingAGridOrFocusCellOpensThatProfileButNeverOnesOwn() {
        String mei = person("小美", "female", "25.01");
        // Both hold 1000 points; mei bids 500 and this user 300, so mei leads the focus strip and
        // this user is second.
        StubServer.setPoint(mei, 1000);
        StubServer.setPoint(me, 1000);
        apiAs(mei, "bidAction", "bid", "500");
        apiAs(me, "bidAction", "bid", "300");
        startHome();
        waitForNearby(1);
        waitUntil(new Condition() {
            public boolean met() {
                return Singleton.focusUsers.size() == 2;
            }
        });
        // userGridCellView1 in row 1 is the first user cell, and mei is the only nearby user.
        nearbyList().getChildAt(1).findViewById(R.id.userGridCellView1).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(mei, open.getStringExtra("userID"));
        // The profile opens with FLAG_ACTIVITY_CLEAR_TOP set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        LinearLayout strip = (LinearLayout) home.findViewById(R.id.container);
        ((FocusCell) strip.getChildAt(0)).profileImageView.performClick();
        assertEquals(mei, shadowOf(home).getNextStartedActivity().getStringExtra("userID"));
        ((FocusCell) strip.getChildAt(1)).profileImageView.performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void biddingSpendsPointsAndRanksMeInTheFocusStrip() {
        String rich = person("富婆", "female", "25.01");
        String poor = person("小資", "female", "25.01");
        // Bids of 1000 and 200 are placed; this user holds 500 points and has no bid.
        StubServer.setPoint(rich, 5000);
        StubServer.setPoint(poor, 5000);
        apiAs(rich, "bidAction", "bid", "1000");
        apiAs(poor, "bidAction", "bid", "200");
        StubServer.setPoint(me, 500);
        startHome();
        waitUntil(new Condition() {
            public boolean met() {
                // Both the strip and the stored balance must be loaded before the focus button is
                // used.
                return Singleton.focusUsers.size() == 2 && Singleton.preferences.getInt("point", 0) == 500;
            }
        });
        // With needCheckPicture 1, the focus button shows cannot_become_focus and opens nothing.
        Singleton.preferenceEditor.putInt("needCheckPicture", 1).commit();
        home.findViewById(R.id.focusImageView).performClick();
        assertEquals(home.getString(R.string.cannot_become_focus), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(home).getNextStartedActivity());

        Singleton.preferenceEditor.putInt("needCheckPicture", 0).commit();
        home.findViewById(R.id.focusImageView).performClick();
        final BidActivity bid = next(BidActivity.class);
        controller.pause();
        TextView price = (TextView) bid.findViewById(R.id.priceTextView);
        TextView rank = (TextView) bid.findViewById(R.id.rankTextView);
        // The slider starts at 1000 points, which would rank first but costs more than the 500
        // held, so bidding shows point_not_enough_title.
        assertEquals("點數: 1000", price.getText().toString());
        assertEquals(bid.getString(R.string.your_rank) + ": 1", rank.getText().toString());
        bid.findViewById(R.id.bidButton).performClick();
        assertEquals(bid.getString(R.string.point_not_enough_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ((SeekBar) bid.findViewById(R.id.bidSlider)).setProgress(20);
        assertEquals(bid.getString(R.string.your_coin) + ": 300", price.getText().toString());
        assertEquals(bid.getString(R.string.your_rank) + ": 2", rank.getText().toString());
        bid.findViewById(R.id.bidButton).performClick();
        waitUntil(new Condition() {
            public boolean met() {
                return bid.isFinishing();
            }
        });
        // The 300 spent from 500 leaves 200 on the server.
        assertTrue(apiAs(me, "getSelfInfo").contains("\"bid\":300,"));
        assertTrue(apiAs(me, "getSelfInfo").contains("\"point\":200,"));

        // Resuming Home reloads the strip: this user becomes second of three, and the strip's
        // third cell is shown.
        controller.resume();
        waitUntil(new Condition() {
            public boolean met() {
                return Singleton.focusUsers.size() == 3;
            }
        });
        assertEquals(me, Singleton.focusUsers.get(1).userID);
        assertEquals(View.VISIBLE, home.findViewById(R.id.focusImageView).getVisibility());
        assertEquals(View.VISIBLE, ((LinearLayout) home.findViewById(R.id.container)).getChildAt(2).getVisibility());
    }
}

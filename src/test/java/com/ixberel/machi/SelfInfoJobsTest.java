/*
 * Robolectric tests of the self tab and the screens opened from it, run against StubServer. They
 * cover profile display and badges, picture upload, the text editors, the profile-detail pickers,
 * the album, received gifts, the four interest lists and their paging, point and VIP purchases,
 * and the settings menu. Most tests call openSelfTab, which registers the account unless the test
 * already has and stores the fragment and its view in fields the helpers read. A screen opened
 * from home is built by hand from the intent that click returns; its effect is checked on the
 * server through server(key) and back on home through returnHome. Waiting helpers all poll a
 * Condition through waitUntil.
 */
package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixberel.machi.Fragments.SelfInfoFragment;
import com.ixberel.machi.Views.GiftCell;
import com.ixberel.machi.Views.GiftRow;
import com.ixberel.machi.Views.UserListRow;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StubServer;

public class SelfInfoJobsTest extends AppTestCase {

    /**
     * Set by registerApp; server, waitForServer and the apiAs calls all act as this account.
     */
    String me;
    /**
     * homeController lets returnHome pause and resume home; fragment and self are the self tab's
     * fragment and its root view, which most assertions search.
     */
    ActivityController<HomeActivity> homeController;
    HomeActivity home;
    SelfInfoFragment fragment;
    View self;

    /** Logs in as 小明, opens home on the self tab and waits for the self info fetch. */
    private void openSelfTab() {
        // Tests that first set up followers or points register before calling this, so only a test
        // that has not registered does so here.
        if (me == null) {
            me = registerApp("ming@mail.example", "小明", "male");
        }
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
        waitForProfileRefresh();
        home.findViewById(R.id.selfInfoTabContainer).performClick();
        fragment = (SelfInfoFragment) home.getSupportFragmentManager().findFragmentById(R.id.selfInfoFragment);
        self = fragment.getView();
        // Either the reminder text or the first row photo becoming visible marks that the
        // self-info fetch has drawn the tab.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return self.findViewById(R.id.remindTextView).getVisibility() == View.VISIBLE
                        || self.findViewById(R.id.photoImageView1).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Comes back to home a moment later, as after a screen opened from it closes. */
    private void returnHome() {
        // The last self-info fetch time is stored in the preferences in whole seconds, so waiting
        // until the clock has passed it keeps the resume from falling in the same second as that
        // fetch; the tests then expect the resume to refetch and redraw the tab.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.getCurrentTimestamp() > Singleton.preferences.getInt("LAST_FETCH_SELF_INFO_TIME", 0);
            }
        });
        homeController.pause().resume();
    }

    /** Waits until the view shows the text. */
    private static void waitForText(final View parent, final int id, final String expected) {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return text(parent, id).equals(expected);
            }
        });
    }

    /**
     * Reads the latest dialog of any kind, so it must follow an action that has shown one, such as
     * a picker's progress dialog; it returns once that dialog is dismissed.
     */
    private static void waitForProgress() {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /** Waits until the server holds the value for this account. */
    private void waitForServer(final String key, final Object value) {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // Both sides go through String.valueOf, so a JSON number and the value passed here
                // compare equal as text, whatever number type the parser chose.
                return String.valueOf(value).equals(String.valueOf(server(key)));
            }
        });
    }

    private static void pick(int item) {
        // Clicks an item of the latest alert dialog; idle then runs the work the click posted
        // before the test goes on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Intent click(Activity activity, View view) {
        // Returns the intent of the activity the click started, or null when it started none,
        // which several tests assert.
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void layout(View view) {
        // An exact 480 by 8000 layout makes an adapter view create its children so getChildAt
        // works; on an interest list it also draws the last rows, which can start loading the next
        // page.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 8000);
    }

    private Object server(String key) {
        try {
            // Fetches the account's own info on each call and rethrows checked exceptions as
            // RuntimeException so it can be called inside Condition.met.
            return new JSONObject(apiAs(me, "getSelfInfo")).get(key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitForFinish(final Activity activity) {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return activity.isFinishing();
            }
        });
    }

    /** Types into the editor and presses its done item, the first one shown. */
    private static EditTextActivity edit(Intent intent, String text) {
        // Building the editor from the intent home gave passes its extras, such as MAX_LENGTH or
        // ORIGINAL_TEXT; the editor is returned so the caller can check whether an entry closed
        // it.
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.editText)).setText(text);
        shadowOf(editor).clickMenuItem(shadowOf(editor).getOptionsMenu().getItem(0).getItemId());
        return editor;
    }

    @Test
    public void selfTabShowsTheProfileBadgesAndPoints() throws Exception {
        // hua and me follow each other, mei follows me and hua visits me: 2 fans, 1 visitor and 1
        // mutual pair, which the badges and the popularity line "1 人氣 | 2 粉絲" show.
        me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        apiAs(me, "addInterestAction", "targetUserID", hua);
        apiAs(hua, "addInterestAction", "targetUserID", me);
        apiAs(mei, "addInterestAction", "targetUserID", me);
        apiAs(hua, "visitAction", "visitedUserID", me);
        StubServer.setPoint(me, 120);
        openSelfTab();
        assertEquals("小明", text(self, R.id.nicknameTextView));
        assertEquals("點此寫下你的個人簽名", text(self, R.id.signatureTextView));
        assertEquals("2", text(self, R.id.interestedInMeBadgeTextView));
        assertEquals("1", text(self, R.id.visitorBadgeTextView));
        assertEquals("1", text(self, R.id.mutualInterestedBadgeTextView));
        assertEquals(View.GONE, self.findViewById(R.id.myPostCommentBadgeTextView).getVisibility());
        // The 120 points set on the stub server are shown in the account row, and an account
        // without VIP shows the offer text.
        assertEquals("120 點", text(self, R.id.accountInfoTextView));
        assertEquals("立即成為VIP", text(self, R.id.vipInfoTextView));
        assertEquals("1 人氣 | 2 粉絲", text(fragment.userInfoView, R.id.lastMessageTextView));
    }

    @Test
    public void changingThePictureUploadsItAndSavesItsName() throws Exception {
        openSelfTab();
        // The picture dialog offers three items; item 1 followed by OK starts an ACTION_PICK,
        // while item 0, used later, opens the viewer once a picture exists.
        fragment.userInfoView.pictureImageView.performClick();
        assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        pick(1);
        ok();
        Intent pickIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // The picked 800 by 600 JPEG goes to CropImageActivity; home receives the crop result, and
        // the wait ends once a picture name has been stored.
        shadowOf(home).receiveResult(pickIntent, Activity.RESULT_OK, picked("photo.jpg", true));
        Intent crop = shadowOf(home).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropper.findViewById(R.id.doneButton).performClick();
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return !Singleton.getMyPicture().equals("");
            }
        });
        assertEquals("完成", ShadowToast.getTextOfLatestToast());
        String picture = Singleton.getMyPicture();
        assertEquals(picture, server("picture"));
        // The stub image host must serve a non-empty thumbnail under the saved picture name,
        // showing that the image itself was uploaded and not only its name.
        assertTrue(new URL("http://images.example/THUMBNAIL_" + picture).openConnection().getContentLength() > 0);
        fragment.userInfoView.pictureImageView.performClick();
        pick(0);
        Intent viewer = shadowOf(home).getNextStartedActivity();
        // The viewer receives a one-element list holding the saved picture name.
        assertEquals("[" + picture + "]", viewer.getStringArrayListExtra("IMAGE_FILE_PATH_ARRAY").toString());
        Robolectric.buildActivity(MultiPhotoViewerActivity.class, viewer).setup();


        // No camera here: the camera's hand-back goes to the crop screen with the picture it saved.
        picked("TEMP_CAMERA.jpg", true);
        shadowOf(home).callOnActivityResult(200, Activity.RESULT_OK, null);
        assertEquals(Singleton.getExternalTempImagePath(), shadowOf(home).getNextStartedActivity().getStringExtra("FILE_PATH"));
        // A cancelled pick starts nothing further.
        shadowOf(home).receiveResult(pickIntent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void signatureEditorSavesTheIntro() throws Exception {
        openSelfTab();
        Intent intent = click(home, self.findViewById(R.id.signatureTextView));
        // The signature editor is opened with a 1000-character limit.
        assertEquals(1000, intent.getIntExtra("MAX_LENGTH", 0));
        EditTextActivity editor = edit(intent, "喜歡爬山");
        waitForFinish(editor);
        assertEquals("喜歡爬山", server("intro"));
        returnHome();
        waitForText(self, R.id.signatureTextView, "喜歡爬山");

        // The line in the user-info header opens the same editor, prefilled with the saved intro.
        intent = click(home, fragment.userInfoView.findViewById(R.id.lastMessageTextView));
        assertEquals("喜歡爬山", intent.getStringExtra("ORIGINAL_TEXT"));
        // An empty intro is accepted and stored, and the tab falls back to its placeholder prompt.
        waitForFinish(edit(intent, ""));
        assertEquals("", server("intro"));
        returnHome();
        waitForText(self, R.id.signatureTextView, "點此寫下你的個人簽名");
    }

    @Test
    public void nicknameEditorRefusesAnEmptyName() throws Exception {
        openSelfTab();
        Intent intent = click(home, self.findViewById(R.id.editNicknameButton));
        // A name of only spaces is refused before any request: the toast shows, the editor stays
        // open and the server keeps the old nickname.
        EditTextActivity editor = edit(intent, "  ");
        assertEquals("內容不可空白", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals("小明", server("nickname"));

        waitForFinish(edit(intent, "阿明"));
        assertEquals("阿明", server("nickname"));
        returnHome();
        waitForText(self, R.id.nicknameTextView, "阿明");
    }

    @Test
    public void profileDetailsPickersSaveEachField() throws Exception {
        openSelfTab();
        ActivityController<SelfInfoActivity> controller = Robolectric.buildActivity(SelfInfoActivity.class,
                click(home, self.findViewById(R.id.infoButton))).setup();
        SelfInfoActivity details = controller.get();
        // Each pair is a button and the item index picked from its dialog: index 7 gives age 25, 5
        // gives leo, 49 gives 170 cm, 0 gives weight 0, shown as not public, and 1 gives taipei.
        int[][] choices = {{R.id.editAgeButton, 7}, {R.id.editConstellationButton, 5}, {R.id.editHeightButton, 49},
                {R.id.editWeightButton, 0}, {R.id.editCityButton, 1}};
        for (int[] choice : choices) {
            details.findViewById(choice[0]).performClick();
            pick(choice[1]);
            // Each pick is saved at once behind a progress dialog, so the next button is clicked
            // only after that dialog closes.
            waitForProgress();
        }
        assertEquals(25, server("age"));
        assertEquals("leo", server("constellation"));
        assertEquals(170, ((Number) server("height")).intValue());
        assertEquals(0, ((Number) server("weight")).intValue());
        assertEquals("taipei", server("city"));
        assertEquals("25 歲", text(details.getWindow().getDecorView(), R.id.ageTextView));
        assertEquals(details.getString(R.string.leo), text(details.getWindow().getDecorView(), R.id.constellationTextView));
        assertEquals("170 cm", text(details.getWindow().getDecorView(), R.id.heightTextView));
        assertEquals("不公開", text(details.getWindow().getDecorView(), R.id.weightTextView));
        assertEquals(details.getString(R.string.taipei), text(details.getWindow().getDecorView(), R.id.cityTextView));

        // The job field goes through the shared text editor rather than a picker.
        Intent job = click(details, details.findViewById(R.id.jobContentTextView));
        assertEquals(700, job.getIntExtra("EDIT_REQUEST", 0));
        waitForFinish(edit(job, "工程師"));
        assertEquals("工程師", server("job"));
        // Pausing and resuming redraws the details, now showing the job typed in the editor.
        controller.pause().resume();
        assertEquals("工程師", text(details.getWindow().getDecorView(), R.id.jobContentTextView));

        // The saved values must survive a logout and a fresh login, as read by a newly built
        // SelfInfoActivity.
        Singleton.logoutAction(null, false);
        await(loginResult());
        View again = Robolectric.buildActivity(SelfInfoActivity.class).setup().get().getWindow().getDecorView();
        assertEquals("25 歲", text(again, R.id.ageTextView));
        assertEquals("170 cm", text(again, R.id.heightTextView));
        assertEquals(details.getString(R.string.taipei), text(again, R.id.cityTextView));
        assertEquals("工程師", text(again, R.id.jobContentTextView));
    }

    @Test
    public void albumAddsPhotosAndDeletesTheSelectedOne() throws Exception {
        openSelfTab();
        final AlbumCollectionActivity album = Robolectric.buildActivity(AlbumCollectionActivity.class,
                click(home, self.findViewById(R.id.publicAlbumRowView))).setup().get();
        final GridView grid = (GridView) album.findViewById(R.id.gridview);
        for (final String name : new String[]{"first.jpg", "second.jpg"}) {
            // count is the grid's size before this add, one tile more than the saved photos, so
            // the first pass starts at 1. The wait needs the grid to grow by one and the server
            // album to reach count entries; splitting the JSON array text on commas gives one
            // piece per entry, so one saved name gives 1 and two give 2.
            final int count = grid.getAdapter().getCount();
            grid.performItemClick(null, 0, 0);
            pick(0);
            shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivity(), Activity.RESULT_OK, picked(name, true));
            waitUntil(new Condition() {
                @Override
                public boolean met() {
                    return grid.getAdapter().getCount() == count + 1 && apiAs(me, "getAlbum", "targetUserID", me).split(",").length == count;
                }
            });
        }
        JSONArray saved = new JSONArray(apiAs(me, "getAlbum", "targetUserID", me));
        assertEquals(2, saved.length());

        // A cancelled result leaves the grid at 3 items: two photos and the extra tile.
        shadowOf(album).callOnActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(3, grid.getAdapter().getCount());

        // The edit item switches the grid to selection mode, retitles the action bar and drops the
        // extra tile, leaving just the 2 photos.
        shadowOf(album).clickMenuItem(R.id.action_edit_or_complete);
        assertEquals("選擇要刪除的相片", album.getActionBar().getTitle().toString());
        assertEquals(2, grid.getAdapter().getCount());
        layout(grid);
        // Selecting position 1, the second photo, then pressing the same menu item again deletes
        // it, so the server keeps only saved[0] and the grid shows one photo plus the extra tile.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        shadowOf(album).clickMenuItem(R.id.action_edit_or_complete);
        final String kept = saved.getString(0);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return apiAs(me, "getAlbum", "targetUserID", me).equals("[\"" + kept + "\"]");
            }
        });
        assertEquals(2, grid.getAdapter().getCount());
        returnHome();
        final View row = self.findViewById(R.id.publicAlbumRowView);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The row's first image carries the photo name as its tag; with one photo left the
                // second image is hidden.
                return kept.equals(row.findViewById(R.id.photoImageView1).getTag());
            }
        });
        assertEquals(View.GONE, row.findViewById(R.id.photoImageView2).getVisibility());
    }

    @Test
    public void receivedGiftsOpenFromTheGiftRowOnlyWhenThereAreSome() throws Exception {
        openSelfTab();
        final View giftRow = self.findViewById(R.id.userGiftRowView);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return text(giftRow, R.id.remindTextView).equals("還沒有收到禮物");
            }
        });
        // With no gifts received the row starts nothing when clicked.
        assertNull(click(home, giftRow));

        String hua = createUser("hua@mail.example", "小華", "female");
        // hua gets 100 points to send the two gifts; switching tabs away and back then makes the
        // self tab redraw the gift row.
        StubServer.setPoint(hua, 100);
        apiAs(hua, "sendGift", "targetUserID", me, "giftID", "gift_1");
        apiAs(hua, "sendGift", "targetUserID", me, "giftID", "gift_2");
        home.findViewById(R.id.questTabContainer).performClick();
        home.findViewById(R.id.selfInfoTabContainer).performClick();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return giftRow.findViewById(R.id.photoImageView2).getVisibility() == View.VISIBLE;
            }
        });
        // Two gifts show two images in the row and hide the third.
        assertEquals(View.GONE, giftRow.findViewById(R.id.photoImageView3).getVisibility());
        Intent intent = click(home, giftRow);
        assertEquals(1000, intent.getIntExtra("GIFT_MODE", 0));
        GiftActivity gifts = Robolectric.buildActivity(GiftActivity.class, intent).setup().get();
        waitForProgress();
        ListView list = (ListView) gifts.findViewById(R.id.giftListView);
        layout(list);
        // The newest gift comes first, and with only two gifts the third cell of the first row is
        // invisible.
        GiftCell newest = ((GiftRow) list.getChildAt(0)).getGiftCells().get(0);
        assertEquals("巧克力", newest.nameTextView.getText().toString());
        assertEquals("+30MP", newest.priceTextView.getText().toString());
        assertEquals(View.INVISIBLE, ((GiftRow) list.getChildAt(0)).getGiftCells().get(2).getVisibility());
    }

    /** Opens the list behind one of the four buttons, checking its title. */
    private InterestedInMeActivity openList(int button, String title) {
        // All four buttons open InterestedInMeActivity; the action-bar title tells which list it
        // shows.
        InterestedInMeActivity activity = Robolectric.buildActivity(InterestedInMeActivity.class,
                click(home, self.findViewById(button))).setup().get();
        assertEquals(title, activity.getActionBar().getTitle().toString());
        return activity;
    }

    /** Waits for the list's request, draws it and returns the names it shows. */
    private static String names(final InterestedInMeActivity activity) {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The wait ends once the activity has no list request in flight.
                return !activity.isLoadingData;
            }
        });
        // PullToRefreshListView wraps the real ListView, which getRefreshableView returns.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.interestListView)).getRefreshableView();
        layout(list);
        String names = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            // Names are joined with single spaces and trimmed, so n rows split back into n names
            // and an empty list gives an empty result.
            names += ((UserListRow) list.getChildAt(i)).nameTextView.getText() + " ";
        }
        return names.trim();
    }

    @Test
    public void interestListsShowTheirPeopleAndClearTheirBadges() throws Exception {
        me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        String kai = createUser("kai@mail.example", "小凱", "male");
        // Lists run newest first: mei followed me after hua did, so the fans read mei then hua; me
        // followed hua after kai, so that list reads hua then kai; only hua is mutual and only mei
        // visited.
        apiAs(me, "addInterestAction", "targetUserID", kai);
        apiAs(me, "addInterestAction", "targetUserID", hua);
        apiAs(hua, "addInterestAction", "targetUserID", me);
        apiAs(mei, "addInterestAction", "targetUserID", me);
        apiAs(mei, "visitAction", "visitedUserID", me);
        openSelfTab();
        assertEquals("小美 小華", names(openList(R.id.interestedInMeButton, "我的粉絲")));
        assertEquals("小華 小凱", names(openList(R.id.myInterestedInButton, "我感興趣的人")));
        assertEquals("小華", names(openList(R.id.mutualInterestedButton, "互相感興趣")));
        assertEquals("小美", names(openList(R.id.visitorButton, "訪客")));
        // Opening the lists must zero each badge on the server, so the home badge is hidden after
        // returning.
        waitForServer("interestBadge", 0);
        waitForServer("mutualInterestBadge", 0);
        waitForServer("visitorBadge", 0);
        returnHome();
        assertEquals(View.GONE, self.findViewById(R.id.interestedInMeBadgeTextView).getVisibility());
    }

    @Test
    public void fansListPagesBy25AndStopsAtTheEnd() throws Exception {
        openSelfTab();
        InterestedInMeActivity visitors = openList(R.id.visitorButton, "訪客");
        // With no visitors the list is empty and its no-data view shows.
        assertEquals("", names(visitors));
        assertEquals(View.VISIBLE, visitors.findViewById(R.id.noDataView).getVisibility());
        for (int i = 1; i <= 30; i++) {
            apiAs(createUser("fan" + i + "@mail.example", "粉絲" + i, "female"), "addInterestAction", "targetUserID", me);
        }
        InterestedInMeActivity fans = openList(R.id.interestedInMeButton, "我的粉絲");
        // Pages hold 25 rows: the first call sees 25, and laying out their last rows starts the
        // next page, so the second call, after that load, sees all 30, newest first.
        assertEquals(25, names(fans).split(" ").length);
        String all = names(fans);
        assertEquals(30, all.split(" ").length);
        assertTrue(all.startsWith("粉絲30 粉絲29 ") && all.endsWith(" 粉絲2 粉絲1"));
        // After the page of 5, noMoreData is set and another layout adds nothing.
        assertTrue(fans.noMoreData);
        assertEquals(all, names(fans));
    }

    /** Opens the fans list with this many fans, the newest newFans of them new since the last visit. */
    private InterestedInMeActivity openFans(int fans, int newFans) {
        me = registerApp("ming@mail.example", "小明", "male");
        for (int i = 1; i <= fans; i++) {
            apiAs(createUser("fan" + i + "@mail.example", "粉絲" + i, "female"), "addInterestAction", "targetUserID", me);
        }
        // The badge count stored in the preferences before the list opens decides how many of the
        // newest fans are drawn as new.
        Singleton.preferenceEditor.putInt("interestBadge", newFans).commit();
        return Robolectric.buildActivity(InterestedInMeActivity.class, new Intent().putExtra("INTEREST_MODE", 0)).setup().get();
    }

    @Test
    public void onlyTheNewFansAreDrawnUnread() {
        InterestedInMeActivity fans = openFans(3, 1);
        assertEquals("粉絲3 粉絲2 粉絲1", names(fans));
        ListView list = ((PullToRefreshListView) fans.findViewById(R.id.interestListView)).getRefreshableView();
        // With 3 fans and a badge of 1, only the first row, the newest fan, has the unread
        // background.
        int[] backgrounds = {R.drawable.list_unread_selector, R.drawable.list_selector, R.drawable.list_selector};
        for (int i = 0; i < 3; i++) {
            assertEquals(backgrounds[i], shadowOf(((UserListRow) list.getChildAt(i)).container.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void aRefreshAndPagingInFlightTogetherKeepTheListWhole() {
        // 25 fans fill exactly one page, so drawing them asks for a next page that the test then
        // catches in flight.
        InterestedInMeActivity fans = openFans(25, 0);
        PullToRefreshListView pull = (PullToRefreshListView) fans.findViewById(R.id.interestListView);
        // drawing the last rows asks for the next page; a refresh pulled meanwhile must not clear it
        assertEquals(25, names(fans).split(" ").length);
        assertTrue(fans.isLoadingData);
        pullDown(pull);
        assertEquals(25, names(fans).split(" ").length);
        // rows drawn while a refresh loads must not make it append
        pullDown(pull);
        layout(pull.getRefreshableView());
        assertEquals(25, names(fans).split(" ").length);
    }

    private static void pullDown(PullToRefreshListView pull) {
        // A press at y 10 and a release at y 1000 drag the list down by 990 pixels; the test
        // relies on this pair starting a refresh.
        pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 1000, 0));
    }

    /**
     * The product ID fills the product, the order suffix and the token, so each product gives its
     * own purchase data.
     */
    private static final String PURCHASE = "{\"productId\":\"%s\",\"orderId\":\"GPA.%s\",\"purchaseToken\":\"token-%s\",\"developerPayload\":\"\"}";

    /** Play's answer to a finished purchase, as it reaches the buying screen. */
    private static void paid(Activity activity, String productID) {
        // Marks the product as purchased in the billing stub, clears toasts so the next one read
        // belongs to this purchase, then hands the data to the activity as the purchase result.
        String data = String.format(PURCHASE, productID, productID, productID);
        IInAppBillingService.Stub.setPurchased(productID, data);
        ShadowToast.reset();
        shadowOf(activity).callOnActivityResult(1200, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data));
    }

    @Test
    public void buyingPointsCreditsThemOnlyWhenTheServerAccepts() throws Exception {
        openSelfTab();
        PurchasePointActivity buy = Robolectric.buildActivity(PurchasePointActivity.class,
                click(home, self.findViewById(R.id.accountButton))).setup().get();
        idle();
        // Clicking a point button starts no activity on this screen.
        assertNull(click(buy, buy.findViewById(R.id.point500Button)));

        paid(buy, "machi_point_500");
        // By default the stub server rejects the purchase: the failure toast shows and the balance
        // stays 0; once setPurchaseAccepted(true) is called, the same product credits 500.
        assertEquals("購買驗證失敗", waitForToast());
        assertEquals(0, server("point"));

        StubServer.setPurchaseAccepted(true);
        paid(buy, "machi_point_500");
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.preferences.getInt("point", 0) == 500;
            }
        });
        assertEquals("已購買點數！", ShadowToast.getTextOfLatestToast());
        assertEquals(500, server("point"));
        returnHome();
        waitForText(self, R.id.accountInfoTextView, "500 點");
    }

    @Test
    public void buyingVipGoesThroughPlayOrTheShopPage() throws Exception {
        openSelfTab();
        PurchaseVipActivity buy = Robolectric.buildActivity(PurchaseVipActivity.class,
                click(home, self.findViewById(R.id.vipButton))).setup().get();
        idle();
        buy.findViewById(R.id.vip30DayButton).performClick();
        // The 30-day offer lists five payment choices; item 2 opens the shop page for ATM with
        // amount 990, while for the 360-day offer item 0 ends in a credit-card link for 7490.00.
        assertEquals(5, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        pick(2);
        assertEquals("http://shop.example:8080/mobilePurchase?userID=" + me + "&productID=new_machi_vip&amount=990&paymentType=ATM",
                shadowOf(buy).getNextStartedActivity().getDataString());
        buy.findViewById(R.id.vip360DayButton).performClick();
        pick(0);
        assertTrue(shadowOf(buy).getNextStartedActivity().getDataString().endsWith("machi_vip_360days&amount=7490.00&paymentType=CREDIT_CARD"));
        buy.findViewById(R.id.vip90DayButton).performClick();
        pick(0);
        // For the 90-day offer item 0 starts no activity, so that purchase is finished by handing
        // in paid below.
        assertNull(shadowOf(buy).getNextStartedActivity());

        paid(buy, "machi_vip_90days");
        assertEquals("購買驗證失敗", waitForToast());
        assertEquals(0, server("vipExpiration"));
        ShadowToast.reset();

        StubServer.setPurchaseAccepted(true);
        paid(buy, "machi_vip_90days");
        assertEquals("已成為VIP！", waitForToast());
        int expiration = (Integer) server("vipExpiration");
        // 90 days are 90 * 86400 = 7,776,000 seconds past now, with 5 seconds allowed for the time
        // the request took.
        assertEquals(Singleton.getCurrentTimestamp() + 90 * 86400, expiration, 5);
        returnHome();
        waitForText(self, R.id.vipInfoTextView, "VIP到期日：" + Singleton.toBirthdayDateString(expiration));
    }

    @Test
    public void settingsOpenFromTheSelfTabMenuOnly() {
        openSelfTab();
        // The first menu item is visible on the self tab and opens SettingsActivity; on the quest
        // tab it is hidden and clicking it starts nothing.
        assertTrue(shadowOf(home).getOptionsMenu().getItem(0).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_item0);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get().isFinishing());

        home.findViewById(R.id.questTabContainer).performClick();
        assertFalse(shadowOf(home).getOptionsMenu().getItem(0).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_item0);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private static Result loginResult() {
        // Logs in again with the email openSelfTab registered; the caller awaits the returned
        // Result.
        Result result = new Result();
        ConnectionService.sendLoginWithEmail("ming@mail.example", "secret1", result);
        return result;
    }

    private static Intent picked(String name, boolean image) throws Exception {
        // Writes an 800 by 600 JPEG, or bytes that are not an image, into the media folder and
        // returns an intent whose data is the file's Uri, as a picker's result carries.
        File file = new File(Singleton.getExternalMediaFolderPath() + name);
        if (image) {
            BitmapHelper.saveBitmap(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), file.getPath(), Bitmap.CompressFormat.JPEG);
        } else {
            FileOutputStream output = new FileOutputStream(file);
            output.write("not a picture".getBytes());
            output.close();
        }
        return new Intent().setData(Uri.fromFile(file));
    }
}

/*
 * Robolectric tests of another user's profile screen and the album, post list, photo viewer, chat
 * and report screens it opens. cache fetches the user through ConnectionService first, as the
 * lists leading to a profile do, and open remembers that cached object and waits until the
 * activity holds a different one and both preview rows have loaded, which proves a fresh fetch
 * happened. Tests seed the server through apiAs, often after caching, so the stale cached values
 * differ from what the screen must finally show. Asynchronous server effects such as visits,
 * follows and blocks are checked by polling with waitUntil.
 */
package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixberel.machi.Views.PicturePreviewRowView;
import com.ixberel.machi.Views.UserInfoView;

import java.util.ArrayList;
import java.util.Arrays;

import backend.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs on another user's profile (UserDetailActivity and the screens it opens). */
@Config(qualifiers = "h3000dp")
public class ProfileJobsTest extends AppTestCase {

    /** Caches the user as the lists leading to a profile do. */
    private static void cache(String userID) {
        // The Result is the callback passed to the request, and await blocks until it has
        // answered.
        Result cached = new Result();
        ConnectionService.getUserInfo(new ArrayList<String>(Arrays.asList(userID)), cached);
        await(cached);
    }

    private static boolean loaded(PicturePreviewRowView row) {
        // A preview row counts as loaded when it shows either its reminder text (nothing to show)
        // or its first photo.
        return row.remindTextView.getVisibility() == View.VISIBLE || row.photoImageView1.getVisibility() == View.VISIBLE;
    }

    /** Opens the profile of a cached user and waits until it shows the refetched user, album and posts. */
    private static UserDetailActivity open(String userID) {
        // The reference is taken before the activity starts, so the identity test below tells a
        // refetched user from the cached one.
        final UserObject cached = Singleton.getUserObject(userID);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("userID", userID);
        final UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // All three conditions must hold, so the assertions never see the stale header or
                // a row still loading.
                return detail.userObject != cached && loaded(detail.momentsRowView) && loaded(detail.publicAlbumRowView);
            }
        });
        return detail;
    }

    private static UserDetailActivity cacheAndOpen(String userID) {
        cache(userID);
        return open(userID);
    }

    @Test
    public void profileShowsFreshDetailsAlbumAndPicturedPostsAndRecordsTheVisit() {
        final String me = registerApp("ming@mail.example", "小明", "male");
        final String hua = createUser("hua@mail.example", "小華", "female");
        // Caching before the update leaves a stale user, and the profile must replace it with the
        // fresh details.
        cache(hua);
        apiAs(hua, "updateUserInfoAction", "intro", "喜歡爬山", "job", "老師", "height", "162", "album", "[\"a1.jpg\",\"a2.jpg\"]");
        for (String picture : new String[]{"p1.jpg", "", "p2.jpg", "p3.jpg", "p4.jpg"}) {
            apiAs(hua, "postAction", "message", "文", "picture", picture);
        }
        UserDetailActivity detail = open(hua);

        assertEquals("小華", detail.getActionBar().getTitle().toString());
        assertEquals("喜歡爬山", detail.signatureTextView.getText().toString());
        assertEquals("老師", detail.jobTextView.getText().toString());
        assertEquals("162 cm", detail.heightTextView.getText().toString());
        // Weight was never set, so it shows 不公開.
        assertEquals("不公開", detail.weightTextView.getText().toString());
        // With two album pictures, slot 2 is shown and slot 3 is hidden.
        assertEquals(View.VISIBLE, detail.publicAlbumRowView.photoImageView2.getVisibility());
        assertEquals(View.GONE, detail.publicAlbumRowView.photoImageView3.getVisibility());
        // The moments row shows only pictured posts, newest first. From p1, "", p2, p3, p4 the
        // slots hold p4, p3, p2, so p1 and the post without a picture are not shown.
        assertEquals("p4.jpg", detail.momentsRowView.photoImageView1.getTag());
        assertEquals("p2.jpg", detail.momentsRowView.photoImageView3.getTag());
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The visit is sent in the background, so the test polls the author's visitor
                // list.
                return apiAs(hua, "getVisitor").contains("\"userID\":\"" + me + "\"");
            }
        });
    }

    @Test
    public void hiddenViewerLeavesNoVisitAndAnEmptyProfileSaysSo() {
        registerApp("ming@mail.example", "小明", "male");
        // The hidden flag is set before the profile opens, and the visit count must stay 0.
        Singleton.preferenceEditor.putInt("isHidden", 1).commit();
        String hua = createUser("hua@mail.example", "小華", "female");
        UserDetailActivity detail = cacheAndOpen(hua);

        // An unset intro and height both show 不公開.
        assertEquals("不公開", detail.signatureTextView.getText().toString());
        assertEquals("不公開", detail.heightTextView.getText().toString());
        assertEquals("還沒有發表動態", detail.momentsRowView.remindTextView.getText().toString());
        assertTrue(apiAs(hua, "getSelfInfo").contains("\"visitCount\":0"));
    }

    @Test
    public void interestButtonTogglesWithTheServerAndShowsTheKnownState() {
        final String me = registerApp("ming@mail.example", "小明", "male");
        final String hua = createUser("hua@mail.example", "小華", "female");
        final UserDetailActivity detail = cacheAndOpen(hua);
        assertEquals("感興趣", detail.interestButton.getText().toString());

        detail.interestButton.performClick();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The toast marks that the server accepted the interest. The button label and
                // follower count are checked after it.
                return "已對他表達興趣".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("取消感興趣", detail.interestButton.getText().toString());
        // The header's last line ends with the follower count, which goes from 0 to 1.
        assertTrue(text(detail.userInfoView, R.id.lastMessageTextView).endsWith("1 粉絲"));
        assertTrue(apiAs(hua, "getSelfInfo").contains("\"followerCount\":1"));

        detail.interestButton.performClick();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return detail.interestButton.getText().toString().equals("感興趣");
            }
        });
        assertTrue(text(detail.userInfoView, R.id.lastMessageTextView).endsWith("0 粉絲"));
        // A second tap removes the interest both in the header and on the server.
        assertEquals("[]", apiAs(me, "getMyInterestedIn"));

        String wei = createUser("wei@mail.example", "小偉", "male");
        apiAs(me, "addInterestAction", "targetUserID", wei);
        // wei was followed through the API beforehand, so the button must come to show the cancel
        // label.
        final UserDetailActivity weiDetail = cacheAndOpen(wei);
        // the known state comes with the answer to isInterested
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return weiDetail.interestButton.getText().toString().equals("取消感興趣");
            }
        });
    }

    /** Picks an entry of the report menu's picker. */
    private static void reportMenu(UserDetailActivity detail, int index) {
        shadowOf(detail).clickMenuItem(R.id.action_item1);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's second item must be the report and block entry; index 0 is the other entry,
        // which blocks only.
        assertEquals("檢舉並封鎖", shadowOf(picker).getItems()[1].toString());
        shadowOf(picker).clickOnItem(index);
    }

    @Test
    public void blockDeletesTheChatThreadAndGoesHome() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        final UserDetailActivity detail = cacheAndOpen(hua);
        // A local chat message creates a thread, which the block must delete.
        Singleton.dbManager.insertMessage(hua, "text", "嗨");

        reportMenu(detail, 0);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.dbManager.getChatThreads().isEmpty();
            }
        });
        assertEquals("已封鎖", ShadowToast.getTextOfLatestToast());
        Intent home = shadowOf(detail).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is started with FLAG_ACTIVITY_CLEAR_TOP, so the activities above it are cleared.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(apiAs(me, "getBlockedUser").contains("\"userID\":\"" + hua + "\""));
    }

    @Test
    public void reportAndBlockConfirmsBeforeGoingHome() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        final UserDetailActivity detail = cacheAndOpen(hua);

        reportMenu(detail, 1);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return "檢舉成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("檢舉成功", shadowOf(dialog).getTitle().toString());
        // While the success alert is open, no activity has been started yet.
        assertNull(shadowOf(detail).peekNextStartedActivity());
        assertTrue(apiAs(me, "getBlockedUser").contains("\"userID\":\"" + hua + "\""));
        assertEquals(Arrays.asList(me + " reported user " + hua), StubServer.getReports());

        // Only the alert's positive button goes on to start HomeActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void albumRowOpensTheGridAndItsPictureOrSaysThereIsNone() {
        registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        apiAs(hua, "updateUserInfoAction", "album", "[\"a1.jpg\",\"a2.jpg\"]");
        UserDetailActivity detail = cacheAndOpen(hua);

        detail.publicAlbumRowView.performClick();
        AlbumCollectionActivity album = Robolectric.buildActivity(AlbumCollectionActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals(2, album.gridView.getChildCount());
        // Tapping grid position 1 opens the viewer on the whole album, starting at index 1.
        album.gridView.performItemClick(album.gridView.getChildAt(1), 1, 0);
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(Arrays.asList("a1.jpg", "a2.jpg"), viewer.getStringArrayListExtra("IMAGE_FILE_PATH_ARRAY"));
        assertEquals(1, viewer.getIntExtra("INITIAL_IMAGE_POSTION", -1));

        UserDetailActivity empty = cacheAndOpen(createUser("wei@mail.example", "小偉", "male"));
        assertEquals("相簿裡還沒有相片", empty.publicAlbumRowView.remindTextView.getText().toString());
        // An empty album shows its reminder, and tapping it only toasts.
        empty.publicAlbumRowView.performClick();
        assertEquals("沒有公開的相片", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    /** Opens the user's posts from the profile's moments row. */
    private static UserPostActivity openPosts(String userID) {
        UserDetailActivity detail = cacheAndOpen(userID);
        detail.momentsRowView.performClick();
        final UserPostActivity posts = Robolectric.buildActivity(UserPostActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The list is read only after the first data has arrived and paging has stopped.
                return posts.hasGotData && Singleton.postDataObject.noMoreUserPosts;
            }
        });
        return posts;
    }

    @Test
    public void userPostsPageUntilAShortPageOrShowNoData() {
        String hua = huaWritesPosts(12);
        UserPostActivity posts = openPosts(hua);
        assertEquals("小華", posts.getActionBar().getTitle().toString());
        // All twelve posts are listed newest first, so paging went on past the first page.
        assertEquals(12, posts.userPostAdapter.getCount());
        assertEquals("文11", text(posts.userPostListView.getRefreshableView().getChildAt(0), R.id.messageTextView));
        assertEquals("文0", text(posts.userPostListView.getRefreshableView().getChildAt(11), R.id.messageTextView));
        assertEquals(View.GONE, posts.noDataView.getVisibility());

        UserPostActivity none = openPosts(createUser("wei@mail.example", "小偉", "male"));
        assertEquals(0, none.userPostAdapter.getCount());
        assertEquals(View.VISIBLE, none.noDataView.getVisibility());
    }

    @Test
    public void profilePhotoOpensTheViewerOnIt() {
        registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        apiAs(hua, "updateUserInfoAction", "picture", "face.jpg");
        UserDetailActivity detail = cacheAndOpen(hua);

        detail.userInfoView.pictureImageView.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Arrays.asList("face.jpg"), intent.getStringArrayListExtra("IMAGE_FILE_PATH_ARRAY"));
        // The viewer is told it is browsing profile pictures and shows "1/1" for the single photo.
        assertTrue(intent.getBooleanExtra("IS_BROWSING_USER_PROFILE_PICTURES", false));
        MultiPhotoViewerActivity viewer = Robolectric.buildActivity(MultiPhotoViewerActivity.class, intent).setup().get();
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void lockedAlbumShowsTheLock() {
        PicturePreviewRowView album = new PicturePreviewRowView(RuntimeEnvironment.getApplication());
        // With the arguments shown, slot 1 is drawn from the album_lock drawable instead of a
        // picture.
        album.reloadPictures(new JSONArray(Arrays.asList("a1.jpg")), false, "", false);
        assertEquals(R.drawable.album_lock, shadowOf(album.photoImageView1.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void headerOfAUserNotCachedYetStaysAsItIs() {
        registerApp("ming@mail.example", "小明", "male");
        UserInfoView header = new UserInfoView(RuntimeEnvironment.getApplication());
        // createUser only creates the user on the server, so the user is not in the cache, and the
        // name field stays empty.
        header.reloadUI(createUser("hua@mail.example", "小華", "female"));
        assertEquals("", text(header, R.id.nameTextView));
    }

    @Test
    public void chatButtonOpensTheChatWithThisUser() {
        registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        UserDetailActivity detail = cacheAndOpen(hua);

        detail.chatButton.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(hua, intent.getStringExtra("userID"));
        // The chat opens keyed by userID, stays open and is titled with the user's nickname.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertFalse(chat.isFinishing());
        assertEquals("小華", chat.getActionBar().getTitle().toString());
    }
}

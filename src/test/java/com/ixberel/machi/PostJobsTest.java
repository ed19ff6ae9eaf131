/*
 * Robolectric tests that drive the home screen's post tab and the detail, like, publish, comment,
 * report and news screens against a server seeded through apiAs. Each test registers the app user,
 * seeds users, posts, likes and comments, builds activities with Robolectric, and then polls with
 * waitUntil until the shared Singleton.postDataObject or a view reaches the expected state,
 * because loads finish asynchronously. The helpers homeOnPosts, page, feed and selfFeed find the
 * pager's fragments by their "android:switcher" tag, and messages flattens a list's rows into one
 * comparable string. The tall h3000dp qualifier lets a ListView lay out many rows as children, so
 * the tests can read rows by index.
 */
package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixberel.machi.Fragments.PostFragment;
import com.ixberel.machi.Views.EmptyView;
import com.ixberel.machi.Views.PostRow;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;

import backend.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs on posts: the three feeds on the home screen's post tab and the screens they open. */
@Config(qualifiers = "h3000dp")
public class PostJobsTest extends AppTestCase {

    /** Home on the post tab, once the hot and interested feeds have loaded. */
    private static HomeActivity homeOnPosts() {
        // setup() runs the activity up to resumed, so its views exist and the post tab container
        // can be clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.postTabContainer).performClick();
        // Both flags must be set before the test reads rows, so the hot and interested feeds have
        // finished paging; the self feed has its own wait in selfFeed.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.postDataObject.noMoreHotPost && Singleton.postDataObject.noMoreInterestedPosts;
            }
        });
        return home;
    }

    /** The root of the feed on pager page 0 (hot), 1 (interested) or 2 (self). */
    private static View page(HomeActivity home, int page) {
        // FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<position>". If
        // that page's fragment has not been created yet, findFragmentByTag returns null and
        // getView throws NullPointerException.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.postFragmentViewPager + ":" + page).getView();
    }

    private static ListView feed(HomeActivity home, int page) {
        // PullToRefreshListView wraps the real ListView, and getRefreshableView returns the inner
        // list whose children are the drawn rows.
        return ((PullToRefreshListView) page(home, page).findViewById(R.id.postListView)).getRefreshableView();
    }

    /**
     * Selecting page 2 makes the ViewPager create the self feed's fragment, because with the
     * default offscreen limit only pages 0 and 1 exist at first. The helper then waits for
     * noMoreMyPosts before it returns the list.
     */
    private static ListView selfFeed(HomeActivity home) {
        ((ViewPager) home.findViewById(R.id.postFragmentViewPager)).setCurrentItem(2);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.postDataObject.noMoreMyPosts;
            }
        });
        return feed(home, 2);
    }

    /** The messages of the list's post rows, then "footer" for its last row. */
    private static String messages(ListView list) {
        // Idling the main looper first runs any posted adapter and layout work, so the children
        // read below match the data.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A post row adds its message and a comma, and the EmptyView footer adds "footer" with
            // no comma. For example, three posts give "林,華二,華一,footer". Only rows that have been
            // laid out are counted.
            b.append(row instanceof EmptyView ? "footer" : text(row, R.id.messageTextView) + ",");
        }
        return b.toString();
    }

    /**
     * Builds the detail screen from the captured intent and waits until its post holds the given
     * number of comments. With 0 the condition can hold as soon as postObject is set.
     */
    private static PostDetailActivity open(Intent intent, final int comments) {
        final PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return detail.postObject.comments.size() == comments;
            }
        });
        return detail;
    }

    @Test
    public void feedsShowHotInterestedAndOwnPosts() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        String lin = createUser("lin@mail.example", "小林", "female");
        String wei = createUser("wei@mail.example", "小偉", "male");
        apiAs(hua, "postAction", "message", "華一", "picture", "");
        apiAs(hua, "postAction", "message", "華二", "picture", "");
        apiAs(lin, "postAction", "message", "林", "picture", "");
        apiAs(wei, "postAction", "message", "偉", "picture", "");
        apiAs(me, "postAction", "message", "我的", "picture", "");
        apiAs(me, "addInterestAction", "targetUserID", hua);
        HomeActivity home = homeOnPosts();

        // The hot feed lists the two female users' posts newest first and leaves out both the app
        // user's post and wei's.
        assertEquals("林,華二,華一,footer", messages(feed(home, 0)));
        // The interested feed holds only the posts of hua, the one user the app user added
        // interest in.
        assertEquals("華二,華一,footer", messages(feed(home, 1)));
        assertEquals("我的,footer", messages(selfFeed(home)));
        assertEquals("小華", text(feed(home, 1).getChildAt(0), R.id.nickNameTextView));
    }

    @Test
    public void hotFeedPagesUntilAShortPageAndAnEmptyFeedSaysSo() {
        // The expected order puts the eleven posts newest first, from 文10 down to 文0.
        huaWritesPosts(11);
        // The app user likes P1, yet the interested feed stays empty, so a like does not add the
        // author to that feed.
        apiAs(Singleton.myUserID(), "likePostAction", "postID", "P1");
        HomeActivity home = homeOnPosts();

        // All eleven posts appear, so paging kept asking for pages until one came back short.
        assertEquals("文10,文9,文8,文7,文6,文5,文4,文3,文2,文1,文0,footer", messages(feed(home, 0)));
        assertEquals(0, feed(home, 1).getAdapter().getCount());
        // The empty interested page shows its noDataView, while the filled hot page keeps it
        // hidden.
        assertEquals(View.VISIBLE, page(home, 1).findViewById(R.id.noDataView).getVisibility());
        assertEquals(View.GONE, page(home, 0).findViewById(R.id.noDataView).getVisibility());
    }

    @Test
    public void footerDrawnAgainWhileTheNextPageLoadsAsksForItOnce() {
        huaWritesPosts(11);
        HomeActivity home = homeOnPosts();
        // as when only the first page has come
        Singleton.postDataObject.hotPosts.remove(10);
        Singleton.postDataObject.noMoreHotPost = false;
        PostFragment hot = (PostFragment) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.postFragmentViewPager + ":0");
        // getFooterView is called twice in a row, as if the footer were drawn again before the
        // first request has answered.
        hot.getFooterView();
        hot.getFooterView();
        // The first wait lets the single expected page come back and restore eleven posts.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.postDataObject.hotPosts.size() >= 11;
            }
        });
        // The test then waits up to 1500 ms more, stopping early if a duplicate page has pushed
        // the count past 11.
        final long end = System.currentTimeMillis() + 1500;
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.postDataObject.hotPosts.size() > 11 || System.currentTimeMillis() > end;
            }
        });
        // Exactly eleven rows show that the second footer draw sent no second request.
        assertEquals("文10,文9,文8,文7,文6,文5,文4,文3,文2,文1,文0,footer", messages(feed(home, 0)));
    }

    @Test
    public void aRowShowingAPicturedPostAgainShowsItsPicture() {
        registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        apiAs(hua, "postAction", "message", "圖", "picture", "hp.jpg");
        apiAs(hua, "postAction", "message", "字", "picture", "");
        // The hot feed is newest first, so child 1 is the row holding the pictured post 圖.
        PostRow row = (PostRow) feed(homeOnPosts(), 0).getChildAt(1);
        // The row is redrawn first with 字 (hot index 0, no picture) and then with 圖 (hot index 1).
        // The picture view hidden for 字 must be shown again.
        row.reloadUI(Singleton.postDataObject.getPostObject("hot", 0));
        row.reloadUI(Singleton.postDataObject.getPostObject("hot", 1));
        assertEquals(View.VISIBLE, row.findViewById(R.id.postImageView).getVisibility());
    }

    @Test
    public void publishWithAPictureUploadsItAndShowsItInOwnPosts() throws Exception {
        String me = registerApp("ming@mail.example", "小明", "male");
        HomeActivity home = homeOnPosts();
        selfFeed(home);
        // The self feed is empty before publishing, so its noDataView is visible.
        assertEquals(View.VISIBLE, page(home, 2).findViewById(R.id.noDataView).getVisibility());
        shadowOf(home).clickMenuItem(R.id.action_item0);
        // The menu item starts PublishPostActivity for a result. The captured request is delivered
        // back to home at the end of the test.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        final PublishPostActivity publish = Robolectric.buildActivity(PublishPostActivity.class, request).setup().get();

        // A message of only spaces is rejected with a toast and is not sent.
        publish.messageEditText.setText("  ");
        shadowOf(publish).clickMenuItem(R.id.action_post);
        assertEquals("內容不可空白", ShadowToast.getTextOfLatestToast());

        publish.photoImageView.performClick();
        // Tapping the photo opens a chooser, and item 0 must start an ACTION_PICK request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A real 40×30 JPEG is written into the media folder, so the picked Uri points to a file
        // that can be decoded and uploaded.
        File file = new File(Singleton.getExternalMediaFolderPath() + "picked.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // picture stays an empty string until the upload has finished and set the stored
                // name.
                return !publish.picture.equals("");
            }
        });
        // The upload host must serve both the picture and a copy with the THUMBNAIL_ prefix. Each
        // check reads a single byte.
        assertTrue(new URL("http://uploads.example/" + publish.picture).openStream().read() != -1);
        assertTrue(new URL("http://uploads.example/THUMBNAIL_" + publish.picture).openStream().read() != -1);

        publish.messageEditText.setText("今天天氣好");
        shadowOf(publish).clickMenuItem(R.id.action_post);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // Posting finishes the activity once the server accepts the post. RESULT_OK and
                // the stored postPicture are checked after that.
                return publish.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        assertTrue(apiAs(me, "getUserPost", "targetUserID", me).contains("\"postPicture\":\"" + publish.picture + "\""));

        // Giving home RESULT_OK for the original request makes it reload, and the self feed then
        // shows the new post with its picture.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        ListView self = selfFeed(home);
        assertEquals("今天天氣好,footer", messages(self));
        assertEquals(View.VISIBLE, self.getChildAt(0).findViewById(R.id.postImageView).getVisibility());
        assertEquals(publish.picture, Singleton.postDataObject.getPostObject("self", 0).postPicture);
        assertEquals(View.GONE, page(home, 2).findViewById(R.id.noDataView).getVisibility());
    }

    @Test
    public void likeCountsOnceThenOpensTheLikers() {
        String me = registerApp("ming@mail.example", "小明", "male");
        final String hua = createUser("hua@mail.example", "小華", "female");
        apiAs(hua, "postAction", "message", "華的文", "picture", "");
        apiAs(createUser("lin@mail.example", "小林", "female"), "likePostAction", "postID", "P1");
        apiAs(me, "addInterestAction", "targetUserID", hua);
        HomeActivity home = homeOnPosts();
        View row = feed(home, 0).getChildAt(0);
        // lin's earlier like gives the starting count of one.
        assertEquals("1 讚", text(row, R.id.likeCountTextView));
        // the interested feed loads the same post again
        Result interested = new Result();
        ConnectionService.getPost("interested", true, interested);
        await(interested);

        row.findViewById(R.id.likeButton).performClick();
        // The like is shown at once in the row, raising the count from 1 to 2.
        assertEquals("2 讚", text(row, R.id.likeCountTextView));
        row.performClick();
        assertEquals("2 讚", text(open(shadowOf(home).getNextStartedActivity(), 0).postRow, R.id.likeCountTextView));
        assertEquals("已按讚", ShadowToast.getTextOfLatestToast());
        // the interested feed's row, drawn before the like, is redrawn and likes nothing twice
        View second = feed(home, 1).getChildAt(0);
        second.findViewById(R.id.likeButton).performClick();
        assertEquals("2 讚", text(second, R.id.likeCountTextView));
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The author's badge must reach exactly 2, one for lin's like and one for the app
                // user's. A third like would keep this condition from ever holding.
                return apiAs(hua, "getSelfInfo").contains("\"postNewsBadge\":2");
            }
        });
        assertTrue(apiAs(me, "getPostLike", "postID", "P1").contains("\"userID\":\"" + me + "\""));

        // Tapping like on a post already liked opens PostLikeActivity for P1 and leaves the count
        // at 2.
        row.findViewById(R.id.likeButton).performClick();
        Intent likers = shadowOf(home).getNextStartedActivity();
        assertEquals(PostLikeActivity.class.getName(), likers.getComponent().getClassName());
        assertEquals("P1", likers.getStringExtra("postID"));
        assertEquals("2 讚", text(row, R.id.likeCountTextView));
    }

    @Test
    public void likersOpenOtherProfilesOrSayNoOneLiked() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        String lin = createUser("lin@mail.example", "小林", "female");
        apiAs(hua, "postAction", "message", "華的文", "picture", "");
        apiAs(hua, "postAction", "message", "沒人讚", "picture", "");
        apiAs(lin, "likePostAction", "postID", "P1");
        apiAs(me, "likePostAction", "postID", "P1");
        HomeActivity home = homeOnPosts();

        // Newest first, child 1 is P1, the post with two likes; child 0 is the unliked 沒人讚.
        feed(home, 0).getChildAt(1).findViewById(R.id.likeCountTextView).performClick();
        final PostLikeActivity likers = Robolectric.buildActivity(PostLikeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return likers.postLikeListView.getChildCount() == 2;
            }
        });
        // Child 0 is the app user, whose row opens nothing. Child 1 is lin, whose row opens lin's
        // profile.
        likers.postLikeListView.getChildAt(0).performClick();
        assertNull(shadowOf(likers).getNextStartedActivity());
        likers.postLikeListView.getChildAt(1).performClick();
        assertEquals(lin, shadowOf(likers).getNextStartedActivity().getStringExtra("userID"));
        assertEquals(View.GONE, likers.noDataView.getVisibility());
        likers.finish();

        // Opening the likers of the unliked post must end with noDataView visible and no rows.
        feed(home, 0).getChildAt(0).findViewById(R.id.likeCountTextView).performClick();
        final PostLikeActivity none = Robolectric.buildActivity(PostLikeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return none.noDataView.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, none.postLikeListView.getChildCount());
    }

    @Test
    public void detailShowsThePostAndTheServersComments() {
        registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        String lin = createUser("lin@mail.example", "小林", "female");
        apiAs(hua, "postAction", "message", "華的文", "picture", "");
        apiAs(lin, "commentAction", "postID", "P1", "comment", "先搶");
        apiAs(hua, "commentAction", "postID", "P1", "comment", "謝謝");
        HomeActivity home = homeOnPosts();
        // The feed row already shows the server's comment count of two.
        assertEquals("2 留言", text(feed(home, 0).getChildAt(0), R.id.commentCountTextView));

        feed(home, 0).getChildAt(0).performClick();
        PostDetailActivity detail = open(shadowOf(home).getNextStartedActivity(), 2);
        ListView list = detail.commentListView;
        // Child 0 of the comment list is the post itself. Its comments follow newest first: hua's
        // 謝謝, then lin's 先搶.
        assertEquals("華的文", text(list.getChildAt(0), R.id.messageTextView));
        assertEquals("謝謝", text(list.getChildAt(1), R.id.messageTextView));
        assertEquals("小華", text(list.getChildAt(1), R.id.nameTextView));
        assertEquals("先搶", text(list.getChildAt(2), R.id.messageTextView));
        assertEquals("2 留言", text(detail.postRow, R.id.commentCountTextView));
    }

    @Test
    public void commentIsCheckedThenSentAndPrepended() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        apiAs(hua, "postAction", "message", "華的文", "picture", "");
        apiAs(hua, "commentAction", "postID", "P1", "comment", "自己留");
        HomeActivity home = homeOnPosts();

        // The comment button opens the detail screen with the comment dialog already showing.
        feed(home, 0).getChildAt(0).findViewById(R.id.commentButton).performClick();
        final PostDetailActivity detail = open(shadowOf(home).getNextStartedActivity(), 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Done with an empty field opens an alert and sends nothing.
        dialog.findViewById(R.id.doneButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("不可為空!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((TextView) dialog.findViewById(R.id.commentEditText)).setText(" 真好\n看 ");
        assertEquals("244", text(dialog.getWindow().getDecorView(), R.id.remainingCountTextView));
        // The raw text " 真好\n看 " is trimmed and its newline becomes a space, so "真好 看" is sent.
        dialog.findViewById(R.id.doneButton).performClick();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return detail.postObject.comments.size() == 2;
            }
        });
        // Idling lets the dismissal of the dialog run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The new comment is inserted at child 1, right below the post row, and the count goes
        // from 1 to 2.
        assertEquals("真好 看", text(detail.commentListView.getChildAt(1), R.id.messageTextView));
        assertEquals("2 留言", text(detail.postRow, R.id.commentCountTextView));
        assertTrue(apiAs(me, "getComment", "postID", "P1").startsWith("[{\"comment\":\"真好 看\""));
    }

    @Test
    public void commentOnAVanishedPostEndsWithTheNetworkToast() {
        registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        apiAs(hua, "postAction", "message", "華的文", "picture", "");
        HomeActivity home = homeOnPosts();
        feed(home, 0).getChildAt(0).performClick();
        PostDetailActivity detail = open(shadowOf(home).getNextStartedActivity(), 0);
        // The post is deleted on the server after the detail screen has loaded, so the next
        // comment must fail.
        apiAs(hua, "deletePostAction", "postID", "P1");

        shadowOf(detail).clickMenuItem(R.id.action_item1);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.commentEditText)).setText("還在嗎");
        dialog.findViewById(R.id.doneButton).performClick();
        // The failure ends with the network toast, closes the dialog and adds no comment locally.
        assertEquals("網路不穩定，請稍後再試", waitForToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, detail.postObject.comments.size());
    }

    @Test
    public void ownPostIsDeletedFromTheFeedAndFromItsDetail() {
        String me = registerApp("ming@mail.example", "小明", "male");
        apiAs(me, "postAction", "message", "我的一", "picture", "");
        apiAs(me, "postAction", "message", "我的二", "picture", "");
        HomeActivity home = homeOnPosts();
        ListView self = selfFeed(home);

        // For the app user's own post, the report button offers only the delete item.
        self.getChildAt(0).findViewById(R.id.reportButton).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("刪除"), Arrays.asList(shadowOf(picker).getItems()));
        shadowOf(picker).clickOnItem(0);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The 完成 toast marks that the delete has finished.
                return "完成".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The newest post, 我的二, is gone, and 我的一 is left on its own.
        assertEquals("我的一,footer", messages(self));
        assertFalse(apiAs(me, "getUserPost", "targetUserID", me).contains("我的二"));

        // The remaining post was written first, so it is P1; deleting it from the detail screen
        // finishes that screen.
        self.getChildAt(0).performClick();
        final PostDetailActivity detail = open(shadowOf(home).getNextStartedActivity(), 0);
        detail.postRow.findViewById(R.id.reportButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return detail.isFinishing();
            }
        });
        assertEquals("[]", apiAs(me, "getUserPost", "targetUserID", me));
        // Deleting also removes P1 from the cached post data.
        assertNull(Singleton.postDataObject.getPostObject("P1"));
    }

    @Test
    public void reportingAnotherPostShowsTheSuccessDialog() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        apiAs(hua, "postAction", "message", "華的文", "picture", "");
        HomeActivity home = homeOnPosts();

        feed(home, 0).getChildAt(0).findViewById(R.id.reportButton).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // For another user's post, the picker offers only the report item.
        assertEquals(Arrays.asList("檢舉"), Arrays.asList(shadowOf(picker).getItems()));
        shadowOf(picker).clickOnItem(0);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The report ends in an alert titled 檢舉成功, which the test waits for.
                return "檢舉成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            }
        });
        assertEquals("我們已收到你的檢舉。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The stub server records the report as one line naming the reporter, the post and its
        // author.
        assertEquals(Arrays.asList(me + " reported post P1 of " + hua), StubServer.getReports());
    }

    @Test
    public void postPictureOpensTheViewerOnIt() {
        registerApp("ming@mail.example", "小明", "male");
        apiAs(createUser("hua@mail.example", "小華", "female"), "postAction", "message", "華的文", "picture", "hp.jpg");
        HomeActivity home = homeOnPosts();

        feed(home, 0).getChildAt(0).findViewById(R.id.postImageView).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MultiPhotoViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList("hp.jpg"), intent.getStringArrayListExtra("IMAGE_FILE_PATH_ARRAY"));
        // The test expects 3 as the album-type extra.
        assertEquals(3, intent.getIntExtra("EXTRA_ALBUM_TYPE", -1));
    }

    @Test
    public void authorOpensTheirProfileButOneselfDoesNot() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        apiAs(hua, "postAction", "message", "華的文", "picture", "");
        apiAs(me, "postAction", "message", "我的", "picture", "");
        HomeActivity home = homeOnPosts();

        // Tapping another author's nickname opens that user's profile, keyed by userID.
        feed(home, 0).getChildAt(0).findViewById(R.id.nickNameTextView).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(hua, intent.getStringExtra("userID"));
        UserDetailActivity profile = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        assertEquals("小華", profile.getActionBar().getTitle().toString());

        // On the app user's own post, tapping the head image starts nothing.
        selfFeed(home).getChildAt(0).findViewById(R.id.headImageView).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void postNewsListsLikesAndCommentsAndClearsTheBadge() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        apiAs(me, "postAction", "message", "我的文", "picture", "");
        apiAs(hua, "likePostAction", "postID", "P1");
        apiAs(hua, "commentAction", "postID", "P1", "comment", "讚喔");
        HomeActivity home = homeOnPosts();
        // Switching to the self info tab loads the news badge: one like plus one comment gives 2.
        home.findViewById(R.id.selfInfoTabContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Singleton.preferences.getInt("postNewsBadge", 0));

        home.findViewById(R.id.myPostCommentButton).performClick();
        final PostNewsActivity news = Robolectric.buildActivity(PostNewsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The news screen is read only after both entries have loaded.
                return news.postNewsArray.size() == 2;
            }
        });
        ListView list = news.postNewsListView.getRefreshableView();
        shadowOf(Looper.getMainLooper()).idle();
        // Entries are newest first, the comment before the like, and the EmptyView footer follows
        // at child 2.
        assertEquals("小華 回應了你的動態：讚喔", text(list.getChildAt(0), R.id.messageTextView));
        assertEquals("小華 對你的動態按讚", text(list.getChildAt(1), R.id.messageTextView));
        assertTrue(list.getChildAt(2) instanceof EmptyView);
        // Opening the news screen sets the badge to 0 both in preferences and on the server.
        assertEquals(0, Singleton.preferences.getInt("postNewsBadge", -1));
        assertTrue(apiAs(me, "getSelfInfo").contains("\"postNewsBadge\":0"));

        list.getChildAt(0).performClick();
        // Tapping the comment entry opens the detail of the app user's post with its one comment.
        PostDetailActivity detail = open(shadowOf(news).getNextStartedActivity(), 1);
        assertFalse(detail.isFinishing());
        assertEquals("我的文", text(detail.postRow, R.id.messageTextView));
    }
}

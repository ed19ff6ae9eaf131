/*
 * Drives the chat features end to end through real activities. Each test registers the app user,
 * creates partners on the server with createUser and sends messages with send. It then opens
 * HomeActivity's chat tab or a ChatActivity through Robolectric controllers and clicks views as a
 * user would. Results are checked on screen, by reading rows with rows and shown, and on the
 * server, by rereading all messages with server and waitServer. Answers arrive on other threads,
 * so every check that depends on them goes through waitUntil, which keeps the main looper moving.
 * The package-level helpers at the end are shared with another test class.
 */
package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberel.machi.Views.AudioMessageRow;
import com.ixberel.machi.Views.GiftRow;
import com.ixberel.machi.Views.ImageMessageRow;
import com.ixberel.machi.Views.MessageRow;
import com.ixberel.machi.Views.ScalableImageView;
import com.ixberel.machi.Views.UserListRow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import backend.StubServer;

/**
 * The chat jobs (notes/ui.md §1, 35-55), each started the way a user starts it.
 */
public class ChatJobsTest extends AppTestCase {

    @Test
    public void chatListShowsPartnersNewestFirstAndOpensAChat() {
        String me = registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        String bob = createUser("bob@mail.example", "Bob", "male");
        send(mei, me, "text", "你好");
        send(bob, me, "sticker", "bigbro_01.png");
        send(bob, me, "audio", "v.m4a");
        // Two threads, not three messages: Bob's sticker and audio fold into one thread with mei's
        // text forming the other.
        HomeActivity home = openChatTab(2);

        UserListRow first = thread(home, 0), second = thread(home, 1);
        // Bob comes first because his audio is the newest message. The preview shows the audio
        // label rather than the file name, and his badge counts both unread messages.
        assertEquals("Bob|" + home.getString(R.string.audio) + "|2", first.nameTextView.getText() + "|" + first.signatureTextView.getText() + "|" + first.badgeTextView.getText());
        assertEquals("小美|你好|1", second.nameTextView.getText() + "|" + second.signatureTextView.getText() + "|" + second.badgeTextView.getText());
        // The tab badge sums unread messages over all threads: 2 from Bob plus 1 from mei gives 3.
        assertEquals("3", ((TextView) home.findViewById(R.id.chatBadgeTextView)).getText().toString());

        second.performClick();
        assertStarted(home, ChatActivity.class, mei);
        // Tapping the row opens the chat, while tapping the picture opens the profile;
        // assertStarted also checks the target id and the flag for each.
        first.pictureImageView.performClick();
        assertStarted(home, UserDetailActivity.class, bob);
    }

    @Test
    public void searchFiltersThreadsByNicknameUntilTheKeyboardCloses() {
        String me = registerApp("ming@mail.example", "阿明", "female");
        send(createUser("mei@mail.example", "小美", "female"), me, "text", "1");
        send(createUser("bob@mail.example", "Bob", "male"), me, "text", "2");
        send(createUser("meimei@mail.example", "美美", "female"), me, "text", "3");
        HomeActivity home = openChatTab(3);

        // typed while the keyboard is up: no layout pass runs in between
        EditText search = (EditText) home.findViewById(R.id.searchBar);
        // Matching is on nickname. This query hits two partners, who stay in newest-first order,
        // so the last sender is listed first.
        search.setText("美");
        assertEquals("美美,小美", threadNames(home));
        // Matching ignores case: upper-case BOB still finds Bob.
        search.setText("BOB");
        assertEquals("Bob", threadNames(home));
        thread(home, 0).performLongClick();
        assertNull("no delete while searching", ShadowAlertDialog.getLatestAlertDialog());
        // A query that matches nobody leaves an empty list, not the full one.
        search.setText("陳");
        assertEquals("", threadNames(home));

        // Robolectric has no keyboard, so the next layout finds it closed and clears the search
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", search.getText().toString());
        // Once the search is cleared all three threads return, newest sender first.
        assertEquals("美美,Bob,小美", threadNames(home));
    }

    @Test
    public void longPressDeletesOneThreadHereAndOnTheServer() {
        final String me = registerApp("ming@mail.example", "阿明", "female");
        send(createUser("mei@mail.example", "小美", "female"), me, "text", "你好");
        send(createUser("bob@mail.example", "Bob", "male"), me, "text", "在嗎");
        HomeActivity home = openChatTab(2);

        assertTrue("the press is taken, so no chat opens", thread(home, 0).performLongClick());
        // Item 0 of the dialog deletes. Row 0 is the newest thread, Bob's, so only mei's thread
        // remains.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitThreads(home, "小美");
        // The badge drops from 2 to 1 because the deleted thread's unread message no longer
        // counts.
        assertEquals("1", ((TextView) home.findViewById(R.id.chatBadgeTextView)).getText().toString());
        // The server delete finishes after the local one, so it is polled: the deleted message
        // goes while the kept one stays.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return !server(me).contains("在嗎");
            }
        });
        assertTrue(server(me).contains("你好"));
    }

    @Test
    public void moreMenuMarksAllReadThenClearsAll() {
        final String me = registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        send(mei, me, "text", "你好");
        send(mei, me, "text", "在嗎");
        send(createUser("bob@mail.example", "Bob", "male"), me, "text", "嗨");
        final HomeActivity home = openChatTab(2);

        // Item 0 of the more menu marks all as read and item 1 deletes all; each asks for
        // confirmation through a dialog first.
        moreMenu(home, 0);
        assertEquals(home.getString(R.string.all_read), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ok();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // An empty total badge is hidden (GONE) rather than showing 0.
                return home.findViewById(R.id.chatBadgeTextView).getVisibility() == View.GONE;
            }
        });
        assertEquals(View.GONE, thread(home, 1).badgeTextView.getVisibility());
        // The server must keep no message flagged unread for this user.
        assertFalse(server(me).contains("\"isRead\":0"));

        moreMenu(home, 1);
        assertEquals(home.getString(R.string.delete_all_messages), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ok();
        // No threads are left, after which the empty-state container shows.
        waitThreads(home, "");
        assertEquals(View.VISIBLE, home.findViewById(R.id.noChatContainer).getVisibility());
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // An empty JSON array means the server deleted every message for this user as
                // well.
                return server(me).equals("[]");
            }
        });
    }

    @Test
    public void openingAConversationReadsItAndShowsFriendshipToMen() {
        String me = registerApp("ming@mail.example", "阿明", "male");
        final String mei = createUser("mei@mail.example", "小美", "female");
        send(mei, me, "text", "早安");
        send(mei, me, "text", "在嗎");
        // Fetching stores both messages locally, so the badge reads 2 before any chat opens.
        fetch();
        assertEquals(2, Singleton.dbManager.getChatTotalBadge());

        final ChatActivity chat = openChat(mei).get();
        assertEquals("小美", chat.getActionBar().getTitle().toString());
        List<MessageRow> rows = rows(chat);
        assertEquals(2, rows.size());
        // The first row starts with a date header for today ahead of its text; the second, from
        // the same day, gets none.
        assertTrue(shown(rows.get(0)).startsWith(Singleton.toDateString(Singleton.getCurrentTimestamp()) + "|早安|"));
        assertTrue(shown(rows.get(1)).startsWith("在嗎|"));
        // Opening the chat clears the local badge at once, while the server update follows later
        // and is seen from the sender's side.
        assertEquals(0, Singleton.dbManager.getChatTotalBadge());
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return !server(mei).contains("\"isRead\":0");
            }
        });
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The app user is male here, so the friendship value shows; with no gifts yet it
                // is 0.
                return shown(chat.findViewById(R.id.machiValueContainer)).equals(chat.getString(R.string.friendship) + ": 0");
            }
        });
    }

    @Test
    public void textIsSentByTheButtonOrTheReturnKey() {
        String me = registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        ChatActivity chat = openChat(mei).get();
        // For a female app user the friendship row stays hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.machiValueContainer).getVisibility());

        type(chat, "你好啊");
        // Once text is typed, the audio button is hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.audioButton).getVisibility());
        chat.findViewById(R.id.sendButton).performClick();
        // The input clears at once, before the server answers.
        assertEquals("", input(chat).getText().toString());
        waitTime(chat, 0); // sent, as the time under it shows, before the next one
        // The return key also sends, and the stored content has the leading spaces and the newline
        // trimmed.
        type(chat, "  再見\n");
        waitServer(mei, "\"content\":\"再見\"");
        waitServer(mei, "你好啊");
        waitTime(chat, 1);
        // Rows are ordered oldest first, so the text sent with the button is row 0.
        assertTrue(shown(rows(chat).get(0)).contains("|你好啊|"));
    }

    @Test
    public void draftIsKeptPerPartner() {
        registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        String bob = createUser("bob@mail.example", "Bob", "male");
        ActivityController<ChatActivity> first = openChat(mei);
        type(first.get(), "晚點聊");
        // The first chat is fully destroyed before the next opens, so the draft must outlive the
        // activity; openChat's 300 ms idle covers the 150 ms draft restore.
        first.pause().stop().destroy();

        // Another partner's chat starts empty; only the same partner's chat gets the text back.
        assertEquals("", input(openChat(bob).get()).getText().toString());
        assertEquals("晚點聊", input(openChat(mei).get()).getText().toString());
    }

    @Test
    public void stickerPanelInsertsEmojiAndSendsStickers() {
        registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        ChatActivity chat = openChat(mei).get();
        type(chat, "好");
        // Opening the panel hides the action bar; it comes back once a choice closes the panel.
        GridView grid = stickerPanel(chat);
        assertFalse(chat.getActionBar().isShowing());
        // The panel opens on the emoji set, which has 84 cells.
        assertEquals(84, grid.getAdapter().getCount());
        grid.getChildAt(2).findViewById(R.id.backgroundButton).performClick();
        // An emoji is appended to the typed text rather than sent: cell 2 adds
        // EMOJI_SET_VALUES[2].
        assertEquals("好" + Constants.EMOJI_SET_VALUES[2], input(chat).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.getActionBar().isShowing());

        grid = stickerPanel(chat);
        // The sticker button switches the same grid to the 20-cell sticker set.
        chat.findViewById(R.id.stickerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, grid.getAdapter().getCount());
        // A sticker is sent at once; cell 4 is the fifth, so its file name ends in 05.
        grid.getChildAt(4).findViewById(R.id.backgroundButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.getActionBar().isShowing());
        waitServer(mei, "\"type\":\"sticker\",\"content\":\"bigbro_05.png\"");
        assertEquals(1, rows(chat).size());
        // The typed text stays in the input: only the sticker reaches the server, and it is the
        // single row.
        assertFalse(server(mei).contains("好"));
    }

    @Test
    public void heldRecordButtonSendsAVoiceMessageThroughS3() throws Exception {
        registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        ChatActivity chat = openChat(mei).get();
        chat.findViewById(R.id.audioButton).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.recordView).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.messageInputView).getVisibility());

        // A 0 ms hold is refused with a toast and sends nothing.
        record(chat, 0);
        assertEquals(chat.getString(R.string.record_too_short), ShadowToast.getTextOfLatestToast());
        // A 2200 ms hold is long enough to send; the name of the recorder's output file becomes
        // the message content.
        String name = new File(record(chat, 2200)).getName();
        waitServer(mei, "\"type\":\"audio\",\"content\":\"" + name + "\"");
        // The uploaded object holds the bytes that record() wrote, so the file itself went up, not
        // just its name.
        assertEquals("voice of " + name, hostFile("uploads.example", name));
        assertEquals(1, rows(chat).size());
        assertTrue(rows(chat).get(0) instanceof AudioMessageRow);

        // cancelButton leaves record mode and brings back the text input.
        chat.findViewById(R.id.cancelButton).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.messageInputView).getVisibility());
    }

    @Test
    public void cancelledHoldStopsRecording() {
        registerApp("ming@mail.example", "阿明", "female");
        ChatActivity chat = openChat(createUser("mei@mail.example", "小美", "female")).get();
        chat.findViewById(R.id.audioButton).performClick();
        View button = chat.findViewById(R.id.recordButton);
        final View prompt = chat.findViewById(R.id.recordingPromptView);
        // ACTION_DOWN starts recording; the prompt appears through posted work, so the test waits
        // for it.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return prompt.getVisibility() == View.VISIBLE;
            }
        });
        // ACTION_CANCEL, sent when a touch is taken away, must end recording like a release: 400
        // ms later the prompt is gone and the button is enabled.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, prompt.getVisibility());
        assertTrue(button.isEnabled());
    }

    @Test
    public void emojiDrawnAsTheChatClosesStillDecodes() {
        registerApp("ming@mail.example", "阿明", "female");
        ActivityController<ChatActivity> chat = openChat(createUser("mei@mail.example", "小美", "female"));
        GridView grid = stickerPanel(chat.get());
        // The activity is destroyed before the adapter draws any cell, so the emoji must still
        // decode without a live chat.
        chat.pause().stop().destroy();
        // getView is called directly with no convertView, so a fresh cell is built after destroy
        // rather than reused.
        final ImageView emoji = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.stickerImageView);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return ((BitmapDrawable) emoji.getDrawable()).getBitmap() != null;
            }
        });
    }

    @Test
    public void tappedVoiceMessagePlaysWithACountdown() throws Exception {
        String mei = receiveVoice("hello.m4a");
        // Every media source reports 5000 ms, which matches the duration receiveVoice registered
        // for the file.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        ChatActivity chat = openChat(mei).get();
        // Before playback the row shows the full length: 5000 ms reads as 0:05.
        waitRow(chat, 0, "0:05");

        // Tapping plays the file from the media folder, and the row counts down from 0:05 to 0:04.
        tap(rows(chat).get(0));
        assertEquals(Singleton.getExternalMediaFolderPath() + "hello.m4a", chat.getPlayingAudioFilePath());
        waitRow(chat, 0, "0:04");
        // A second tap on the playing row stops it; the playing path is cleared and the row
        // returns to the full length.
        tap(rows(chat).get(0));
        assertEquals("", chat.getPlayingAudioFilePath());
        waitRow(chat, 0, "0:05");
    }

    @Test
    public void voiceMessageThePlayerCannotReadIsLetGo() throws Exception {
        String mei = receiveVoice("noise.m4a");
        // the player has no media for the file, and fails each call a device's player refuses
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // ASSERT makes any call the player's current state does not allow throw, so the
                // row must give up quietly rather than crash.
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
        ChatActivity chat = openChat(mei).get();
        waitRow(chat, 0, "0:05");

        // With no media available the tap starts nothing, and the row keeps showing 0:05.
        tap(rows(chat).get(0));
        assertEquals("", chat.getPlayingAudioFilePath());
        waitRow(chat, 0, "0:05");
    }

    @Test
    public void chosenAndTakenPhotosAreUploadedAndSent() throws Exception {
        registerApp("ming@mail.example", "阿明", "female");
        final String mei = createUser("mei@mail.example", "小美", "female");
        ChatActivity chat = openChat(mei).get();

        // The gallery result is uploaded and sent, and then the completion toast shows.
        pickPhoto(chat);
        waitServer(mei, "\"type\":\"image\"");
        assertEquals(chat.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        // Robolectric cannot start the camera intent (its file URI needs a media scanner), so the
        // taken picture is handed back as the camera would: written to the path the intent names
        writePng(new File(Singleton.getExternalTempImagePath()));
        // The camera result comes back with request code 200 and null data, because the picture is
        // in the file, not in the result intent.
        chat.onActivityResult(200, Activity.RESULT_OK, null);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // Splitting on the marker gives one more piece than there are matches, so 3 pieces
                // means two image messages.
                return server(mei).split("\"type\":\"image\"").length == 3;
            }
        });
        JSONArray messages = new JSONArray(server(mei));
        // Each image must be on the upload host twice: at full size and as a copy named with the
        // THUMBNAIL_ prefix.
        for (int i = 0; i < messages.length(); i++) {
            String name = messages.getJSONObject(i).getString("content");
            assertTrue(hostFile("uploads.example", name).length() > 0);
            assertTrue(hostFile("uploads.example", "THUMBNAIL_" + name).length() > 0);
        }
        // Waits for the second image row to show its send time.
        waitTime(chat, 1);
        assertTrue(rows(chat).get(0) instanceof ImageMessageRow);
    }

    @Test
    public void tappedPhotoOpensTheViewerAtThatPhoto() throws Exception {
        String me = registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        upload("a.png", png());
        upload("b.png", png());
        send(mei, me, "image", "a.png");
        send(mei, me, "text", "還有一張");
        send(mei, me, "image", "b.png");
        fetch();
        ChatActivity chat = openChat(mei).get();
        // There are three rows; waiting on index 2 waits until the last image is here and its row
        // shows a time.
        waitTime(chat, 2);

        // Row 2 is the second image. The viewer is given only the image files, with the text
        // skipped, so it opens at 2 of 2.
        tap(rows(chat).get(2));
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(Arrays.asList("a.png", "b.png"), intent.getStringArrayListExtra("IMAGE_FILE_PATH_ARRAY"));
        MultiPhotoViewerActivity viewer = Robolectric.buildActivity(MultiPhotoViewerActivity.class, intent).setup().get();
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void aPhotoShownAtOnceKeepsNoSpinnerWhileTheNextPageLoads() throws Exception {
        upload("a.png", png());
        // The synchronous load puts a.png in the image loader's cache first, so the first page can
        // show it at once.
        ImageLoader.getInstance().loadImageSync("http://uploads.example/a.png", Singleton.postImageOptions);
        MultiPhotoViewerActivity viewer = Robolectric.buildActivity(MultiPhotoViewerActivity.class, new Intent()
                .putStringArrayListExtra("IMAGE_FILE_PATH_ARRAY", new ArrayList<String>(Arrays.asList("a.png", "missing.png")))).setup().get();
        // 300 ms lets the pager lay out its first pages; the first page must have no progress ring
        // left showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ScalableImageView first = (ScalableImageView) ((ViewGroup) viewer.findViewById(R.id.viewPager)).getChildAt(0);
        assertEquals(View.GONE, first.circleProgressBar.getVisibility());
    }

    @Test
    public void aNewIntentForAnotherUserRetitlesTheChat() {
        registerApp("ming@mail.example", "阿明", "male");
        String mei = createUser("mei@mail.example", "小美", "female");
        String hua = createUser("hua@mail.example", "小華", "female");
        ActivityController<ChatActivity> controller = openChat(mei);
        Result result = new Result();
        // The second partner's profile is fetched first, as openChat does, so the title can come
        // from the cache.
        ConnectionService.getUserInfo(new ArrayList<String>(Arrays.asList(hua)), result);
        await(result);
        // A new intent is sent to the live chat rather than starting a new activity, and it must
        // switch the title.
        controller.newIntent(new Intent().putExtra("userID", hua));
        assertEquals("小華", controller.get().getActionBar().getTitle().toString());
    }

    @Test
    public void giftFromTheChatGateOpensTheChatForAMan() {
        String me = registerApp("ming@mail.example", "阿明", "male");
        String mei = createUser("mei@mail.example", "小美", "female");
        // 50 points cover the first gift cell but not the third; the first costs 10, as the final
        // 40 shows.
        StubServer.setPoint(me, 50);
        Result self = new Result();
        // Loads the 50 points into the app before the chat opens.
        ConnectionService.getSelfInfo(self);
        await(self);
        ActivityController<ChatActivity> controller = openChat(mei);
        final ChatActivity chat = controller.get();
        type(chat, "哈囉");
        chat.findViewById(R.id.sendButton).performClick();
        // A man's send opens a gate dialog instead of sending, and pickGiftButton leads to the
        // gift screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.pickGiftButton).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(2000, intent.getIntExtra("GIFT_MODE", 0));
        // The chat is paused and stopped as it would be behind the gift screen, and it is
        // restarted after the result.
        controller.pause().stop();

        final GiftActivity gifts = Robolectric.buildActivity(GiftActivity.class, intent).setup().get();
        final ListView list = (ListView) gifts.findViewById(R.id.giftListView);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return list.getChildCount() > 0;
            }
        });
        GiftRow row = (GiftRow) list.getChildAt(0);
        row.getGiftCells().get(2).performClick();
        // The third gift costs more than the 50 points held, so a not-enough dialog opens instead.
        assertEquals(gifts.getString(R.string.point_not_enough_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Picking the first gift and confirming it finishes the gift screen with a result.
        row.getGiftCells().get(0).performClick();
        ok();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return gifts.isFinishing();
            }
        });
        // The gift screen's result is passed back to the chat explicitly, because the two
        // controllers are separate.
        shadowOf(chat).receiveResult(intent, shadowOf(gifts).getResultCode(), shadowOf(gifts).getResultIntent());
        controller.restart().start().resume();

        waitServer(mei, "\"type\":\"gift\",\"content\":\"gift_1\"");
        // The gift shows as a row with its name and the +10 it adds.
        waitRow(chat, 0, "玫瑰花\n+10MP");
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The friendship value rises from 0 by the gift's 10.
                return shown(chat.findViewById(R.id.machiValueContainer)).endsWith(": 10");
            }
        });
        // With the gate now open, the draft still in the input goes through.
        chat.findViewById(R.id.sendButton).performClick();
        waitServer(mei, "哈囉");
        // 50 points minus the 10-point gift leaves 40 on the server.
        assertTrue(apiAs(me, "getSelfInfo").contains("\"point\":40"));
    }

    @Test
    public void chatGateOffersVip() {
        registerApp("ming@mail.example", "阿明", "male");
        ChatActivity chat = openChat(createUser("mei@mail.example", "小美", "female")).get();
        // For a man the audio button also hits the gate, so record mode stays hidden.
        chat.findViewById(R.id.audioButton).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.recordView).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.purchaseVipButton).performClick();
        assertEquals(PurchaseVipActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // Choosing VIP closes the dialog as it starts the purchase screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void longPressCopiesATextMessage() {
        String me = registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        send(mei, me, "text", "我的電話 0912");
        send(mei, me, "sticker", "bigbro_02.png");
        fetch();
        ChatActivity chat = openChat(mei).get();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);

        // Row 1 is a sticker: a long press copies nothing and shows no toast.
        rows(chat).get(1).performLongClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        rows(chat).get(0).performLongClick();
        assertEquals(chat.getString(R.string.copy_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("我的電話 0912", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The clipboard is emptied so the second copy can be seen to take place.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", ""));
        // A long press on the bubble itself also copies, but shows a different toast from a press
        // on the row.
        rows(chat).get(0).findViewById(R.id.messageContainer).performLongClick();
        assertEquals(chat.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
        assertEquals("我的電話 0912", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void menuAndHeadPictureOpenThePartnersProfile() {
        String me = registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        send(mei, me, "text", "你好");
        fetch();
        ChatActivity chat = openChat(mei).get();
        shadowOf(chat).clickMenuItem(R.id.action_user_info);
        assertStarted(chat, UserDetailActivity.class, mei);
        // The head picture, like the menu item, starts the profile with the partner's id and only
        // the clear-top flag.
        rows(chat).get(0).findViewById(R.id.headImageView).performClick();
        assertStarted(chat, UserDetailActivity.class, mei);
    }

    @Test
    public void rowDownloadsAMissingFileOnceTheHostHasIt() throws Exception {
        String me = registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        send(mei, me, "audio", "late.m4a");
        fetch();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is removed before the chat opens, and the original is kept so it can
        // be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<ChatActivity> first = openChat(mei);
        // The wait ends once downloadObjectDict holds nothing; the row is left at 0% with no file
        // saved.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.downloadObjectDict.isEmpty();
            }
        });
        assertEquals("0%", ((TextView) rows(first.get()).get(0).findViewById(R.id.messageInfoTextView)).getText().toString());
        assertFalse(new File(Singleton.getExternalMediaFolderPath() + "late.m4a").exists());
        first.pause().stop().destroy();

        // The network is back and the file is now on the host, so a fresh chat downloads it.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        upload("late.m4a", "late voice".getBytes());
        ChatActivity chat = openChat(mei).get();
        // The row shows a time only once the file is here, so this waits for the download.
        waitTime(chat, 0);
        // The saved file holds exactly the uploaded bytes.
        assertEquals("late voice", new Scanner(new File(Singleton.getExternalMediaFolderPath() + "late.m4a")).nextLine());
    }

    @Test
    public void unsupportedMessageOffersTheNewVersion() {
        String me = registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        // video is a message type this chat treats as unsupported.
        send(mei, me, "video", "clip.mp4");
        fetch();
        final ChatActivity chat = openChat(mei).get();
        tap(rows(chat).get(0));
        assertEquals(chat.getString(R.string.new_version_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ok();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        // Confirming starts an ACTION_VIEW intent aimed at this app's own package.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.ixberel.machi", intent.getDataString());
    }

    // ---- helpers, shared with ChatRulesTest ----

    static String send(String from, String to, String type, String content) {
        // A new random messageID on each call keeps repeated identical sends separate messages.
        return apiAs(from, "sendMessageAction", "receiverUserID", to, "type", type, "content", content,
                "messageID", UUID.randomUUID().toString());
    }

    /** Every message the server keeps for this user, as JSON. */
    static String server(String userID) {
        // afterTime 0 asks for everything, so each poll returns the user's whole history.
        return apiAs(userID, "getMessage", "afterTime", "0");
    }

    /**
     * part is matched as raw text against the JSON body, so callers spell it with JSON quotes,
     * e.g. "type":"sticker".
     */
    static void waitServer(final String userID, final String part) {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return server(userID).contains(part);
            }
        });
    }

    /** Fetches new messages into the database, as HomeActivity does. */
    static void fetch() {
        // Stores messages with no activity open, so badge counts can be read from dbManager
        // straight afterwards.
        Result result = new Result();
        ConnectionService.getMessage(result);
        assertTrue(await(result).success);
    }

    /** Registers 阿明 in the app and gives them a five-second voice message in this file from 小美; returns 小美's id. */
    static String receiveVoice(String file) throws Exception {
        String me = registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        upload(file, "voice".getBytes());
        send(mei, me, "audio", file);
        fetch();
        // The duration is registered by the path in the media folder where the app keeps the file;
        // without it the metadata lookup finds nothing.
        ShadowMediaMetadataRetriever.addMetadata(Singleton.getExternalMediaFolderPath() + file,
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        return mei;
    }

    /** Opens a chat with a user whose profile is cached, as the chat list and profile do. */
    static ActivityController<ChatActivity> openChat(String userID) {
        // The profile is fetched first, so the chat can take its title from the cache as soon as
        // it opens.
        Result result = new Result();
        ConnectionService.getUserInfo(new ArrayList<String>(Arrays.asList(userID)), result);
        await(result);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("userID", userID)).setup();
        // the draft comes back after 150 ms, the list scrolls again after 300 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller;
    }

    static HomeActivity openChatTab(final int threads) {
        // setup takes the activity through create, start and resume before the tab is clicked.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.chatTabContainer).performClick();
        // the first launch fetches messages after 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Both the count and the names are polled: threads appear before their profiles load, with
        // the stranger name standing in for the nickname.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // the first row is not a thread
                return ((ListView) home.findViewById(R.id.chatListView)).getAdapter().getCount() - 1 == threads
                        && !threadNames(home).contains(home.getString(R.string.stranger));
            }
        });
        return home;
    }

    static UserListRow thread(HomeActivity home, int index) {
        // getChildAt counts only laid-out rows, so index + 1 skips the first row and works only
        // for threads on screen.
        return (UserListRow) ((ListView) home.findViewById(R.id.chatListView)).getChildAt(index + 1);
    }

    /** The partners the chat list holds, as its adapter binds them. */
    static String threadNames(HomeActivity home) {
        // Unlike thread, each row is built fresh by the adapter, so threads off screen, or in a
        // filter that has had no layout pass, are seen too.
        ListView list = (ListView) home.findViewById(R.id.chatListView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            // Names are joined with commas and no leading one: three threads give a,b,c, and none
            // gives an empty string.
            names.append(i > 0 ? "," : "").append(((UserListRow) list.getAdapter().getView(i + 1, null, list)).nameTextView.getText());
        }
        return names.toString();
    }

    static void waitThreads(final HomeActivity home, final String names) {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return threadNames(home).equals(names);
            }
        });
    }

    static void moreMenu(HomeActivity home, int item) {
        // action_item0 opens the more menu; the confirmation dialog for the chosen item is left
        // open for ok().
        shadowOf(home).clickMenuItem(R.id.action_item0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void ok() {
        // The idle runs the work the positive button posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertStarted(Activity from, Class<?> activity, String userID) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals(userID, intent.getStringExtra("userID"));
        // The whole flags value is compared, so the clear-top flag must be the only one set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }

    static EditText input(ChatActivity chat) {
        return (EditText) chat.findViewById(R.id.messageEditText);
    }

    static void type(ChatActivity chat, String text) {
        // append rather than setText, so typing adds to a restored draft as a keyboard would.
        input(chat).append(text);
    }

    /** The message rows on screen, in order. */
    static List<MessageRow> rows(ChatActivity chat) {
        // Idles first so pending list updates land; only laid-out MessageRow children count, so
        // rows off screen and any other children are skipped.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) chat.findViewById(R.id.messageListView);
        List<MessageRow> rows = new ArrayList<MessageRow>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof MessageRow) {
                rows.add((MessageRow) list.getChildAt(i));
            }
        }
        return rows;
    }

    static void waitRow(final ChatActivity chat, final int index, final String part) {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return rows(chat).size() > index && shown(rows(chat).get(index)).contains(part);
            }
        });
    }

    /** Waits until a row shows its time, i.e. its file is here and its message sent. */
    static void waitTime(final ChatActivity chat, final int index) {
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The info text matches two digits, a colon and two digits only once a time is
                // set; before that it holds something else, such as 0%.
                return rows(chat).size() > index && ((TextView) rows(chat).get(index).findViewById(R.id.messageInfoTextView)).getText().toString().matches("\\d\\d:\\d\\d");
            }
        });
    }

    static void tap(MessageRow row) {
        // The tap lands on messageContainer rather than on the row itself.
        row.findViewById(R.id.messageContainer).performClick();
    }

    /** The texts on screen inside a view, in order, joined by "|". */
    static String shown(View view) {
        // Views that are not VISIBLE add nothing, so hidden texts never appear in the joined
        // string.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = shown(((ViewGroup) view).getChildAt(i));
                // A separator goes only between two non-empty texts: children A, an empty one, and
                // B give A|B.
                texts.append(texts.length() > 0 && text.length() > 0 ? "|" : "").append(text);
            }
        }
        return texts.toString();
    }

    static GridView stickerPanel(ChatActivity chat) {
        // The panel opens through posted work, so the grid is read only after the idle.
        chat.findViewById(R.id.showStickerImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) chat.findViewById(R.id.stickerGridView);
    }

    /**
     * Holds the record button for the given time. MediaRecorder records nothing here, so the test
     * writes the file it was told to record into, as the platform would; returns that path.
     */
    static String record(ChatActivity chat, long millis) throws Exception {
        View button = chat.findViewById(R.id.recordButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The recorder sits in private fields, so reflection reads it to learn which output path
        // the chat chose.
        Object audioHelper = ReflectionHelpers.getField(chat.findViewById(R.id.recordView), "audioHelper");
        String path = shadowOf((MediaRecorder) ReflectionHelpers.getField(audioHelper, "audioRecorder")).getOutputPath();
        // The file is written while the button is still held, so it is in place before the release
        // sends it.
        FileOutputStream output = new FileOutputStream(path);
        output.write(("voice of " + new File(path).getName()).getBytes());
        output.close();
        // The hold lasts real time, with the looper idled every 50 ms so timers keep running; a
        // millis of 0 runs no pass.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The 400 ms idle lets the release handling finish before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return path;
    }

    /** Chooses a photo from the chat menu; the gallery hands back a picture. */
    static void pickPhoto(ChatActivity chat) throws Exception {
        shadowOf(chat).clickMenuItem(R.id.action_send_pic);
        // Item 0 of the send-picture dialog picks from the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        // The picture is written to the app's cache directory and handed back as a file Uri in the
        // result data.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cat.png");
        writePng(file);
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void writePng(File file) throws Exception {
        FileOutputStream output = new FileOutputStream(file);
        output.write(png());
        output.close();
    }

    static byte[] png() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // An 800 by 600 blank ARGB bitmap; PNG is lossless, so the quality value of 100 has no
        // effect.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /** Stores a file on the stand-in's S3, as another person's app uploads it. */
    static void upload(String name, byte[] body) throws Exception {
        // This host also goes through the proxy, so StubServer receives the PUT.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://uploads.example.s3.amazonaws.com/" + name).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body);
        connection.getOutputStream().close();
        // getResponseCode sends the request, and any status but 200 fails the test.
        assertEquals(200, connection.getResponseCode());
    }

    static String hostFile(String host, String name) throws Exception {
        // ISO-8859-1 maps each byte to one char, so binary PNG bodies read back without decoding
        // errors and their length counts bytes.
        Scanner scanner = new Scanner(new URL("http://" + host + "/" + name).openStream(), "ISO-8859-1").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}

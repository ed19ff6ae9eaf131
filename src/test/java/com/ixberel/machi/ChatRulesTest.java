/*
 * Robolectric tests that drive ChatActivity and HomeActivity through the shared helpers imported
 * from ChatJobsTest, checking chat behaviour that depends on several steps together. Each test
 * registers the app user and creates peers, and some seed messages on the server first. It then
 * acts on the UI and asserts on visible rows, dialogs, toasts, the local database and what the
 * server holds. Outage cases come from serverDown, which points the app's proxy port at a closed
 * socket and returns the old value. Each such test writes that value back before its assertions so
 * later calls reach the server again.
 */
package com.ixberel.machi;

import static com.ixberel.machi.ChatJobsTest.fetch;
import static com.ixberel.machi.ChatJobsTest.input;
import static com.ixberel.machi.ChatJobsTest.moreMenu;
import static com.ixberel.machi.ChatJobsTest.ok;
import static com.ixberel.machi.ChatJobsTest.openChat;
import static com.ixberel.machi.ChatJobsTest.openChatTab;
import static com.ixberel.machi.ChatJobsTest.pickPhoto;
import static com.ixberel.machi.ChatJobsTest.rows;
import static com.ixberel.machi.ChatJobsTest.send;
import static com.ixberel.machi.ChatJobsTest.server;
import static com.ixberel.machi.ChatJobsTest.shown;
import static com.ixberel.machi.ChatJobsTest.stickerPanel;
import static com.ixberel.machi.ChatJobsTest.type;
import static com.ixberel.machi.ChatJobsTest.waitServer;
import static com.ixberel.machi.ChatJobsTest.waitTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberel.machi.Views.MessageRow;
import com.ixberel.machi.Views.TextMessageRow;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the chat jobs rest on: the send gate, row recycling, and what happens when the server
 * cannot be reached.
 */
public class ChatRulesTest extends AppTestCase {

    @Test
    public void rowsKeepTheirMessageTypeWhileTheListScrolls() {
        // The video is sent first, so it is the oldest message and sits at position 0 above twenty
        // text messages.
        String me = registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        send(mei, me, "video", "clip.mp4");
        for (int i = 1; i <= 20; i++) {
            send(mei, me, "text", "第" + i + "則");
        }
        fetch();
        ChatActivity chat = openChat(mei).get();
        ListView list = (ListView) chat.findViewById(R.id.messageListView);
        // Starting at the top puts the video row on screen, so there is a non-text row view that
        // scrolling can recycle.
        list.setSelection(0);
        assertFalse(rows(chat).get(0) instanceof TextMessageRow);

        // a finger drags the list up a little at a time, so rows leaving the top are reused below
        for (int step = 0; step < 12; step++) {
            // Twelve steps of 40 pixels move the list 480 pixels in total, and rows is read after
            // each step, so every in-between position is seen instead of one jump.
            list.scrollListBy(40);
            rows(chat);
        }
        // Past position 1 the video row is off screen, so every visible row must be a text row; a
        // recycled video view bound to text would fail the instanceof check.
        assertTrue(list.getFirstVisiblePosition() > 1);
        for (MessageRow row : rows(chat)) {
            assertTrue(row instanceof TextMessageRow);
            assertTrue(shown(row).contains("則"));
        }
    }

    @Test
    public void gateStopsAManWithoutFriendshipButNotBlankInputOrEmoji() {
        // A male user with no friendship to the female peer is the case the send gate stops.
        registerApp("ming@mail.example", "阿明", "male");
        String mei = createUser("mei@mail.example", "小美", "female");
        ChatActivity chat = openChat(mei).get();

        // Blank input is neither sent nor gated: the field is cleared and no dialog appears.
        type(chat, "   ");
        chat.findViewById(R.id.sendButton).performClick();
        assertEquals("", input(chat).getText().toString());
        assertEquals(null, ShadowDialog.getLatestDialog());

        type(chat, "哈囉");
        chat.findViewById(R.id.sendButton).performClick();
        // Gated text stays in the field, so it is still there after the purchase dialog is
        // dismissed.
        assertEquals("哈囉", input(chat).getText().toString());
        purchaseDialogShown();
        // Typing a newline is expected to hit the same gate as the send button, and the text stays
        // unchanged.
        type(chat, "\n");
        purchaseDialogShown();
        assertEquals("哈囉", input(chat).getText().toString());
        GridView grid = stickerPanel(chat);
        // Tapping the first emoji only appends its value to the input, so inserting an emoji
        // passes the gate.
        grid.getChildAt(0).findViewById(R.id.backgroundButton).performClick();
        assertEquals("哈囉" + Constants.EMOJI_SET_VALUES[0], input(chat).getText().toString());
        grid = stickerPanel(chat);
        // After the sticker button is pressed and the main looper idles, the first cell of the
        // grid fetched before it is expected to open the purchase dialog instead of inserting
        // text.
        chat.findViewById(R.id.stickerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).findViewById(R.id.backgroundButton).performClick();
        purchaseDialogShown();
        // The input is cleared so the audio check does not also try to send the leftover text.
        input(chat).getText().clear();
        chat.findViewById(R.id.audioButton).performClick();
        purchaseDialogShown();
        // The record view stays hidden, so the gate stopped recording before it began.
        assertEquals(View.GONE, chat.findViewById(R.id.recordView).getVisibility());
        shadowOf(chat).clickMenuItem(R.id.action_send_pic);
        purchaseDialogShown();

        // None of the gated attempts left a row locally or a message on the server.
        assertEquals(0, rows(chat).size());
        assertEquals("[]", server(mei));
    }

    @Test
    public void readAllKeepsTheBadgesWhenTheServerCannotBeReached() throws Exception {
        String me = registerApp("ming@mail.example", "阿明", "female");
        send(createUser("mei@mail.example", "小美", "female"), me, "text", "你好");
        // Tab 1 shows the chat badge for the one incoming unread message.
        final HomeActivity home = openChatTab(1);

        String port = serverDown();
        // The first more-menu item, once confirmed, asks to mark everything read while the server
        // is down.
        moreMenu(home, 0);
        ok();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return home.getString(R.string.network_not_stable).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The port is put back before any assertion, so a failing assertion cannot leave the app
        // pointed at the closed port.
        System.setProperty("http.proxyPort", port);
        // The badge, the local total and the server's isRead flag all stay unread, because the
        // failed request must not clear anything.
        assertEquals("1", ((TextView) home.findViewById(R.id.chatBadgeTextView)).getText().toString());
        assertEquals(1, Singleton.dbManager.getChatTotalBadge());
        assertTrue(server(me).contains("\"isRead\":0"));
    }

    @Test
    public void failedPhotoUploadSendsNothing() throws Exception {
        registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        final ChatActivity chat = openChat(mei).get();

        String port = serverDown();
        pickPhoto(chat);
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return chat.getString(R.string.upload_fail).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        System.setProperty("http.proxyPort", port);
        assertEquals(0, rows(chat).size());
        assertEquals("[]", server(mei));
    }

    @Test
    public void unsentTextIsSentAgainWhenItsRowIsShownNext() throws Exception {
        registerApp("ming@mail.example", "阿明", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        ActivityController<ChatActivity> first = openChat(mei);

        String port = serverDown();
        type(first.get(), "收到嗎");
        first.get().findViewById(R.id.sendButton).performClick();
        // Half a second lets the failing send run; the row still shows the text locally.
        Thread.sleep(500);
        assertEquals("收到嗎", shown(rows(first.get()).get(0)));
        // The activity is destroyed while the message is still unsent. The reopened chat is
        // expected to send it again when its row is shown, and waitServer polls until the server
        // holds it.
        first.pause().stop().destroy();
        System.setProperty("http.proxyPort", port);

        ChatActivity chat = openChat(mei).get();
        waitServer(mei, "收到嗎");
        waitTime(chat, 0);
    }

    /** Points the app at a closed port, as when the server cannot be reached; returns the old port. */
    static String serverDown() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing it at once leaves a port
        // with nothing listening, so connections to it are refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // The previous value is returned so the caller can restore it.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        return port;
    }

    static void purchaseDialogShown() {
        // The latest dialog must be showing and contain the purchase VIP button, which marks it as
        // the gate's dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.purchaseVipButton) != null);
        // A dismissed dialog no longer reports isShowing, so the next check fails unless the gate
        // opens a new dialog.
        dialog.dismiss();
    }

    @Test
    public void aReceivedGiftShowsItsNameAndPriceFromTheGiftList() {
        String me = registerApp("ming@mail.example", "阿明", "female");
        String bob = createUser("bob@mail.example", "Bob", "male");
        send(bob, me, "gift", "gift_1");
        // The message is fetched directly through ConnectionService, so it is stored before the
        // chat opens.
        Result fetched = new Result();
        ConnectionService.getMessage(fetched);
        await(fetched);
        ChatActivity chat = ChatJobsTest.openChat(bob).get();
        // The row text is built from the gift list entry for gift_1: its name, a newline, then its
        // price after a plus sign and followed by MP.
        ChatJobsTest.waitRow(chat, 0, "玫瑰花\n+10MP");
    }
}

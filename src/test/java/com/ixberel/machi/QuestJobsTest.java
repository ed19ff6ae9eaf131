/*
 * Robolectric tests of the home screen's quest tab, run against StubServer. They check how prizes
 * and the MP balance are listed, the help and prize-info dialogs, redeeming a prize through
 * GainPrizeActivity, the cases where a redeem is refused, and how a failed list fetch is handled.
 * Every test first calls openQuestTab, which registers the account, sets its balance on the stub
 * server, builds HomeActivity and lays the list out. The fields it fills are what row, prize and
 * the assertions read afterwards, and server state is checked through apiAs calls made as the same
 * account.
 */
package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberel.machi.Views.PrizeRow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StubServer;

public class QuestJobsTest extends AppTestCase {

    /**
     * Filled by openQuestTab and read by every helper and assertion, so no test may touch them
     * before that call.
     */
    String me;
    ActivityController<HomeActivity> controller;
    HomeActivity home;
    ListView prizeList;

    /** Logs in with the given MP, opens home and its quest tab, and waits for the prize list. */
    private void openQuestTab(final int machiPoint) {
        me = registerApp("ming@mail.example", "小明", "male");
        // The balance is set on the stub server before the activity is built, so the first profile
        // and list fetch already see it.
        StubServer.setMachiPoint(me, machiPoint);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        waitForProfileRefresh();
        home.findViewById(R.id.questTabContainer).performClick();
        prizeList = (ListView) home.findViewById(R.id.prizeListView);
        // Waits for the list fetch to fill the adapter; a count of zero means the request has not
        // answered yet.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return prizeList.getAdapter().getCount() > 0;
            }
        });
        // Without an exact measure and layout the ListView creates no child rows, and row(i) would
        // return null; 4000 pixels of height lets all four rows be drawn at once.
        prizeList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        prizeList.layout(0, 0, 480, 4000);
    }

    /**
     * Reads a laid-out child view, so i is the drawn position and works only after openQuestTab's
     * layout.
     */
    private PrizeRow row(int i) {
        return (PrizeRow) prizeList.getChildAt(i);
    }

    /**
     * Wraps whichever AlertDialog was shown last, so a test must click first and read right after.
     */
    private static ShadowAlertDialog latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Searches the zh-TW prize list fetched from the server for the entry with this ID and returns
     * null when none matches, so a missing prize surfaces as a NullPointerException in the caller.
     */
    private JSONObject prize(String prizeID) throws Exception {
        JSONArray prizes = new JSONArray(apiAs(me, "getPrizeList", "language", "zh-TW"));
        for (int i = 0; i < prizes.length(); i++) {
            if (prizes.getJSONObject(i).getString("prizeID").equals(prizeID)) {
                return prizes.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void questTabListsThePrizesAndTheBalance() {
        // With 350 MP, row 1 at 300 MP is affordable; row 2 shows the same exchange label yet is
        // refused in a later test, and row 3 is out of stock.
        openQuestTab(350);
        assertEquals("你的MP：350", text(home.getWindow().getDecorView(), R.id.machiPointTextView));
        assertEquals(4, prizeList.getChildCount());
        assertEquals("咖啡兌換券", text(row(0), R.id.nameTextView));
        assertEquals("300 MP", text(row(1), R.id.priceTextView));
        assertEquals("兌換", text(row(2), R.id.exchangeButton));
        assertEquals("已兌換完畢", text(row(3), R.id.exchangeButton));
        // The empty-list placeholder sits beside the list in its parent, so it is found through
        // getParent rather than through the activity.
        assertEquals(View.GONE, ((View) prizeList.getParent()).findViewById(R.id.noDataView).getVisibility());
    }

    @Test
    public void howToEarnMachiPointsOpensItsPrompt() {
        openQuestTab(0);
        home.findViewById(R.id.gainMachiPointPromptTextView).performClick();
        assertEquals("如何獲得MP？", latestDialog().getTitle().toString());
        assertEquals(home.getString(R.string.get_mp_prompt_content), latestDialog().getMessage().toString());
    }

    @Test
    public void prizeInfoShowsThatPrizesLongDescription() {
        openQuestTab(0);
        // Each info click opens a new dialog, and latestDialog then reads the one for the row just
        // clicked.
        row(1).showInfoTextView.performClick();
        assertEquals("電影票", latestDialog().getTitle().toString());
        assertEquals("可於合作影城兌換2D電影票一張，不含特殊場次。", latestDialog().getMessage().toString());
        row(2).showInfoTextView.performClick();
        assertEquals("藍牙耳機", latestDialog().getTitle().toString());
    }

    @Test
    public void redeemingAPrizeSendsTheReceiverAndSpendsMachiPoints() throws Exception {
        openQuestTab(350);
        // Row 1 is prize_2; the click only starts GainPrizeActivity with the prize ID, and points
        // are spent once the receiver form is submitted.
        row(1).exchangeButton.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("prize_2", next.getStringExtra("prizeID"));

        final GainPrizeActivity gain = Robolectric.buildActivity(GainPrizeActivity.class, next).setup().get();
        ((EditText) gain.findViewById(R.id.nameEditText)).setText("王小明");
        ((EditText) gain.findViewById(R.id.phoneEditText)).setText("0912345678");
        ((EditText) gain.findViewById(R.id.addressEditText)).setText("台北市中正區1號");
        gain.findViewById(R.id.doneButton).performClick();
        // The form finishes itself only after the redeem succeeds, so waiting on isFinishing waits
        // for the request.
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return gain.isFinishing();
            }
        });
        assertEquals("完成", ShadowToast.getTextOfLatestToast());
        // 350 MP minus the 300 MP price of prize_2 leaves 50; prize_2's stock drops by one to 4
        // while prize_1 keeps its 10.
        assertEquals(50, new JSONObject(apiAs(me, "getSelfInfo")).getInt("machiPoint"));
        assertEquals(4, prize("prize_2").getInt("remaining"));
        assertEquals(10, prize("prize_1").getInt("remaining"));

        // Singleton.getCurrentTimestamp counts whole seconds, so the sleep lets it move on before
        // pause and resume make home refetch; the stored balance reaching 50 marks that the
        // refetch is done.
        Thread.sleep(1000);
        controller.pause().resume();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return Singleton.preferences.getInt("machiPoint", 0) == 50;
            }
        });
        assertEquals("你的MP：50", text(home.getWindow().getDecorView(), R.id.machiPointTextView));
        // Row 0 costs more than the 50 MP now left, so the same refusal as for row 2 is expected.
        row(0).exchangeButton.performClick();
        assertEquals("你的MP不足，無法兌換這個獎品。", latestDialog().getMessage().toString());
    }

    @Test
    public void redeemIsRefusedWithoutEnoughPointsOrStockOrReceiver() throws Exception {
        openQuestTab(350);
        row(2).exchangeButton.performClick();
        assertEquals("你的MP不足，無法兌換這個獎品。", latestDialog().getMessage().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        // A sold-out row shows no dialog at all, so the latest dialog must still be the refusal
        // shown for row 2.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        row(3).exchangeButton.performClick();
        assertTrue(shown == ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(home).getNextStartedActivity());

        row(0).exchangeButton.performClick();
        GainPrizeActivity gain = Robolectric.buildActivity(GainPrizeActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) gain.findViewById(R.id.nameEditText)).setText("王小明");
        ((EditText) gain.findViewById(R.id.phoneEditText)).setText("0912345678");
        gain.findViewById(R.id.doneButton).performClick();
        // With the address left empty the form refuses on the device: the toast shows, the screen
        // stays open and neither balance nor stock changes.
        assertEquals("請填寫完整的收件人資料", ShadowToast.getTextOfLatestToast());
        assertFalse(gain.isFinishing());
        assertEquals(350, new JSONObject(apiAs(me, "getSelfInfo")).getInt("machiPoint"));
        assertEquals(10, prize("prize_1").getInt("remaining"));

        // spent elsewhere while the list was open: the server refuses
        StubServer.setMachiPoint(me, 0);
        ((EditText) gain.findViewById(R.id.addressEditText)).setText("台北市中正區1號");
        // Clears the earlier toast so the message read next comes from this second submit.
        ShadowToast.reset();
        gain.findViewById(R.id.doneButton).performClick();
        assertEquals("機智點數不足", waitForToast());
        assertFalse(gain.isFinishing());
    }

    /** Leaves the quest tab and comes back, which refetches the list, and waits for the answer. */
    private void reopenQuestTab() {
        home.findViewById(R.id.selfInfoTabContainer).performClick();
        home.findViewById(R.id.questTabContainer).performClick();
        // Running the main looper lets the tab clicks and the fetch they start be scheduled before
        // the wait on the progress bar.
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                // The wait ends when the progress bar beside the list is hidden again, which here
                // follows a failed fetch.
                return ((View) prizeList.getParent()).findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void aFailedFetchKeepsTheListAndWarnsOnce() {
        openQuestTab(0);
        // The test relies on this system property making the next HTTP fetch fail.
        System.setProperty("http.proxyPort", "1");
        reopenQuestTab();
        assertEquals("網路不穩定，請稍後再試", ShadowToast.getTextOfLatestToast());
        // The failed refetch leaves the four prizes from the first fetch in the adapter.
        assertEquals(4, prizeList.getAdapter().getCount());
        ShadowToast.reset();
        reopenQuestTab();
        // A second failure in a row shows no toast, so the network warning is given once.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

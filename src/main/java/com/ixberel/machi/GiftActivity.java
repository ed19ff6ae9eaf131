/*
 * Shows gifts in a grid of four per row, filled from the server once at start: either the list on
 * sale or those userID has received, chosen by the GIFT_MODE extra. In send mode a tap checks the
 * stored point balance, asks for confirmation, sends the gift and returns its giftID to the caller
 * with RESULT_OK. The adapter reads giftObjects, which the load callback replaces as a whole
 * before asking for a redraw.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixberel.machi.Views.GiftCell;
import com.ixberel.machi.Views.GiftRow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GIFT_MODE 2000: picks a gift for userID, sends it and returns its giftID. GIFT_MODE 1000: the gifts
 * userID received, read only.
 */
public class GiftActivity extends HandyFragmentActivity {

    /**
     * Empty until the load returns, so the grid starts with no rows.
     */
    ArrayList<GiftObject> giftObjects = new ArrayList<GiftObject>();
    int giftMode;
    String userID;
    ListView giftListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift);

        // A missing extra falls back to 1000, the read-only received list.
        giftMode = getIntent().getIntExtra("GIFT_MODE", 1000);
        userID = getIntent().getStringExtra("userID");

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(giftMode == 2000 ? R.string.send_gift : R.string.received_gifts));

        giftListView = (ListView) findViewById(R.id.giftListView);
        giftListView.setAdapter(giftAdapter);

        ConnectionService.GiftCallback giftCallback = new ConnectionService.GiftCallback() {
            @Override
            public void onResult(boolean success, ArrayList<GiftObject> giftArrayList) {
                hideProgressDialog();
                if (success) {
                    // The list is swapped in whole, never merged, and notifyDataSetChanged makes
                    // the adapter recount its rows.
                    giftObjects = giftArrayList;
                    giftAdapter.notifyDataSetChanged();
                } else {
                    showNetworkUnstableToast();
                }
            }
        };

        showProgressDialog();
        if (giftMode == 2000) {
            ConnectionService.getGiftList(giftCallback);
        } else {
            ConnectionService.getReceivedGifts(userID, giftCallback);
        }
    }

    private void didPickGift(final GiftObject giftObject) {

        // Like BidActivity: a price above the stored point balance offers points instead of sending.
        if (Singleton.preferences.getInt("point", 0) < giftObject.price) {
            // The stored balance defaults to 0 when missing, so then any priced gift leads to the
            // purchase offer instead.
            showPurchasePointDialog();
            return;
        }

        // The confirm text gets the gift name and price through its format string.
        showYesNoDialog(getString(R.string.send_gift), String.format(getString(R.string.send_gift_confirm), giftObject.name, giftObject.price), new OkOnClickListener() {
            @Override
            public void didClickOk() {
                showProgressDialog();
                // Nothing is sent until OK; Cancel in the yes-no dialog only closes it.
                ConnectionService.sendGift(userID, giftObject.giftID, new ConnectionService.RequestDelegate() {
                    @Override
                    public void onResult(boolean success, HashMap<String, Object> data) {
                        hideProgressDialog();
                        if (success) {
                            // The balance changed on the server; refresh the stored one.
                            ConnectionService.getSelfInfo(Singleton.getEmptyRequestDelegate());
                            Intent intent = new Intent();
                            // The caller gets the sent gift's ID back in the giftID extra.
                            intent.putExtra("giftID", giftObject.giftID);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            showNetworkUnstableToast();
                        }
                    }
                });
            }
        });
    }

    BaseAdapter giftAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view is reused only if it is a GiftRow; anything else is replaced.
            if (convertView == null || !convertView.getClass().equals(GiftRow.class)) {
                convertView = new GiftRow(GiftActivity.this);
            }
            GiftRow giftRow = (GiftRow) convertView;

            ArrayList<GiftCell> giftCells = giftRow.getGiftCells();
            for (int i = 0; i < giftCells.size(); i++) {
                GiftCell giftCell = giftCells.get(i);
                // Cell i of row position shows gift position * 4 + i; with 10 gifts, row 2 holds
                // indexes 8 and 9 and hides its last two cells.
                int index = position * 4 + i;
                if (index >= giftObjects.size()) {
                    // Rows are recycled, so a hidden cell also loses its listener, or a tap on a
                    // blank cell could pick the gift it showed before.
                    giftCell.setVisibility(View.INVISIBLE);
                    giftCell.setOnClickListener(null);
                    continue;
                }

                final GiftObject giftObject = giftObjects.get(index);
                giftCell.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage("http://gifts.example/" + giftObject.giftID + ".png",
                        giftCell.giftImageView, Singleton.giftDisplayImageOptions);
                giftCell.nameTextView.setText(giftObject.name);
                // Send mode shows the price in coins; received mode shows it as a plus-signed
                // point figure.
                giftCell.priceTextView.setText(giftMode == 2000 ? giftObject.price + " " + getString(R.string.coin)
                        : "+" + giftObject.price + getString(R.string.short_machi_point));

                // Only send mode makes cells tappable.
                if (giftMode == 2000) {
                    giftCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            didPickGift(giftObject);
                        }
                    });
                }
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // Rounds up to whole rows: 10 gifts give (10 + 3) / 4 = 3 rows, and no gifts give 0.
            return (giftObjects.size() + 3) / 4;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }
}

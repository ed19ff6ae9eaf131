/*
 * Lets the user choose a bid from a fixed price ladder with a slider, shows the rank it would get
 * among the current focus users, then submits it. `bidToProgress` and `progressToBid` convert
 * between slider progress and an index into `bidPrices`. Every slider change reruns `reloadUI`,
 * which derives both the price text and `getRank` from the current progress. Submitting first
 * checks the locally stored points, then calls `ConnectionService.bidAction`; on success it sets
 * the nearby-user reload flags and closes the screen.
 */
package com.ixberel.machi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixberel.machi.Views.FocusCell;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class BidActivity extends HandyFragmentActivity {
    private Button bidButton;
    private SeekBar bidSlider;
    private ImageView stageImageView;
    private FocusCell pictureImageView;
    private TextView priceTextView, rankTextView;
    /**
     * 14 prices. The slider selects an index into this array, so the bid is always one of these
     * values.
     */
    private int bidPrices[] = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bid);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.become_focus));

        pictureImageView = (FocusCell) findViewById(R.id.pictureImageView);
        priceTextView = (TextView) findViewById(R.id.priceTextView);
        rankTextView = (TextView) findViewById(R.id.rankTextView);

        bidButton = (Button) findViewById(R.id.bidButton);
        bidSlider = (SeekBar) findViewById(R.id.bidSlider);
        stageImageView = (ImageView) findViewById(R.id.stageImageView);

        pictureImageView.profileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pictureImageView.profileImageView.makeItSquare = true;
        pictureImageView.resizeViewSize(100, 100);
        // Shows the "THUMBNAIL_"-prefixed variant of the user's own picture.
        ImageLoader.getInstance().displayImage(
                "http://files.example/THUMBNAIL_" + Singleton.getMyPicture(),
                pictureImageView.profileImageView);

        // Sized from the screen width so the stage scales across devices. For example, a width of
        // 1080 gives a height of 825.
        stageImageView.getLayoutParams().width = Singleton.SCREEN_WIDTH;
        stageImageView.getLayoutParams().height = (int) (Singleton.SCREEN_WIDTH * 0.764f);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pictureImageView.getLayoutParams();
        // The bottom margin is also proportional to width, 297 for a width of 1080, so the picture
        // keeps its place on the stage.
        layoutParams.setMargins(0, 0, 0, (int) (Singleton.SCREEN_WIDTH * 0.275f));
        pictureImageView.setLayoutParams(layoutParams);

        bidSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires for the programmatic `setProgress` in `onCreate`.
                reloadUI();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        bidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bid is recomputed from the slider at tap time rather than cached from
                // `reloadUI`.
                final int currentBid = progressToBid(bidSlider.getProgress());
                // A missing "point" preference counts as 0, so any bid then opens the purchase
                // dialog.
                int currentPoint = Singleton.preferences.getInt("point", 0);
                if (currentPoint < currentBid) {
                    showPurchasePointDialog();
                } else {
                    showProgressDialog();
                    ConnectionService.bidAction(currentBid, new ConnectionService.RequestDelegate() {
                        @Override
                        public void onResult(boolean success, HashMap<String, Object> data) {
                            hideProgressDialog();
                            if (success) {
                                Singleton.needReloadNearbyUser = true;
                                // Both flags are set before `finish`, so the screen returning to
                                // the foreground sees them.
                                Singleton.nearbyBeforeTime = Integer.MAX_VALUE;
                                finish();
                            } else {
                                showNetworkUnstableToast();
                            }
                        }
                    });
                }
            }
        });

        // The slider starts at the top focus user's bid, or at the lowest price when there are no
        // focus users.
        int initialBid = bidPrices[0];
        if (Singleton.focusUsers.size() > 0) {
            initialBid = Singleton.focusUsers.get(0).bid;
        }
        bidSlider.setProgress(bidToProgress(initialBid));

        // Called explicitly because `setProgress` does not notify the listener when the value is
        // unchanged.
        reloadUI();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemID = item.getItemId();
        if (menuItemID == android.R.id.home) {
            finish();
        }
        // Returns true for every item, including ones this method does not handle.
        return true;
    }

    private void reloadUI() {
        priceTextView.setText(getString(R.string.your_coin) + ": " + progressToBid(bidSlider.getProgress()));
        rankTextView.setText(getString(R.string.your_rank) + ": " + getRank());
    }

    private int bidToProgress(int bid) {
        // Falls back to the last slot when the bid exceeds every price. For example, 6000 maps to
        // slot 13, which reads back as 5000.
        int slot = bidPrices.length - 1;
        for (int i = 0; i < bidPrices.length; i++) {
            // Picks the first price at or above the bid, so a bid between steps rounds up. For
            // example, 250 maps to slot 2 (300).
            if (bidPrices[i] >= bid) {
                slot = i;
                break;
            }
        }
        // The +1 offsets integer truncation on the way back. Slot 2 gives 200/13 = 15 → 16, and
        // `progressToBid(16)` = 208/100 = 2. Without it, 15 would read back as slot 1. Slot 13
        // gives 101, which is capped to 100.
        return Math.min(slot * 100 / (bidPrices.length - 1) + 1, 100);
    }

    private int progressToBid(int progress) {
        // For progress 0 to 100, the index stays within 0 to 13. For example, progress 50 gives
        // 650/100 = 6, which is 700.
        return bidPrices[(bidPrices.length - 1) * progress / 100];
    }

    private int getRank() {
        int currentBid = progressToBid(bidSlider.getProgress());
        // Counts the users ahead until the first one whose bid is at or below this bid, so it is a
        // rank only if `focusUsers` runs from the highest bid down. Example: bids [1000, 500, 300]
        // against 400 give rank 3. A tie ranks this bid ahead.
        int rank = 1;
        for (UserObject userObject : Singleton.focusUsers) {
            if (userObject.bid <= currentBid) {
                break;
            } else {
                rank++;
            }
        }
        return rank;
    }
}

/*
 * Lets the user set the nearby-user search filters (gender, age span, distance, constellation,
 * city) or jump straight to a nickname search. onCreate reads every filter from
 * Singleton.preferences, builds the views and wires one listener per control. Each listener
 * updates its field, commits the matching preference key at once and calls reloadUI to redraw the
 * summary texts, so the stored filter stays current however the screen is left. Leaving by back,
 * home or the done item goes through doneAction, which sets Singleton flags before finishing.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixberel.machi.Views.RangeSeekBar;

import java.util.ArrayList;

public class NearbyFilterActivity extends HandyFragmentActivity {

    private RelativeLayout rootView;

    private RelativeLayout genderContainer, ageContainer, rangeContainer, constellationContainer, cityContainer;

    private TextView ageTextView, rangeTextView, constellationTextView, cityTextView;

    private RangeSeekBar<Integer> ageRangeSeekBar;

    private TextView searchGenderTextView;

    private SeekBar rangeSlider;

    private EditText searchNameEditText;

    private Button searchNameButton;

    /**
     * Ordered distance table the slider steps through, 28 entries from 1 to 1000; slot 27 (value
     * 1000) is the top of the scale, shown with out_range text.
     */
    private int[] ranges = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 20, 30, 40, 50, 60, 70, 80, 90,
            100, 200, 300, 400, 500, 600, 700, 800, 900,
            1000};

    private int lowAge, highAge, range;

    private String searchGender = "", constellation = "", city = "";

    private ArrayList<String> genderList = new ArrayList<>(), cityList = new ArrayList<>(),
            constellationList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nearby_filter);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.search));

        searchGender = Singleton.preferences.getString("SEARCH_GENDER_2", "");
        lowAge = Singleton.preferences.getInt("SEARCH_LOW_AGE", 18);
        highAge = Singleton.preferences.getInt("SEARCH_HIGH_AGE", 120);
        // The stored float is scaled by 100 here and divided by 100 when saved, so the default 5f
        // becomes a range of 500.
        range = (int) (Singleton.preferences.getFloat("range", 5f) * 100);
        constellation = Singleton.preferences.getString("SEARCH_CONSTELLATION", "");
        city = Singleton.preferences.getString("SEARCH_CITY", "");

        rootView = (RelativeLayout) findViewById(R.id.rootView);
        genderContainer = (RelativeLayout) findViewById(R.id.genderContainer);
        searchGenderTextView = (TextView) findViewById(R.id.searchGenderTextView);
        ageContainer = (RelativeLayout) findViewById(R.id.ageContainer);
        searchNameEditText = (EditText) findViewById(R.id.searchNameEditText);
        searchNameButton = (Button) findViewById(R.id.searchNameButton);
        ageTextView = (TextView) findViewById(R.id.ageTextView);
        // The age slider is built in code with fixed bounds 18 to 120, the same defaults used for
        // the stored ages, and is placed below ageTextView through the layout rule.
        ageRangeSeekBar = new RangeSeekBar<>(18, 120, this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPixel(33), dpToPixel(5), dpToPixel(33), dpToPixel(0));
        params.addRule(RelativeLayout.BELOW, R.id.ageTextView);
        ageRangeSeekBar.setLayoutParams(params);
        ageRangeSeekBar.setSelectedMinValue(lowAge);
        ageRangeSeekBar.setSelectedMaxValue(highAge);
        ageContainer.addView(ageRangeSeekBar);
        rangeContainer = (RelativeLayout) findViewById(R.id.rangeContainer);
        rangeTextView = (TextView) findViewById(R.id.rangeTextView);
        rangeSlider = (SeekBar) findViewById(R.id.rangeSlider);
        constellationContainer = (RelativeLayout) findViewById(R.id.constellationContainer);
        constellationTextView = (TextView) findViewById(R.id.constellationTextView);
        cityContainer = (RelativeLayout) findViewById(R.id.cityContainer);
        cityTextView = (TextView) findViewById(R.id.cityTextView);

        searchNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String searchNickname = searchNameEditText.getText().toString();
                searchNickname = searchNickname.trim();
                // A blank or all-space nickname does nothing; otherwise the search runs in
                // InterestedInMeActivity, with mode 4 and the trimmed text as extras.
                if (!searchNickname.equals("")) {
                    Intent intent = new Intent().setClass(NearbyFilterActivity.this, InterestedInMeActivity.class);
                    intent.putExtra("INTEREST_MODE", 4);
                    intent.putExtra("nickname", searchNickname);
                    startActivity(intent);
                }
            }
        });

        // The picker lists must be filled before any container is tapped, since the dialogs show
        // these lists and the chosen index is mapped back by position.
        genderList = Singleton.getPickerList(this, "gender", true);
        cityList = Singleton.getPickerList(this, "city", true);
        constellationList = Singleton.getPickerList(this, "constellation", true);

        genderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickerDialog(genderList, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(int index) {
                        //0 = all(""), 1 = male, 2 = female
                        searchGender = "";
                        if (index == 0) searchGender = "";
                        else if (index == 1) searchGender = "male";
                        else if (index == 2) searchGender = "female";

                        Singleton.preferenceEditor.putString("SEARCH_GENDER_2", searchGender).commit();
                        reloadUI();
                    }
                });
            }
        });

        ageRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                lowAge = minValue;
                highAge = maxValue;
                Singleton.preferenceEditor.putInt("SEARCH_LOW_AGE", lowAge);
                Singleton.preferenceEditor.putInt("SEARCH_HIGH_AGE", highAge);
                Singleton.preferenceEditor.commit();
                reloadUI();
            }
        });

        rangeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The raw progress is snapped to a table value, so the stored range is always one
                // of the entries in ranges.
                range = progressToRange(progress);
                Singleton.preferenceEditor.putFloat("range", range / 100f).commit();
                reloadUI();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        constellationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickerDialog(constellationList, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(int index) {
                        constellation = Singleton.indexToConstellationString(index);
                        Singleton.preferenceEditor.putString("SEARCH_CONSTELLATION", constellation).commit();
                        reloadUI();
                    }
                });
            }
        });

        cityContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickerDialog(cityList, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(int index) {
                        city = Singleton.indexToCity(index);
                        Singleton.preferenceEditor.putString("SEARCH_CITY", city);
                        Singleton.preferenceEditor.commit();
                        reloadUI();
                    }
                });
            }
        });

        // Runs after the slider listener is attached, so a change in progress here fires
        // onProgressChanged, which snaps range to a table value and writes it back.
        rangeSlider.setProgress(rangeToProgress(range));
        reloadUI();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_filter_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemID = item.getItemId();
        // Home and done take the same path; every item returns true, so the event is never passed
        // on.
        if (menuItemID == android.R.id.home) doneAction();
        if (menuItemID == R.id.action_done) doneAction();
        return true;
    }

    @Override
    public void onBackPressed() {
        // doneAction calls finish first; super.onBackPressed then runs on an activity already
        // finishing.
        doneAction();
        super.onBackPressed();
    }

    /**
     * Rebuilds every summary text from the fields alone, so it can be called after any single
     * change.
     */
    private void reloadUI() {
        if (searchGender.equals("")) {
            searchGenderTextView.setText(getString(R.string.not_restricted));
        } else {
            // If the resource lookup throws, the exception is swallowed and the view keeps its
            // previous text.
            try {
                searchGenderTextView.setText(getString(Singleton.getStringResourceID(searchGender)));
            } catch (Exception e) {
            }
        }

        // A top age of 120 or more, the slider maximum, gets a trailing plus to show the span is
        // open-ended.
        if (highAge < 120) {
            ageTextView.setText(String.format(getString(R.string.years_old, lowAge)) + "~" + String.format(getString(R.string.years_old, highAge)));
        } else {
            ageTextView.setText(String.format(getString(R.string.years_old, lowAge)) + "~" + String.format(getString(R.string.years_old, highAge)) + "+");
        }

        // Only the top slot, 1000, uses the out_range wording; every smaller table value uses
        // in_range.
        if (range < 1000) {
            rangeTextView.setText(String.format(getString(R.string.in_range), range));
        } else {
            rangeTextView.setText(String.format(getString(R.string.out_range), range));
        }

        if (city.equals("")) {
            cityTextView.setText(getString(R.string.not_restricted));
        } else {
            try {
                cityTextView.setText(getString(Singleton.getStringResourceID(city)));
            } catch (Exception e) {
            }
        }

        if (constellation.equals("")) {
            constellationTextView.setText(getString(R.string.not_restricted));
        } else {
            try {
                constellationTextView.setText(getString(Singleton.getStringResourceID(constellation)));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps a distance to slider progress 1 to 100 using the first table slot at or above it, or
     * the last slot if none is. Example: 500 is slot 22, 22*100/27 truncates to 81, plus 1 gives
     * 82.
     */
    private int rangeToProgress(int range) {
        int slot = ranges.length - 1;
        for (int i = 0; i < ranges.length; i++) {
            if (ranges[i] >= range) {
                slot = i;
                break;
            }
        }
        // The added 1 offsets the truncation in progressToRange: 82 maps back to 27*82/100 = 22,
        // i.e. 500, whereas 81 would give slot 21, i.e. 400. Slot 27 yields 101, which is capped
        // to 100.
        return Math.min(slot * 100 / (ranges.length - 1) + 1, 100);
    }

    private int progressToRange(int progress) {
        // Scales progress 0 to 100 onto slots 0 to 27 with integer division; progress above 100
        // would index past the end of the table.
        return ranges[(ranges.length - 1) * progress / 100];
    }

    private void doneAction() {
        // The filters are already committed, so this only sets the shared flags read elsewhere,
        // with nearbyBeforeTime set to the largest int.
        Singleton.needReloadNearbyUser = true;
        Singleton.nearbyBeforeTime = Integer.MAX_VALUE;
        NearbyFilterActivity.this.finish();
    }

}

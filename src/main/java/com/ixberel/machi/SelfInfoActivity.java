/*
 * Shows the signed-in user's profile details and lets each one be edited. onCreate builds the row
 * labels for age, height and weight, loads the constellation and city lists from Singleton, and
 * wires each edit button to one sequence. That sequence picks a row, turns its position into a
 * value and sends it with ConnectionService.sendUpdateUserInfo, then writes it to the shared
 * preferences and calls reloadUI, but only on success. reloadUI is the one place that renders
 * values, reading all of them back from preferences. onResume calls it, so preferences changed
 * while another screen was open show on return.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SelfInfoActivity extends HandyFragmentActivity {

    Button editAgeButton, editConstellationButton, editHeightButton, editWeightButton, editCityButton;
    TextView ageTextView, constellationTextView, heightTextView, weightTextView, cityTextView;
    TextView jobLabelTextView, jobContentTextView, interestLabelTextView, interestContentTextView;

    final int minHeight = 130;
    final int maxHeight = 200;
    /**
     * minWeight is the offset the weight picker adds to a row position, so row 1 gives 41 kg.
     */
    final int minWeight = 40;
    final int maxWeight = 120;


    /**
     * Picker row labels. The listeners convert a row's index back into a value, so each list's
     * order must match the conversion used there.
     */
    ArrayList<String> ageList = new ArrayList<String>();
    ArrayList<String> constellationList = new ArrayList<String>();
    ArrayList<String> genderList = new ArrayList<String>();
    ArrayList<String> heightList = new ArrayList<String>();
    ArrayList<String> weightList = new ArrayList<String>();
    ArrayList<String> cityList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.self_info);

        //age
        for(int i = 18; i <= 120; i++){
            // 103 rows, ages 18 to 120, so the age is the index plus 18.
            ageList.add(String.format(getString(R.string.years_old), i));
        }

        //height
        heightList.add(getString(R.string.not_revealed));
        // Row 0 is the "not revealed" entry, so numeric rows start at index 1: 122 cm at index 1
        // through 241 cm at index 120. The float loop variable only counts iterations; the label
        // comes from the separate int counter.
        int count = 122;
        for(float i = 122; i <= 241.0F; i++){
            heightList.add(String.valueOf(count) + " " + "cm");
            count++;
        }

        //weight
        weightList.add(getString(R.string.not_revealed));
        // Same layout as height: row 0 is "not revealed", then 41 kg at index 1 through 145 kg at
        // index 105.
        count = 41;
        for(float i = 41; i <= 145.0F; i++){
            weightList.add(String.valueOf(count) + " " + "kg");
            count++;
        }

        // The constellation and city listeners turn a row index back into a stored value with
        // Singleton.indexToConstellationString and Singleton.indexToCity. That relies on these
        // lists being in the same order as those conversions.
        constellationList = Singleton.getPickerList(this, "constellation", false);
        genderList = Singleton.getPickerList(this, "gender", false);
        cityList = Singleton.getPickerList(this, "city", false);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.self_info));

        editAgeButton = (Button)findViewById(R.id.editAgeButton);
        ageTextView = (TextView)findViewById(R.id.ageTextView);
        editConstellationButton = (Button)findViewById(R.id.editConstellationButton);
        constellationTextView = (TextView)findViewById(R.id.constellationTextView);
        editHeightButton = (Button)findViewById(R.id.editHeightButton);
        heightTextView = (TextView)findViewById(R.id.heightTextView);
        editWeightButton = (Button)findViewById(R.id.editWeightButton);
        weightTextView = (TextView)findViewById(R.id.weightTextView);
        editCityButton = (Button)findViewById(R.id.editCityButton);
        cityTextView = (TextView)findViewById(R.id.cityTextView);

        jobLabelTextView = (TextView)findViewById(R.id.jobLabelTextView);
        jobContentTextView = (TextView)findViewById(R.id.jobContentTextView);
        interestLabelTextView = (TextView)findViewById(R.id.interestLabelTextView);
        interestContentTextView = (TextView)findViewById(R.id.interestContentTextView);


        editAgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SelfInfoActivity.this.showPickerDialog(ageList, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(final int position) {

                        // Position 0 gives 18 and position 30 gives 48.
                        final int selectedAgeInt = position + 18;
                        HashMap<String, Object> dict = new HashMap<String, Object>();
                        dict.put("age", selectedAgeInt);

                        // The progress dialog stays up until the server replies. The preference is
                        // written only on success, so a failed update leaves both the stored value
                        // and the shown value as they were, and only a toast appears.
                        SelfInfoActivity.this.showProgressDialog();
                        ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {
                            @Override
                            public void onResult(boolean success, HashMap<String, Object> dict) {
                                hideProgressDialog();
                                if (success) {
                                    Singleton.preferenceEditor.putInt("age", selectedAgeInt);
                                    Singleton.preferenceEditor.commit();
                                    reloadUI();

                                } else {
                                    showNetworkUnstableToast();
                                }
                            }
                        });
                    }
                });
            }
        });

        editConstellationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SelfInfoActivity.this.showPickerDialog(constellationList, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(final int position) {

                        // The server and preferences both hold the string from
                        // indexToConstellationString, and reloadUI turns it back into display text
                        // with constellationToDisplayString.
                        final String selectedConstellationString = Singleton.indexToConstellationString(position);
                        HashMap<String, Object> dict = new HashMap<String, Object>();
                        dict.put("constellation", selectedConstellationString);

                        SelfInfoActivity.this.showProgressDialog();
                        ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {
                            @Override
                            public void onResult(boolean success, HashMap<String, Object> dict) {
                                hideProgressDialog();
                                if (success) {
                                    Singleton.preferenceEditor.putString("constellation", selectedConstellationString);
                                    Singleton.preferenceEditor.commit();
                                    reloadUI();

                                } else {
                                    showNetworkUnstableToast();
                                }
                            }
                        });
                    }
                });
            }
        });

        editHeightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelfInfoActivity.this.showPickerDialog(heightList, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(final int position) {

                        // Row 0 ("not revealed") sends 0; any other row adds 121, so row 1 is 122
                        // cm and row 58 is 179 cm, matching the labels. reloadUI shows 0 as not
                        // revealed.
                        final float selectedHeightFloat;
                        if (position > 0) {
                            selectedHeightFloat = position + 121.0F;
                        } else {
                            selectedHeightFloat = 0;
                        }

                        Singleton.log("countHeight:" + selectedHeightFloat);

                        HashMap<String, Object> dict = new HashMap<String, Object>();
                        dict.put("height", selectedHeightFloat);

                        SelfInfoActivity.this.showProgressDialog();
                        ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {
                            @Override
                            public void onResult(boolean success, HashMap<String, Object> dict) {
                                hideProgressDialog();
                                if (success) {
                                    Singleton.preferenceEditor.putFloat("height", selectedHeightFloat);
                                    Singleton.preferenceEditor.commit();
                                    reloadUI();

                                } else {
                                    showNetworkUnstableToast();
                                }
                            }
                        });
                    }
                });
            }
        });

        editWeightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelfInfoActivity.this.showPickerDialog(weightList, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(final int position) {

                        // Same scheme using minWeight (40): row 0 sends 0, row 1 sends 41 kg and
                        // row 105 sends 145 kg.
                        final float selectedWeightFloat;
                        if (position > 0) {
                            selectedWeightFloat = position + minWeight;
                        } else {
                            selectedWeightFloat = 0;
                        }

                        Singleton.log("countWeight: " + selectedWeightFloat);

                        HashMap<String, Object> dict = new HashMap<String, Object>();
                        dict.put("weight", selectedWeightFloat);

                        SelfInfoActivity.this.showProgressDialog();
                        ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {
                            @Override
                            public void onResult(boolean success, HashMap<String, Object> dict) {
                                hideProgressDialog();
                                if (success) {
                                    Singleton.preferenceEditor.putFloat("weight", selectedWeightFloat);
                                    Singleton.preferenceEditor.commit();
                                    reloadUI();

                                } else {
                                    showNetworkUnstableToast();
                                }
                            }
                        });
                    }
                });
            }
        });

        jobContentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the shared text editor with the current job text and a 1000-character
                // limit. It is started with startActivity, not for a result, so nothing here
                // receives the edited text; the shown job is refreshed only by reloadUI in
                // onResume.
                Intent intent = new Intent().setClass(SelfInfoActivity.this, EditTextActivity.class);
                intent.putExtra("TITLE_TEXT", getString(R.string.job));
                intent.putExtra("PLACEHOLDER_TEXT",getString(R.string.enter_job));

                String jobText = Singleton.preferences.getString("job","");
                intent.putExtra("ORIGINAL_TEXT",jobText);
                intent.putExtra("MAX_LENGTH", 1000);
                intent.putExtra("EDIT_REQUEST", 700);
                startActivity(intent);
            }
        });

        interestContentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same as the job editor but for interest, told apart by EDIT_REQUEST 800 instead
                // of 700.
                Intent intent = new Intent().setClass(SelfInfoActivity.this, EditTextActivity.class);
                intent.putExtra("TITLE_TEXT", getString(R.string.interest));
                intent.putExtra("PLACEHOLDER_TEXT",getString(R.string.enter_interest));

                String interestText = Singleton.preferences.getString("interest","");
                intent.putExtra("ORIGINAL_TEXT",interestText);
                intent.putExtra("MAX_LENGTH", 1000);
                intent.putExtra("EDIT_REQUEST", 800);
                startActivity(intent);
            }
        });

        editCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SelfInfoActivity.this.showPickerDialog(cityList, new HandyOnClickListener() {
                    @Override
                    public void didClickOnItem(final int position) {

                        // The city sent and stored is the string from Singleton.indexToCity;
                        // reloadUI maps it to a string resource for display.
                        final String selectedCityString = Singleton.indexToCity(position);
                        HashMap<String, Object> dict = new HashMap<String, Object>();
                        dict.put("city", selectedCityString);

                        SelfInfoActivity.this.showProgressDialog();
                        ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {
                            @Override
                            public void onResult(boolean success, HashMap<String, Object> dict) {
                                hideProgressDialog();
                                if (success) {
                                    Singleton.preferenceEditor.putString("city", selectedCityString);
                                    Singleton.preferenceEditor.commit();
                                    reloadUI();

                                } else {
                                    showNetworkUnstableToast();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Re-renders on every resume, including the first, so the view matches the preferences as
        // they are when the screen appears.
        reloadUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; every item, handled or not, returns true.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Reads every field from preferences and renders it. A missing key falls back to an empty
     * default, so a height or weight of 0 and an empty city, job or interest show placeholder text
     * instead.
     */
    private void reloadUI(){

        // Age defaults to 0 here and is printed as it is, with no placeholder.
        int age = Singleton.preferences.getInt("age", 0);
        String constellationStr = Singleton.preferences.getString("constellation", "");

        ageTextView.setText(String.format(getResources().getString(R.string.years_old), age));

        constellationTextView.setText(Singleton.constellationToDisplayString(constellationStr));

        String genderStr = Singleton.preferences.getString("gender", "");
        float height = Singleton.preferences.getFloat("height", 0);
        float weight = Singleton.preferences.getFloat("weight", 0);
        String bodyTypeStr = Singleton.preferences.getString("bodyType", "");
        String relationshipStatus = Singleton.preferences.getString("relationshipStatus", "");

        String cityStr = Singleton.preferences.getString("city", "");
        String jobStrContent = Singleton.preferences.getString("job", "");
        String interestStrContent = Singleton.preferences.getString("interest", "");

        if(height == 0){
            heightTextView.setText(getString(R.string.not_revealed));
        }
        else{
            // Height and weight are stored as floats and rounded for display, so 179.0 shows as
            // "179 cm".
            heightTextView.setText(String.valueOf(Math.round(height)) + " " + "cm");
        }

        if(weight == 0){
            weightTextView.setText(getString(R.string.not_revealed));
        }
        else{
            weightTextView.setText(String.valueOf(Math.round(weight)) + " " + "kg");
        }

        if(cityStr.equals("")){
            cityTextView.setText(getString(R.string.not_set));
        }
        else{
            // If the stored city has no matching string resource, the exception is swallowed and
            // the view keeps the text it already had.
            try {
                cityTextView.setText(getString(Singleton.getStringResourceID(cityStr)));
            } catch (Exception ignored) {
            }
        }

        // Non-empty job and interest text is passed through Singleton.parseEmojiText before
        // display.
        if(jobStrContent.equals("")){
            jobContentTextView.setText(getString(R.string.not_revealed));
        }
        else {jobContentTextView.setText(Singleton.parseEmojiText(jobStrContent, 1)); }

        if(interestStrContent.equals("")){
            interestContentTextView.setText(getString(R.string.not_revealed));
        }
        else {interestContentTextView.setText(Singleton.parseEmojiText(interestStrContent, 1));}
    }


    /**
     * General form of the listeners' update sequence for an int field. It sends newValue under
     * selectItemName; on success it stores the value with putInt under the same key and
     * re-renders, and on failure it only shows a toast.
     */
    private void updateSelectItemValueAction(final String selectItemName, final int newValue) {

        Singleton.log("READY TO UPDATE: selectItemName:"+ selectItemName + " value:" + newValue);

        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put(selectItemName, newValue);

        SelfInfoActivity.this.showProgressDialog();
        ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {
            public void onResult(boolean success, HashMap<String, Object> dict) {

                SelfInfoActivity.this.hideProgressDialog();
                if (success) {
                    Singleton.preferenceEditor.putInt(selectItemName, newValue);
                    Singleton.preferenceEditor.commit();
                    reloadUI();

                } else {
                    SelfInfoActivity.this.showNetworkUnstableToast();
                }
            }
        });
    }
}

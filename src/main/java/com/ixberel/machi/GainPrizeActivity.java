/*
 * Collects the receiver's name, phone and address, checks that none is blank, and sends them with
 * the prize ID to the server. A progress dialog blocks the screen until the reply; the screen
 * closes only when the server reports success, otherwise it stays open so the fields can be
 * corrected and sent again.
 */
package com.ixberel.machi;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Redeems the prize in the "prizeID" extra, sending the receiver's name, phone and address.
 */
public class GainPrizeActivity extends HandyFragmentActivity {

    /**
     * Read once in onCreate and passed unchanged to gainPrize.
     */
    String prizeID;
    EditText nameEditText;
    EditText phoneEditText;
    EditText addressEditText;
    Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gain_prize);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.exchange));

        prizeID = getIntent().getStringExtra("prizeID");

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        addressEditText = (EditText) findViewById(R.id.addressEditText);
        doneButton = (Button) findViewById(R.id.doneButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = nameEditText.getText().toString().trim();
                String phone = phoneEditText.getText().toString().trim();
                String address = addressEditText.getText().toString().trim();
                // Fields are trimmed first, so input of only spaces counts as blank and nothing is
                // sent.
                if (name.equals("") || phone.equals("") || address.equals("")) {
                    showToast(getString(R.string.fill_receiver_info));
                    return;
                }

                // These three keys form the receiver info that gainPrize receives along with the
                // prize ID.
                HashMap<String, Object> receiverInfoDict = new HashMap<String, Object>();
                receiverInfoDict.put("name", name);
                receiverInfoDict.put("phone", phone);
                receiverInfoDict.put("address", address);

                // The progress dialog is not cancelable, so a second tap cannot send the request
                // again while this one is pending.
                hideKeyboard();
                showProgressDialog();
                ConnectionService.gainPrize(prizeID, receiverInfoDict, new ConnectionService.RequestDelegate() {
                    @Override
                    public void onResult(boolean success, HashMap<String, Object> data) {
                        hideProgressDialog();
                        // false means the request itself failed; a refusal by the server arrives
                        // as success with a result other than "success" and a message to show.
                        if (!success) {
                            showNetworkUnstableToast();
                        } else if (data.get("result").equals("success")) {
                            showCompleteToast();
                            finish();
                        } else {
                            showToast((String) data.get("message"));
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only the home arrow is handled; it closes the screen like Back.
                finish();
        }
        return true;
    }
}

/*
 * Shows seven on/off switches for notifications, each kept as an int where 1 means on, loaded from
 * preferences at start. The master switch and the three push switches are sent to the server
 * through updateSetting and are committed locally only when the request succeeds; on failure every
 * field is reloaded from preferences. The three in-app switches for sound, vibration and LED are
 * committed locally at once with no request. reloadUI draws every switch from the fields and hides
 * all six others while the master switch is off.
 */
package com.ixberel.machi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

public class NotificationSettingsActivity extends HandyFragmentActivity {

    /**
     * One button per switch; each shows its own icon on the left and an on or off image on the
     * right.
     */
    Button notificationButton, messageButton, interestButton, postCommentButton,
            inAppSoundButton, inAppVibrationButton, inAppLedButton;

    /**
     * Values read as on only when exactly 1; reloadUI draws any other value as off.
     */
    int notificationOn, messageOn, interestOn, postCommentOn,
            inAppSoundOn, inAppVibrationOn, inAppLedOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_settings);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.notif_settings));

        notificationButton = (Button) findViewById(R.id.notificationButton);
        messageButton = (Button) findViewById(R.id.messageNotificationButton);
        interestButton = (Button) findViewById(R.id.interestNotificationButton);
        postCommentButton = (Button) findViewById(R.id.postCommentNotificationButton);
        inAppSoundButton = (Button) findViewById(R.id.inAppNotificationButton);
        inAppVibrationButton = (Button) findViewById(R.id.inAppVibrationButton);
        inAppLedButton = (Button) findViewById(R.id.inAppLedButton);

        loadSettings();

        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flipped value is held only in memory until updateSetting's request returns;
                // it is then either committed or discarded.
                notificationOn = Singleton.inverseInt(notificationOn);
                updateSetting();
            }
        });

        postCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postCommentOn = Singleton.inverseInt(postCommentOn);
                updateSetting();
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageOn = Singleton.inverseInt(messageOn);
                updateSetting();
            }
        });

        interestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interestOn = Singleton.inverseInt(interestOn);
                updateSetting();
            }
        });

        inAppSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In-app switches skip the server and commit straight away, so a later failed push
                // update that reloads from preferences keeps them.
                inAppSoundOn = Singleton.inverseInt(inAppSoundOn);
                saveSettings();
                reloadUI();
            }
        });

        inAppVibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inAppVibrationOn = Singleton.inverseInt(inAppVibrationOn);
                saveSettings();
                reloadUI();
            }
        });

        inAppLedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inAppLedOn = Singleton.inverseInt(inAppLedOn);
                saveSettings();
                reloadUI();
            }
        });

        reloadUI();
    }

    /**
     * No menu resource is inflated here; the only handled item is home.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemID = item.getItemId();
        if (menuItemID == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    private void loadSettings() {
        // A missing key defaults to 1, so all switches start on.
        notificationOn = Singleton.preferences.getInt("pushNotification", 1);
        messageOn = Singleton.preferences.getInt("pushMessage", 1);
        interestOn = Singleton.preferences.getInt("pushInterest", 1);
        postCommentOn = Singleton.preferences.getInt("pushPostComment", 1);
        inAppSoundOn = Singleton.preferences.getInt("IN_APP_SOUND_ON", 1);
        inAppVibrationOn = Singleton.preferences.getInt("IN_APP_VIBRATION_ON", 1);
        inAppLedOn = Singleton.preferences.getInt("IN_APP_LED_ON", 1);
    }

    private void reloadUI() {
        // With the master switch on, each of the six switches gets the on or off image and is made
        // visible.
        if (notificationOn == 1) {
            notificationButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif, 0, R.drawable.switch_on, 0);
            if (postCommentOn == 1)
                postCommentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notification_diary, 0, R.drawable.switch_on, 0);
            else
                postCommentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notification_diary, 0, R.drawable.switch_off, 0);
            if (messageOn == 1)
                messageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif_message, 0, R.drawable.switch_on, 0);
            else
                messageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif_message, 0, R.drawable.switch_off, 0);
            if (interestOn == 1)
                interestButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif_interest, 0, R.drawable.switch_on, 0);
            else
                interestButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif_interest, 0, R.drawable.switch_off, 0);
            if (inAppSoundOn == 1)
                inAppSoundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif_sound, 0, R.drawable.switch_on, 0);
            else
                inAppSoundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif_sound, 0, R.drawable.switch_off, 0);
            if (inAppVibrationOn == 1)
                inAppVibrationButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif_vibartion, 0, R.drawable.switch_on, 0);
            else
                inAppVibrationButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif_vibartion, 0, R.drawable.switch_off, 0);
            if (inAppLedOn == 1)
                inAppLedButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif_led, 0, R.drawable.switch_on, 0);
            else
                inAppLedButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif_led, 0, R.drawable.switch_off, 0);

            postCommentButton.setVisibility(View.VISIBLE);
            messageButton.setVisibility(View.VISIBLE);
            interestButton.setVisibility(View.VISIBLE);
            inAppSoundButton.setVisibility(View.VISIBLE);
            inAppVibrationButton.setVisibility(View.VISIBLE);
            inAppLedButton.setVisibility(View.VISIBLE);
        } else {
            notificationButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_notif, 0, R.drawable.switch_off, 0);
            postCommentButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);
            interestButton.setVisibility(View.GONE);
            inAppSoundButton.setVisibility(View.GONE);
            inAppVibrationButton.setVisibility(View.GONE);
            inAppLedButton.setVisibility(View.GONE);
        }
    }

    private void updateSetting() {
        // Only the master and three push values are sent; the in-app values never leave the
        // device.
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("pushNotification", notificationOn);
        dict.put("pushInterest", interestOn);
        dict.put("pushMessage", messageOn);
        dict.put("pushPostComment", postCommentOn);

        showProgressDialog();
        ConnectionService.sendUpdateUserInfo(dict, new ConnectionService.RequestDelegate() {
            @Override
            public void onResult(boolean success, HashMap<String, Object> results) {
                hideProgressDialog();
                if (success) {
                    // saveSettings writes all seven keys, including the in-app ones, which already
                    // hold their current values.
                    saveSettings();
                } else {
                    // The preferences still hold the values from before the tap, so reloading them
                    // undoes the unsent toggle before the redraw.
                    loadSettings();
                    showNetworkUnstableToast();
                }
                reloadUI();
            }
        });

    }

    /**
     * One putInt per field and a single commit at the end, so all seven keys are written together.
     */
    private void saveSettings() {
        Singleton.preferenceEditor.putInt("pushNotification", notificationOn);
        Singleton.preferenceEditor.putInt("pushPostComment", postCommentOn);
        Singleton.preferenceEditor.putInt("pushInterest", interestOn);
        Singleton.preferenceEditor.putInt("pushMessage", messageOn);
        Singleton.preferenceEditor.putInt("IN_APP_SOUND_ON", inAppSoundOn);
        Singleton.preferenceEditor.putInt("IN_APP_VIBRATION_ON", inAppVibrationOn);
        Singleton.preferenceEditor.putInt("IN_APP_LED_ON", inAppLedOn);
        Singleton.preferenceEditor.commit();
    }

}

package com.ixberel.machi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestCase {

    @Test
    public void loggedOutLauncherLogsInToHomeWithItsFiveTabs() {
        Result registered = new Result();
        ConnectionService.sendRegisterWithEmail("ming@mail.example", "secret1", registered);
        await(registered);
        Singleton.logoutAction(null, false);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.emailEditText)).setText("ming@mail.example");
        ((EditText) start.findViewById(R.id.passwordEditText)).setText("secret1");
        start.findViewById(R.id.loginButton).performClick();
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return start.isFinishing();
            }
        });
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
        HomeActivity home = controller.get();
        int[] tabs = {R.id.chatTabContainer, R.id.postTabContainer, R.id.questTabContainer, R.id.selfInfoTabContainer, R.id.nearbyTabContainer};
        String[] titles = {"chat", "diary", "quest", "info", "nearby"};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            waitUntil(new Condition() {
                @Override
                public boolean met() {
                    return true;
                }
            });
            assertEquals(home.getString(home.getResources().getIdentifier(titles[i], "string", home.getPackageName())),
                    home.getActionBar().getTitle().toString());
        }
        assertTrue(!home.isFinishing());
    }
}

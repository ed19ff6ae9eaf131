/*
 * Shows the VIP introduction screen with an action bar that has an up button. Two buttons both
 * open PurchaseVipActivity with the same intent, and the home item finishes the activity.
 */
package com.ixberel.machi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.ixberel.machi.Views.MyImageView;

public class VipIntroActivity extends HandyFragmentActivity {

    MyImageView introImageView;
    Button becomeVipButton;
    Button becomeVipBigButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set current view
        setContentView(R.layout.vip_intro);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.vip_intro));

        // introImageView is looked up here but this class sets nothing on it, so what it shows
        // comes from the layout.
        introImageView = (MyImageView)this.findViewById(R.id.introImageView);
        becomeVipButton = (Button)this.findViewById(R.id.becomeVipButton);
        becomeVipBigButton = (Button)this.findViewById(R.id.becomeVipBigButton);




        // Both listeners start a new PurchaseVipActivity and leave this screen on the back stack,
        // so the user can return to it.
        becomeVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent().setClass(VipIntroActivity.this, PurchaseVipActivity.class);
                startActivity(intent);
            }
        });

        becomeVipBigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent().setClass(VipIntroActivity.this, PurchaseVipActivity.class);
                startActivity(intent);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        // Returns true for every item, so all menu selections count as handled even when nothing
        // happens.
        return true;
    }
}

// Stand-in for the AppDriver SDK's offer wall activity: says that no offers are available.
package net.adways.appdriver.sdk.asia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class PromotionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText("目前沒有可獲得免費點數的任務");
        setContentView(textView);
    }
}

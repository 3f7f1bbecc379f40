/*
 * Shows the purchase screen and sends its one button to the store listing for this package.
 */
package com.belrolia.taskbarw8.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.util.Intents;

/**
 * Tells the user the feature needs the pro purchase; the button opens this app's store page.
 */
public class PremiumActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        findViewById(R.id.button_buy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This activity does not finish, so going back from the store returns here.
        Intents.startMarketAppActivity(this, getPackageName());
    }
}

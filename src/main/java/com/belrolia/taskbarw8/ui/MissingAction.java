/*
 * Shows one long toast saying the shortcut is gone, then closes without setting any layout.
 */
package com.belrolia.taskbarw8.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.belrolia.taskbarw8.R;

/**
 * Started in place of a shortcut whose stored intent could not be read (TaskbarDb has already
 * asked ControlService to remove it). It says so in a toast and closes at once.
 */
public class MissingAction extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, R.string.shortcut_missing, Toast.LENGTH_LONG).show();
        // Finishing in onCreate closes the activity at once, but the toast stays on screen after
        // it.
        finish();
    }
}

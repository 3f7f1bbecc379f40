/*
 * Turns each stored settings change into one command for the running taskbar service, choosing the
 * command by key. The listener is registered only between onResume and onPause, so changes stored
 * while the screen is not in front send no command from here. The start button icon is picked in a
 * dialog whose choice is stored through Config, and that write in turn reaches the change
 * listener.
 */
package com.belrolia.taskbarw8.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.service.TaskbarService;
import com.belrolia.taskbarw8.ui.adapter.IconArrayAdapter;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.Util;

/**
 * The settings screen (res/xml/preferences.xml), also the launcher. The preferences share the
 * default SharedPreferences with Config, so a change is stored where Config reads it; once stored,
 * onSharedPreferenceChanged sends the running taskbar the command that applies it. The editor,
 * design and help entries open their screens through the intents in the XML.
 */
public class MainActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        DialogInterface.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference(getString(R.string.key_start_button_icon)).setOnPreferenceClickListener(this);
        // Makes the same call that a change of the enable switch makes. It runs each time the
        // screen is created, so the stored switch is applied at launch.
        Util.controllApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each registration here is paired with the removal in onPause, so the listener never
        // stays attached after the screen leaves the front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the first matching key acts; keys not listed here send no command.
        if (getString(R.string.key_enable_app).equals(key)) {
            Util.controllApp(this);
        } else if (getString(R.string.key_taskbar_position).equals(key)
                || getString(R.string.key_show_task_bar_on_top).equals(key)) {
            // Rebuilds the taskbar with the layout and window type of the new values.
            TaskbarService.setAction(this, "action.RESET_VIEW_TASK_BAR_ON_TOP");
        } else if (getString(R.string.key_taskbar_theme_key).equals(key)
                || getString(R.string.key_notification_icon).equals(key)) {
            // The theme is set, and the receiver's battery filter built, only in the service's
            // onCreate.
            TaskbarService.restart(this);
        } else if (getString(R.string.key_show_only_on_launcher).equals(key)) {
            // Reads the value just stored. A missing value counts as false and stops the watch.
            TaskbarService.setAction(this, sharedPreferences.getBoolean(key, false)
                    ? "com.belrolia.taskbarw8.START_APP_WATCH"
                    : "com.belrolia.taskbarw8.STOP_APP_WATCH");
        } else if (getString(R.string.key_show_persistent_notification).equals(key)) {
            TaskbarService.setAction(this, "action.UPDATE_SERVICE_NOTIFICATION");
        } else if (getString(R.string.key_show_search_on_task_bar).equals(key)) {
            TaskbarService.setAction(this, "action.TASK_BAR_CHANGE_STATE_SEARCH");
        } else if (getString(R.string.key_start_dimming_level).equals(key)) {
            TaskbarService.setAction(this, "action.START_DIMMING");
        } else if (getString(R.string.key_auto_keyboard_adjust).equals(key)) {
            TaskbarService.setAction(this, "action.ACTION_UPDATE_GLOBAL_VIEW");
        } else if (getString(R.string.key_taskbar_home_start_value).equals(key)) {
            // Index 0 is the layout's own icon, which setStartButton leaves alone: only a rebuilt
            // taskbar shows it again.
            TaskbarService.setAction(this, sharedPreferences.getInt(key, 0) > 0
                    ? "action.TASK_BAR_REFESH_START_BUTTOM" : "action.RESET_VIEW_TASK_BAR_ON_TOP");
        }
    }

    /**
     * The start button icon is stored as an int, which no preference of the XML can hold, so the
     * choice is a dialog over ic_starts writing through Config.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A row's position is the ic_starts index that onClick stores directly. Choosing a row
        // also closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(preference.getTitle())
                .setAdapter(new IconArrayAdapter(this, R.array.ic_starts), this)
                .show();
        // Returning true marks the click as handled, so the preference runs no default action of
        // its own.
        return true;
    }

    /**
     * Index 0 keeps the layout's own icon (Util.getStartIcon gives nothing for it).
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The write happens while the screen is resumed, so onSharedPreferenceChanged sees it. If
        // Config stores it under the home start key, 3 leads to the start button refresh and 0 to
        // the full rebuild.
        Config.get(this).setButtonStart(which);
    }
}

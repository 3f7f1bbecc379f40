/*
 * Wraps one key of the default store. Each read asks the store again, so it sees writes made
 * anywhere else, and each write is committed at once.
 */
package com.mivavan.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A boolean setting in the default SharedPreferences, so a preference screen using the same key
 * shares it. The key is given as a string resource id or as the key itself.
 */
public class MCBooleanPreference {
    private final SharedPreferences mPrefs;
    private final String mKey;

    public MCBooleanPreference(Context context, int keyResId) {
        this(context, context.getString(keyResId));
    }

    public MCBooleanPreference(Context context, String key) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = key;
    }

    public boolean getValue(boolean defValue) {
        // If the key holds a value of another type, the store throws ClassCastException instead of
        // returning defValue.
        return mPrefs.getBoolean(mKey, defValue);
    }

    public void setValue(boolean value) {
        mPrefs.edit().putBoolean(mKey, value).commit();
    }
}

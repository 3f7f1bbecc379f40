/*
 * Wraps one key of the default store. Each read asks the store again, so it sees writes made
 * anywhere else, and each write is committed at once.
 */
package com.mivavan.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * An int setting in the default SharedPreferences, so a preference screen using the same key
 * shares it. The key is given as a string resource id or as the key itself.
 */
public class MCIntegerPreference {
    private final SharedPreferences mPrefs;
    private final String mKey;

    public MCIntegerPreference(Context context, int keyResId) {
        this(context, context.getString(keyResId));
    }

    public MCIntegerPreference(Context context, String key) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = key;
    }

    public int getValue(int defValue) {
        // If the key holds a value of another type, such as a String, the store throws
        // ClassCastException instead of returning defValue.
        return mPrefs.getInt(mKey, defValue);
    }

    public void setValue(int value) {
        mPrefs.edit().putInt(mKey, value).commit();
    }
}

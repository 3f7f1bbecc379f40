/*
 * Wraps one key of the default store. Each read asks the store again, so it sees writes made
 * anywhere else, and each write blocks until committed.
 */
package com.mivavan.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A float setting in the default SharedPreferences, so a preference screen using the same key
 * shares it. The key is given as a string resource id or as the key itself.
 */
public class MCFloatPreference {
    private final SharedPreferences mPrefs;
    private final String mKey;

    public MCFloatPreference(Context context, int keyResId) {
        this(context, context.getString(keyResId));
    }

    public MCFloatPreference(Context context, String key) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = key;
    }

    public float getValue(float defValue) {
        // A value stored under this key as a String, the way text preferences store theirs, makes
        // this throw ClassCastException instead of returning defValue.
        return mPrefs.getFloat(mKey, defValue);
    }

    public void setValue(float value) {
        mPrefs.edit().putFloat(mKey, value).commit();
    }
}

/*
 * Wraps one key of the default store. Each read asks the store again, so it sees writes made
 * anywhere else, and each write is committed at once.
 */
package com.mivavan.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A String setting in the default SharedPreferences, so a preference screen using the same key
 * shares it. The key is given as a string resource id or as the key itself.
 */
public class MCStringPreference {
    private final SharedPreferences mPrefs;
    private final String mKey;

    public MCStringPreference(Context context, int keyResId) {
        this(context, context.getString(keyResId));
    }

    public MCStringPreference(Context context, String key) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = key;
    }

    public String getValue(String defValue) {
        // With a null defValue, an absent key reads as null. A value of another type under the key
        // throws ClassCastException.
        return mPrefs.getString(mKey, defValue);
    }

    public void setValue(String value) {
        mPrefs.edit().putString(mKey, value).commit();
    }
}

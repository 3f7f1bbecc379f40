/*
 * Reads and writes the taskbar's user settings. Most accessors build a new preference wrapper
 * around a string-resource key, or a literal key for the purchase and version flags, and pass a
 * default for when nothing is stored. Settings saved as text are parsed to ints, and a parse
 * failure maps to a fallback value. The window type, the theme style and the direction are
 * computed from stored values rather than stored themselves. All callers share one instance handed
 * out by get.
 */
package com.belrolia.taskbarw8.util;

import android.content.Context;
import android.os.Build;

import com.android.vending.billing.BillingHelper;
import com.mivavan.common.pref.MCBooleanPreference;
import com.mivavan.common.pref.MCFloatPreference;
import com.mivavan.common.pref.MCIntegerPreference;
import com.mivavan.common.pref.MCStringPreference;
import com.belrolia.taskbarw8.R;

public class Config {

    /**
     * Created lazily on the first get call and kept for the life of the process.
     */
    private static Config instance;
    private final Context mContext;

    private Config(Context context) {
        mContext = context;
    }

    /**
     * The instance keeps the context from the first call; contexts passed on later calls are not
     * used.
     */
    public static Config get(Context context) {
        if (instance == null) {
            instance = new Config(context);
        }
        return instance;
    }

    public int getTypeOnScreen() {
        // When the on-top preference is set, TYPE_SYSTEM_ERROR is used; otherwise TYPE_PHONE.
        return getShowTaskBarOnTop() ? android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                : android.view.WindowManager.LayoutParams.TYPE_PHONE;
    }

    public boolean isShowOnlyOnLaunchers() {
        return new MCBooleanPreference(mContext,
                R.string.key_show_only_on_launcher).getValue(false);
    }

    public boolean isNotificationEnabled() {
        return new MCBooleanPreference(mContext,
                R.string.key_show_persistent_notification).getValue(true);
    }

    /**
     * The unset default comes from the taskbar_height dimension resource. getDimension returns it
     * in pixels, so it varies with screen density.
     */
    public float getHeightBar() {
        return new MCFloatPreference(mContext, R.string.key_height_bar)
                .getValue(mContext.getResources().getDimension(
                        R.dimen.taskbar_height));
    }

    public void setHeightBar(float height) {
        new MCFloatPreference(mContext, R.string.key_height_bar)
                .setValue(height);
    }

    public float getPercentHeight() {
        return new MCFloatPreference(mContext, R.string.key_max_height)
                .getValue(7000);
    }

    public void setPercentHeight(float height) {
        new MCFloatPreference(mContext, R.string.key_max_height)
                .setValue(height);
    }

    /**
     * Any throwable while reading yields 0, the same as the unset default.
     */
    public int getButtonStart() {        
        try {
            return new MCIntegerPreference(mContext, R.string.key_taskbar_home_start_value).getValue(0);
        } catch (Throwable e) {
            return 0;
        }
    }

    public void setButtonStart(int id) {
        new MCIntegerPreference(mContext, R.string.key_taskbar_home_start_value)
                .setValue(id);
    }

    public float getPositionWidthActive() {
        return new MCFloatPreference(mContext,
                R.string.key_position_width_active).getValue(0);
    }

    /**
     * The unset default is 7000 * 1.4f, that is 9800, a fixed multiple of the getPercentHeight
     * default.
     */
    public float getPositionHeightActive() {
        return new MCFloatPreference(mContext,
                R.string.key_position_height_active).getValue(7000 * 1.4f);
    }

    public void setPositionWidthActive(float width) {
        new MCFloatPreference(mContext, R.string.key_position_width_active)
                .setValue(width);
    }

    public void setPositionHeightActive(float height) {
        new MCFloatPreference(mContext, R.string.key_position_height_active)
                .setValue(height);
    }

    /**
     * The value is stored as text and parsed. A non-numeric value such as "abc" makes parseInt
     * throw, and 0 is returned.
     */
    public int getKeyTheme() {
        try {
            return Integer.parseInt(new MCStringPreference(mContext,
                    R.string.key_taskbar_theme_key).getValue("0"));
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Parsed the same way as getKeyTheme; isLeftToRight also depends on this result.
     */
    public int getTaskbarPosition() {
        try {
            return Integer.parseInt(new MCStringPreference(mContext,
                    R.string.key_taskbar_position).getValue("0"));
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Maps the theme key to a style: 0 is default, 1 is classic and 2 is black. Any other key
     * keeps Taskbar_Default, and so does the 0 that a parse failure returns.
     */
    public int getTheme() {
        int resource = R.style.Taskbar_Default;
        int key = getKeyTheme();
        switch (key) {
        case 0:
            resource = R.style.Taskbar_Default;
            break;
        case 1:
            resource = R.style.Taskbar_classic;
            break;
        case 2:
            resource = R.style.Taskbar_black;
            break;

        default:
            break;
        }
        return resource;
    }

    public boolean getShowTaskBarOnTop() {
        return new MCBooleanPreference(mContext, R.string.key_show_task_bar_on_top).getValue(false);
    }

    /**
     * Positions 0 and 1 return true; every other value, such as 2 or 3, returns false.
     */
    public boolean isLeftToRight() {
        int position = getTaskbarPosition();

        return position == 0 || position == 1;
    }

    public boolean isShowIconProfile() {
        return new MCBooleanPreference(mContext,
                R.string.key_show_profile_icon_default).getValue(true);
    }

    public void setShowIconProfile(boolean val) {
        new MCBooleanPreference(mContext,
                R.string.key_show_profile_icon_default).setValue(val);
    }

    /**
     * Also requires SDK level 9 or higher, so on level 8 and below this is false whatever the
     * preference holds.
     */
    public boolean isShowViewSearch() {
        return new MCBooleanPreference(mContext,
                R.string.key_show_search_on_task_bar).getValue(true)
                && Build.VERSION.SDK_INT > 8;
    }

    public int getNotificationStyle() {
        try {
            return Integer.parseInt(new MCStringPreference(mContext,
                    R.string.key_notification_icon).getValue("0"));
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Stored as one string of entries joined by '@'; the default holds four entries, and
     * setListSetting must keep that format.
     */
    public String getListSetting() {
        return new MCStringPreference(mContext,
                R.string.key_list_action_setting).getValue("1@2@3@8");
    }

    public void setListSetting(String data) {
        new MCStringPreference(mContext, R.string.key_list_action_setting)
                .setValue(data);
    }

    /**
     * The unset default is "40", but a stored value that fails to parse returns 50, so the two
     * fallbacks differ.
     */
    public int getStartDimming() {
        try {
            return Integer.parseInt(new MCStringPreference(mContext,
                    R.string.key_start_dimming_level).getValue("40"));
        } catch (Throwable e) {
            return 50;
        }
    }

    public boolean isAutoKeyboardAdjust() {
        return new MCBooleanPreference(mContext,
                R.string.key_auto_keyboard_adjust).getValue(true);
    }

    public void setAlphaBg(int alpha) {
        new MCIntegerPreference(mContext, R.string.key_alpha_background)
                .setValue(alpha);
    }

    public int getAlphaBg() {
        return new MCIntegerPreference(mContext,
                R.string.key_alpha_background).getValue(255);
    }

    /**
     * Empty when nothing is stored; the format of the text is whatever callers pass to
     * setBlackListApp.
     */
    public String getBlackListApp() {
        return new MCStringPreference(mContext,
                R.string.key_blacklist_app_kill).getValue("");
    }

    public void setBlackListApp(String value) {
        new MCStringPreference(mContext, R.string.key_blacklist_app_kill)
                .setValue(value);
    }

    public boolean getLoadDataDefault() {
        return new MCBooleanPreference(mContext,
                R.string.key_load_data_default).getValue(false);
    }


    public void setLoadDataDefault(boolean value) {
        new MCBooleanPreference(mContext, R.string.key_load_data_default).setValue(value);
    }

    public void setRunning(boolean value) {
        new MCBooleanPreference(mContext, R.string.key_is_running).setValue(value);
    }

    /**
     * Defaults to true, so until setRunning is first called the bar is reported as running.
     */
    public boolean isRunning() {
        return new MCBooleanPreference(mContext, R.string.key_is_running).getValue(true);
    }

    public boolean isShowDialogChangeIcon() {
        return new MCBooleanPreference(mContext, R.string.key_show_dialog_change_icon).getValue(false);
    }

    public void setShowDialogChangeIcon(boolean value) {
        new MCBooleanPreference(mContext, R.string.key_show_dialog_change_icon).setValue(value);
    }

    public boolean isEnabled() {
        return new MCBooleanPreference(mContext, R.string.key_enable_app).getValue(true);
    }

    /**
     * True if the billing helper reports "package_pro" as bought or the KEY_PURCHASED flag is set.
     * Because of the short-circuit, the flag is read only when billing returns false.
     */
    public boolean isPurchased() {
        return BillingHelper.isPurcharsed(mContext,
                "package_pro")
                || new MCBooleanPreference(mContext,
                        "KEY_PURCHASED").getValue(false);
    }

    /**
     * Uses a literal key instead of a string resource, as KEY_PURCHASED does; false when unset.
     */
    public boolean isBeforeVer2() {
        return new MCBooleanPreference(mContext,
                "KEY_BEFORE_V2").getValue(false);
    }

    public void setBeforeVer2(boolean value) {
        new MCBooleanPreference(mContext, "KEY_BEFORE_V2")
                .setValue(value);
    }
}

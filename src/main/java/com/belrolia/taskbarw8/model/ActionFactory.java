/*
 * Builds Action objects from their kind ids and restores their saved state. create maps an id to a
 * fresh subclass instance. The two-argument create then passes the stored string to that
 * instance's unflatten. getListSetting builds the fixed list of toggle and settings actions,
 * keeping only those that addAction accepts for the running device.
 */
package com.belrolia.taskbarw8.model;

import android.content.Context;
import android.os.Build;

import com.belrolia.taskbarw8.model.action.AirplaneAction;
import com.belrolia.taskbarw8.model.action.AppLaunchAction;
import com.belrolia.taskbarw8.model.action.AutoRotateAction;
import com.belrolia.taskbarw8.model.action.BluetoothAction;
import com.belrolia.taskbarw8.model.action.BluetoothSettingAction;
import com.belrolia.taskbarw8.model.action.BookMarkAction;
import com.belrolia.taskbarw8.model.action.BrightnessAction;
import com.belrolia.taskbarw8.model.action.ContactAction;
import com.belrolia.taskbarw8.model.action.FlashLightAction;
import com.belrolia.taskbarw8.model.action.GPSAction;
import com.belrolia.taskbarw8.model.action.LastcallAction;
import com.belrolia.taskbarw8.model.action.LockScreenAction;
import com.belrolia.taskbarw8.model.action.MobileDataAction;
import com.belrolia.taskbarw8.model.action.PowerOffAction;
import com.belrolia.taskbarw8.model.action.RebootAction;
import com.belrolia.taskbarw8.model.action.SyncNowAction;
import com.belrolia.taskbarw8.model.action.VibrateAction;
import com.belrolia.taskbarw8.model.action.WiFiAction;
import com.belrolia.taskbarw8.model.action.WifiSettingAction;

import java.util.ArrayList;

public class ActionFactory {
    /**
     * Adds the action only if it reports feature support and Build.VERSION.SDK_INT lies inside its
     * inclusive range. Example: a range of {16, 20} on SDK 21 fails the second bound and the
     * action is left out.
     */
    private static void addAction(Context context, ArrayList list, Action action) {
        int supportSdks[] = action.getSupportSdks();
        if (action.isSupportFeature() && (supportSdks[0] <= Build.VERSION.SDK_INT)
                && (supportSdks[1] >= Build.VERSION.SDK_INT)) {
            list.add(action);
        }
    }

    /**
     * Each call returns a new instance. Any id without a case, for example 7, returns null, so
     * callers must check for null. The ids 99999 and 100 match the ids FolderAction and
     * ShortcutAction pass to their super constructors.
     */
    public static Action create(int id) {
        Action action = null;
        switch (id) {
            case 1:
                action = new AirplaneAction();
                break;
            case 2:
                action = new WiFiAction();
                break;
            case 11:
                action = new WifiSettingAction();
                break;
            case 4:
                action = new MobileDataAction();
                break;
            case 3:
                action = new BluetoothAction();
                break;
            case 10:
                action = new BluetoothSettingAction();
                break;
            case 5:
                action = new GPSAction();
                break;
            case 6:
                action = new AutoRotateAction();
                break;
            case 12:
                action = new SyncNowAction();
                break;
            case 14:
                action = new VibrateAction();
                break;
            case 13:
                action = new LastcallAction();
                break;
            case 8:
                action = new BrightnessAction();
                break;
            case 9:
                action = new ContactAction();
                break;
            case 99999:
                action = new FolderAction();
                break;
            case 100:
                action = new ShortcutAction();
                break;
            case 15:
                action = new BookMarkAction();
                break;
            case 88888:
                action = new AppLaunchAction();
                break;
            case 16:
                action = new PowerOffAction();
                break;
            case 17:
                action = new FlashLightAction();
                break;
            case 18:
                action = new LockScreenAction();
                break;
            case 19:
                action = new RebootAction();
                break;
            default:
                // Unknown ids fall through here to null.
                action = null;
                break;
        }
        return action;
    }

    /**
     * The string is read only when the id is known. Example: create(99999, "Tools@2@3") gives a
     * FolderAction named Tools with style 2 and icon 3, while an unknown id returns null and
     * ignores the string.
     */
    public static Action create(int id, String flatern) {
        Action action = create(id);
        if (action != null) {
            action.unflatten(flatern);
        }
        return action;
    }

    /**
     * List order is the order of the calls below, not id order; for example, brightness, id 8,
     * comes last. Contact, bookmark, folder, shortcut and app launch actions are absent here and
     * come only from create. Each entry is a new instance.
     */
    public static ArrayList getListSetting(Context context) {
        ArrayList list = new ArrayList();
        addAction(context, list, new AirplaneAction());
        addAction(context, list, new WiFiAction());
        addAction(context, list, new WifiSettingAction());
        addAction(context, list, new MobileDataAction());
        addAction(context, list, new BluetoothAction());
        addAction(context, list, new BluetoothSettingAction());
        addAction(context, list, new GPSAction());
        addAction(context, list, new AutoRotateAction());
        addAction(context, list, new SyncNowAction());
        addAction(context, list, new VibrateAction());
        addAction(context, list, new LastcallAction());
        addAction(context, list, new PowerOffAction());
        addAction(context, list, new RebootAction());
        addAction(context, list, new FlashLightAction());
        addAction(context, list, new LockScreenAction());
        addAction(context, list, new BrightnessAction());
        return list;
    }
}

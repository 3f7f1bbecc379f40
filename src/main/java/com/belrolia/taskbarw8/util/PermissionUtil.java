/*
 * Checks and requests runtime permissions, treating every permission as granted below API 23,
 * where requests are skipped.
 */
package com.belrolia.taskbarw8.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

public class PermissionUtil {

    public static final boolean API23 = Build.VERSION.SDK_INT >= 23;

    public static boolean isPermissionGrant(Context context, String permission) {
        boolean isGrant = true;
        if (API23) {
            // On API 23 and up, a null context or an empty permission name counts as not granted.
            isGrant = context != null && !TextUtils.isEmpty(permission) &&
                    ContextCompat.checkSelfPermission(context, permission) == 
                    PackageManager.PERMISSION_GRANTED;
        }
        return isGrant;
    }


    public static void requestGrantPermission(Activity context,
                                              int type, String... permissions) {
        // Below API 23 or with a null activity nothing is requested and no result callback
        // follows; type comes back as the request code.
        if (API23 && context != null) {
            ActivityCompat.requestPermissions(context, permissions, type);
        }
    }

}

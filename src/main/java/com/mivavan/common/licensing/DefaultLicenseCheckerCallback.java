/*
 * Handles the outcome of a licence check for one activity. A licensed result is only logged, while
 * a refusal or most errors open a dialog, and every exit from that dialog finishes the activity.
 * Its buy button first opens the store page for the app's own package, while quit and cancel just
 * close it. dontAllow and applicationError return at once when the activity is already finishing.
 */
package com.mivavan.common.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.util.Intents;

public class DefaultLicenseCheckerCallback implements LicenseCheckerCallback {

    Activity activity;

    public DefaultLicenseCheckerCallback(Activity activity) {
        this.activity = activity;
    }

    public void allow() {
        Log.e("licensing checker", "app is licensed");
    }

    public void dontAllow() {
        // nothing to show once the activity is finishing
        if (activity.isFinishing()) {
            return;
        }

        Log.e("licensing checker", "app is NOT licensed");

        showDialog();
    }

    public void applicationError(
            LicenseCheckerCallback.ApplicationErrorCode errorCode) {
        // nothing to show once the activity is finishing
        if (activity.isFinishing()) {
            return;
        }

        // CHECK_IN_PROGRESS means a check is already running, so no dialog is shown for it; every
        // other error code shows the unlicensed dialog, and all codes are logged.
        if (errorCode != ApplicationErrorCode.CHECK_IN_PROGRESS) {
            showDialog();
        }


        Log.e("licensing checker", "applicationError: " + errorCode);
    }

    protected void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setPositiveButton(R.string.buy_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                Intents.startMarketAppActivity(activity, activity.getPackageName());
                                activity.finish();
                            }
                        })
                .setNegativeButton(R.string.quit_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling, e.g. with the back key, also finishes the activity, so the user
                    // cannot dismiss the dialog and keep using the app.
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        activity.finish();
                    }

                })
                .create().show();
    }

}

/*
 * Shows a yes/no dialog over an activity with no layout of its own. On yes, it turns the action id
 * into a ControlService command before closing.
 */
package com.belrolia.taskbarw8.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.model.ActionFactory;
import com.belrolia.taskbarw8.service.ControlService;

/**
 * Asks before powering off (action id 16) or rebooting (19), the id coming in the
 * "extra_action_recent" extra. Yes hands the command to ControlService. The activity finishes
 * whenever the dialog goes away: yes, no, back or a touch outside.
 */
public class ConfirmationDialogActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {
    private int mActionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionId = getIntent().getIntExtra("extra_action_recent", 0);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(ActionFactory.create(mActionId).getLabel(this))
                .setMessage(R.string.confirm_message)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, this)
                .create();
        // A button click dismisses the AlertDialog after onClick returns, so the service is
        // started before finish runs. Without this listener the activity would stay open behind a
        // closed dialog.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(this, ControlService.class);
            // Any id other than 16 maps to reboot. Id 19 gives the REBOOT action, and so does a
            // missing extra, which is read as 0.
            intent.setAction(mActionId == 16 ? "action.com.belrolia.taskbarw8.POWEROFF"
                    : "action.com.belrolia.taskbarw8.REBOOT");
            startService(intent);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}

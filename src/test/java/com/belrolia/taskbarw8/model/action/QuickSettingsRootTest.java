/*
 * Runs three quick-settings actions through the full panel and checks their effect, with and
 * without root. Each test calls open first; tap and confirm then act on rows by position, so the
 * row order fixed in open matters. Without root every command ends in the not-rooted toast. With
 * root, the lines written to su are read back from the log that the recording script appends to.
 */
package com.belrolia.taskbarw8.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.service.AppHarness;
import com.belrolia.taskbarw8.ui.ConfirmationDialogActivity;
import com.belrolia.taskbarw8.util.Config;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Airplane mode, power off and reboot from the taskbar's settings list, with and without root. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsRootTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    AppHarness harness;
    File log;

    @After
    public void tearDown() throws Exception {
        // System properties outlive a test in the same JVM, so the su path is cleared here.
        System.clearProperty("taskbar.su.path");
        AppHarness.reset();
    }

    /** Points the root stand-in at a su that only appends the lines it is given to a log. */
    void recordingSu() throws Exception {
        log = new File(tmp.getRoot(), "su.log");
        File su = new File(tmp.getRoot(), "su");
        // The script copies its standard input to the log, so the log holds exactly the commands
        // the app writes to su.
        Files.write(su.toPath(), ("#!/bin/sh\ncat >> '" + log + "'\n").getBytes());
        su.setExecutable(true);
        System.setProperty("taskbar.su.path", su.getPath());
    }

    List<String> suLines() throws Exception {
        // A missing log file means su was never run, which reads as no lines.
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
    }

    /** Opens the full panel with "airplane, reboot, power off" as the quick-settings list. */
    void open() {
        harness = new AppHarness();
        // Rows follow the list order: "1@19@16" puts airplane at row 0, reboot at row 1 and power
        // off at row 2.
        Config.get(harness.app).setListSetting("1@19@16");
        // Android hands System reads of airplane_mode_on to Global; Robolectric's shadow does not.
        Settings.System.putInt(harness.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        harness.idle().tapStart();
    }

    /** Taps row i of the quick-settings list, then reopens the panel the tap closed. */
    void tap(int i) {
        ((ListView) harness.taskbar().findViewById(R.id.list_action_folder)).getChildAt(i).performClick();
        harness.idle().tapStart();
    }

    /** Taps a power row and answers its confirmation; returns what the dialog asked about. */
    String confirm(int i, int button) {
        tap(i);
        Intent intent = shadowOf(harness.app).getNextStartedActivity();
        // The tap only records the start request, because Robolectric does not launch the
        // activity. It is therefore built by hand from the same intent.
        assertEquals(ConfirmationDialogActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(ConfirmationDialogActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(button).performClick();
        // Lets the service started by a yes answer run before the caller checks toasts or the log.
        harness.idle();
        return title;
    }

    @Test
    public void withoutRootAirplanePowerOffAndRebootShowNotRooted() {
        open();
        String notRooted = harness.app.getString(R.string.alert_not_rooted);
        tap(0);
        assertEquals(notRooted, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals("Reboot", confirm(1, DialogInterface.BUTTON_NEGATIVE));
        // A no answer starts nothing, so no toast appears.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Power off", confirm(2, DialogInterface.BUTTON_POSITIVE));
        assertEquals(notRooted, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        confirm(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(notRooted, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withRootCommandsReachSu() throws Exception {
        recordingSu();
        open();
        tap(0);
        assertEquals(Arrays.asList("settings put global airplane_mode_on 1",
                "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true"), suLines());
        confirm(1, DialogInterface.BUTTON_NEGATIVE);
        // After a no, the log still holds only the two airplane lines.
        assertEquals(2, suLines().size());
        confirm(2, DialogInterface.BUTTON_POSITIVE);
        confirm(1, DialogInterface.BUTTON_POSITIVE);
        // Each power command reaches su after an id line, as the four lines after the airplane
        // pair show.
        assertEquals(Arrays.asList("id", "reboot -p", "id", "reboot"), suLines().subList(2, 6));
        // With root, no path shows the not-rooted toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}

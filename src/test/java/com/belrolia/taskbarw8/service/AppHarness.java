/*
 * Tests build one harness per app start and drive it through idle(), tapStart() and command(),
 * each ending by draining the main looper and delivering service intents until none is left.
 * taskbar() and service() expose what TaskbarService built. One TaskbarService controller is kept
 * across starts so repeated commands reach the same instance, while each ControlService intent
 * gets a new instance that handles it on the spot. reset() must run after every test so statics
 * never carry the previous app over.
 */
package com.belrolia.taskbarw8.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.db.TaskbarDb;
import com.belrolia.taskbarw8.model.action.GPSAction;
import com.belrolia.taskbarw8.ui.view.Taskbar;
import com.belrolia.taskbarw8.util.Config;
import com.belrolia.taskbarw8.util.SyncNowUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: hands each service intent the app starts or stops to its
 * service, runs AsyncTasks in place and drains the main looper. The app keeps singletons in
 * static fields that outlive Robolectric's per-test application; {@link #reset()} clears them.
 */
public class AppHarness {

    /**
     * The application Robolectric made for this test; its shadow records the services the app
     * starts and stops.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private ServiceController<TaskbarService> taskbarService;

    public AppHarness() {
        // With a direct executor the background work runs inline at execute(), and what it posts
        // to the main looper runs when idle() drains it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Delivers the pending service intents (the app's start sends the first) until none is left. */
    public AppHarness idle() {
        // Stops are delivered before starts, one intent per round, with the looper drained each
        // round so work they post runs before the next intent; 200 rounds bound services that keep
        // starting each other.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent stopped = shadowApp.getNextStoppedService();
            Intent started = stopped == null ? shadowApp.getNextStartedService() : null;
            if (stopped != null) {
                stop(stopped);
            } else if (started != null) {
                start(started);
            } else {
                return this;
            }
        }
        throw new AssertionError("service intents keep coming");
    }

    private void start(Intent intent) {
        // Intents without a component get an empty name and, like services other than the two
        // below, are dropped.
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (name.equals(TaskbarService.class.getName())) {
            // The first start creates the service; later starts reuse it, so onStartCommand keeps
            // acting on the same instance and its state.
            if (taskbarService == null) {
                taskbarService = Robolectric.buildService(TaskbarService.class, intent).create();
            }
            // Every call passes flags 0 and start id 1.
            taskbarService.withIntent(intent).startCommand(0, 1);
        } else if (name.equals(ControlService.class.getName())) {
            // Handled synchronously on this thread; the instance is not kept by the harness.
            ControlService service = Robolectric.buildService(ControlService.class, intent).create().get();
            service.onHandleIntent(intent);
        }
    }

    private void stop(Intent intent) {
        // A stop for TaskbarService destroys it and drops the controller so the next start builds
        // a fresh one; a stop that arrives before any start is ignored.
        if (taskbarService != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(TaskbarService.class.getName())) {
            taskbarService.destroy();
            taskbarService = null;
        }
    }

    public TaskbarService service() {
        return taskbarService == null ? null : taskbarService.get();
    }

    /** The overlay the service added, or null when there is none. */
    public Taskbar taskbar() {
        // A static on TaskbarService, read directly rather than through this harness's controller.
        return TaskbarService.mTaskbar;
    }

    /** Taps the overlay's start button (down, up) the way a finger does, and delivers what follows. */
    public AppHarness tapStart() {
        View start = taskbar().findViewById(R.id.action_start);
        long now = SystemClock.uptimeMillis();
        // The touch lands at (1, 1), inside the button.
        start.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        return idle();
    }

    /** Sends the service a command the way the app does, and delivers it. */
    public AppHarness command(String action) {
        TaskbarService.setAction(app, action);
        return idle();
    }

    /** Waits (up to 2 s) for work on another thread, such as a list filter, to publish on the main looper. */
    public static void await(BooleanSupplier done) {
        // Polls every 10 ms for up to 200 rounds, draining the main looper between polls so
        // results posted from the other thread are run; fails if still not done.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clears the app's static singletons so the next test starts like a fresh process. */
    public static void reset() throws Exception {
        // Each pair names a static field set to null by reflection; a renamed field fails here
        // with NoSuchFieldException.
        for (Object[] f : new Object[][] { { Config.class, "instance" }, { TaskbarDb.class, "INSTANCE" },
                { TaskbarService.class, "mTaskbar" }, { TaskbarService.class, "mInterceptorView" },
                { TaskbarService.class, "mWM" }, { SyncNowUtil.class, "AUTHORITYMAP" },
                { SyncNowUtil.class, "mTypeToAuthDescription" } }) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowPausedAsyncTask.reset();
        // Left out of the list above because a boolean field cannot be set to null.
        GPSAction.GPSTOGGLABLE = false;
    }
}

/*
 * Drives the app end to end in Robolectric. It builds the settings activity and lets the harness
 * bring up the taskbar. It then dumps each screen's visible text and renders each screen to a PNG.
 * Native graphics mode makes the drawn bitmaps hold real pixels.
 */
package com.belrolia.taskbarw8;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrolia.taskbarw8.service.AppHarness;
import com.belrolia.taskbarw8.ui.MainActivity;
import com.belrolia.taskbarw8.ui.view.Taskbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): runs the app in Robolectric as Android does, prints what the
 * settings screen and the taskbar overlay show, and writes their pictures under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness harness = new AppHarness().idle();
        View screen = main.getWindow().getDecorView();
        print("Main screen", screen);
        save(screen, "target/main-screen.png");

        Taskbar taskbar = harness.taskbar();
        // The text dump and the picture of the taskbar are taken after one start tap.
        harness.tapStart();
        print("Taskbar overlay", taskbar);
        save(taskbar, "target/taskbar.png");
        AppHarness.reset();
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        print(root, "  ");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree from the dump.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty text is printed. All lines share one indent, so the output is flat, not a
        // tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Checked before ViewGroup, since an AdapterView is also a ViewGroup. Each row is built
        // from the adapter with no recycled view, so rows off screen are printed too.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View view, String path) throws Exception {
        // createBitmap rejects a zero width or height, so the view must already be laid out. The
        // target directory must also exist for FileOutputStream.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + path + " (" + view.getWidth() + "x" + view.getHeight() + ")");
    }
}

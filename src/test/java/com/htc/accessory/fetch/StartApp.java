/*
 * Builds DeviceScanActivity from the launcher intent with no preferences written, so it follows
 * the first-run path. It draws the window's decor view into a bitmap, then draws each dialog still
 * showing, centred over it. Native graphics mode makes the drawing produce real pixels for the
 * PNG.
 */
package com.htc.accessory.fetch;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a fresh install would, from the launcher intent, and writes what the screen
 * shows to target/screens/start.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.reset(true);
        Host.startService();
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity activity = Robolectric.buildActivity(DeviceScanActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        // Throws if the view has zero width or height, so the activity must be laid out by setup()
        // first.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The shown-dialog list also keeps dismissed dialogs, so only those still showing are
        // drawn.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                canvas.save();
                // Centres the dialog; a 480-pixel-wide screen and a 400-pixel dialog give an x
                // offset of 40.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                // save() and restore() around this keep each dialog's translation from adding to
                // the next one's.
                window.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File("target/screens/start.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored; the assert fails if encoding or
            // writing fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}

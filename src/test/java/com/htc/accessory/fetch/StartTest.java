/*
 * Checks what a launch from the launcher intent shows. With no stored preferences the terms dialog
 * comes first: accepting it starts BluetoothLeService, shows the first help overlay and records
 * FIRSTRUNLIST as false, while declining finishes the activity. Once FIRSTRUNLIST is false, help
 * appears only when SHOWOVERLAYS is true. The shown helper searches Robolectric's list of every
 * dialog shown during the test.
 */
package com.htc.accessory.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = Host.app();

    @Before
    public void setUp() throws Exception {
        Host.reset(true);
        Host.startService();
    }

    /**
     * Fails early if the manifest's launcher entry stops pointing at DeviceScanActivity.
     */
    private ActivityController<DeviceScanActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DeviceScanActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceScanActivity.class, launcher).setup();
    }

    @Test
    public void freshInstallShowsTermsAndAcceptStartsTheList() {
        ActivityController<DeviceScanActivity> controller = launch();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms instanceof TermsDialog);
        assertTrue(terms.isShowing());

        terms.findViewById(R.id.accept).performClick();
        // Lets work posted by the accept click run before the results are checked.
        ShadowLooper.idleMainLooper();

        assertFalse(controller.get().isFinishing());
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shown(HelpOverlay1.class).isShowing());
        // A default of true means a flag that was never written fails this check.
        assertFalse(app.getSharedPreferences("HTCFETCHPREFS", Context.MODE_PRIVATE).getBoolean("FIRSTRUNLIST", true));
    }

    /**
     * Returns the first dialog of the type shown so far, even one since dismissed, and throws
     * AssertionError when there is none.
     */
    static Dialog shown(Class<? extends Dialog> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                return dialog;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void laterStartsSkipTheTermsAndShowHelpOnlyWhenAsked() {
        SharedPreferences preferences = app.getSharedPreferences("HTCFETCHPREFS", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("FIRSTRUNLIST", false).commit();
        launch();
        // The first launch must show neither terms nor help, so any HelpOverlay1 found later comes
        // from the second launch.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof TermsDialog || dialog instanceof HelpOverlay1);
        }

        preferences.edit().putBoolean("SHOWOVERLAYS", true).commit();
        launch();
        Dialog help = shown(HelpOverlay1.class);
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) on the help view must be enough to dismiss the overlay.
        help.findViewById(R.id.help1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(help.isShowing());
    }

    @Test
    public void declineFinishes() {
        ActivityController<DeviceScanActivity> controller = launch();
        // With no stored preferences the latest dialog is the terms dialog, so this clicks its
        // decline button.
        ShadowDialog.getLatestDialog().findViewById(R.id.decline).performClick();
        assertTrue(controller.get().isFinishing());
    }
}

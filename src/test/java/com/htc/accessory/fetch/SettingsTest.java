/*
 * Drives the settings dialog of DeviceScanActivity under Robolectric. setUp marks the first-run
 * list as done so no terms dialog appears, builds the activity, opens settings from the menu and
 * keeps that dialog. Each test then works on that dialog: checkbox clicks against the
 * "HTCFETCHPREFS" preferences, the boot receiver's enabled state, the version text and privacy
 * link, and a boot broadcast starting BluetoothLeService.
 */
package com.htc.accessory.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.htc.accessory.fetch.utils.BootReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private DeviceScanActivity activity;
    private SettingsDialog settings;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        Host.reset(true);
        preferences = Host.app().getSharedPreferences("HTCFETCHPREFS", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the flag is stored before the activity reads it; with
        // it false the launch skips the terms dialog, as StartTest checks.
        preferences.edit().putBoolean("FIRSTRUNLIST", false).commit();
        Host.startService();
        activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // Runs work the activity posted during setup before the menu is clicked.
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // The cast only holds while the settings dialog is the last one shown; any dialog opened
        // after the click would fail here.
        settings = (SettingsDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
    }

    @Test
    public void eachBoxWritesItsKey() {
        int[] boxes = { R.id.checkbocalwaysshow, R.id.checkboxrestartonboot, R.id.checkboxdisableplay, R.id.checkboxemail };
        String[] keys = { "SHOWOVERLAYS", "STARTONBOOT", "PLAY", "SENDEMAIL" };
        for (int i = 0; i < boxes.length; i++) {
            // The default mirrors the dialog's starting state: STARTONBOOT counts as true when
            // unset and the rest as false, so an unset STARTONBOOT must read false after one
            // click.
            boolean before = preferences.getBoolean(keys[i], keys[i].equals("STARTONBOOT"));
            settings.findViewById(boxes[i]).performClick();
            // Passing `before` as the default makes a key the click never wrote read as unchanged,
            // so the assert fails instead of passing on a default.
            assertEquals(keys[i], !before, preferences.getBoolean(keys[i], before));
        }
        // Only holds if ticking the email box also sets this static flag, not just the preference.
        assertTrue(BluetoothLeService.sendEmail);
        // The list is not the host that may offer mail.
        assertFalse(settings.findViewById(R.id.checkboxemail).isShown());
    }

    @Test
    public void startOnBootSwitchesTheBootReceiver() {
        PackageManager pm = activity.getPackageManager();
        ComponentName receiver = new ComponentName(activity, BootReceiver.class);
        // Starting from STARTONBOOT's default of true, the first click turns it off and must
        // disable the receiver; the second click enables it again.
        settings.findViewById(R.id.checkboxrestartonboot).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        settings.findViewById(R.id.checkboxrestartonboot).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void linksOpenTheBrowserAndTheVersionShows() {
        // Fixed text, so a change to the shown version must be made here too.
        assertEquals("Version 1.4", ((TextView) settings.findViewById(R.id.version1)).getText().toString());
        TextView privacy = (TextView) settings.findViewById(R.id.privacylink);
        Spanned text = (Spanned) privacy.getText();
        // Takes the first clickable span and calls it directly instead of sending a touch; with no
        // span the index throws.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(privacy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.htcfetchprivacyurl), intent.getDataString());
        // Following the link must also close the dialog.
        assertFalse(settings.isShowing());
    }

    @Test
    public void bootCompletedStartsTheService() {
        // Clears earlier recorded starts, so only a start caused by the broadcast below can pass
        // the check.
        shadowOf(Host.app()).clearStartedServices();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Passes only if a receiver for BOOT_COMPLETED starts BluetoothLeService once the looper
        // has run.
        assertEquals(BluetoothLeService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }
}

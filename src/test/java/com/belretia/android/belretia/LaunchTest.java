/*
 * Checks the launch screen: the dialog asking for location, overlay and notification listener
 * access when any is missing, how refusals close the screen, and the cover flow whose chosen card
 * stores the model under xiao. launch opens MainActivity with the package's launch intent;
 * allowAll grants all three kinds of access first, so no access dialog appears.
 */
package com.belretia.android.belretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

/** Jobs 1 and 2: the launch screen's access prompt and the choice of the earbud model. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        Phone.reset();
    }

    private static MainActivity launch() {
        Intent intent = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void allowAll() {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        Phone.allowNotificationAccess();
    }

    @Test
    public void okAsksForEachMissingAccessAndARefusalClosesTheScreen() {
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialogAskRight);

        // Pressing OK with nothing granted asks for each kind of access: the location permission
        // with request code 122, and the overlay and listener settings screens started for results
        // 1001 and 1002.
        dialog.findViewById(R.id.dialog_ask_right_ok).performClick();

        ShadowActivity screen = shadowOf(activity);
        assertEquals(122, screen.getLastRequestedPermission().requestCode);
        Map<String, Integer> asked = new HashMap<>();
        // Drains every activity started for a result into a map keyed by intent action, so the
        // order in which the two settings screens start does not matter.
        for (ShadowActivity.IntentForResult started; (started = screen.getNextStartedActivityForResult()) != null; ) {
            asked.put(started.intent.getAction(), started.requestCode);
        }
        assertEquals(Integer.valueOf(1001), asked.get(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertEquals(Integer.valueOf(1002), asked.get(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));

        // A denied location answer shows the not-allowed toast and finishes the screen.
        activity.onRequestPermissionsResult(122, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.main_not_allowed_right), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedAccessAsksNothingAndARefusedListenerAccessCloses() {
        allowAll();
        MainActivity activity = launch();
        assertNull(ShadowDialog.getLatestDialog());

        // With overlay access still granted, a cancelled 1001 result leaves the screen open; once
        // enabled_notification_listeners is emptied, a cancelled 1002 result finishes it.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners", "");
        activity.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingCardTwoStoresModelFourAndALaterLaunchGoesStraightThere() {
        allowAll();
        MainActivity activity = launch();
        FeatureCoverFlow coverFlow = activity.findViewById(R.id.coverflow);
        // Two taps on next move the cover flow from card 0 to card 2.
        activity.findViewById(R.id.btn_next).performClick();
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(2, coverFlow.getScrollPosition());

        ((ViewGroup) coverFlow).getChildAt(0).performClick();

        // With the cover flow at position 2, the click stores model 4, so the stored number is not
        // simply the card index plus one.
        assertEquals(4, Phone.app().getSharedPreferences("pref", 0).getInt("xiao", 0));
        assertEquals(MainViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With xiao saved, a second launch goes straight to MainViewActivity and finishes itself.
        MainActivity again = launch();
        assertEquals(MainViewActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void previousFromTheFirstCardWrapsToTheLastOne() {
        allowAll();
        MainActivity activity = launch();
        FeatureCoverFlow coverFlow = activity.findViewById(R.id.coverflow);
        // Previous from card 0 wraps to card 3, the last card.
        activity.findViewById(R.id.btn_prev).performClick();
        assertEquals(3, coverFlow.getScrollPosition());

        ((ViewGroup) coverFlow).getChildAt(0).performClick();

        // Card 3 stores model 3.
        assertEquals(3, Phone.app().getSharedPreferences("pref", 0).getInt("xiao", 0));
    }
}

/*
 * Checks single rules without any activity flow: which tap settings count as an action for each
 * model, the playable and charging time strings, the sound index fallback, the supported earbud
 * names and the permission check. The tap rules write straight into the shared XIAODeviceInfo
 * instance, which Phone.reset clears before each test.
 */
package com.belretia.android.belretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, and job 14, the public permission check. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The same singleton the app reads, so values set here stay until the next reset.
     */
    private final XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();

    @Before
    public void setUp() {
        Phone.reset();
    }

    /**
     * Sets all five tap events at once, so no value left over from an earlier step changes the
     * result.
     */
    private void taps(int single, int leftDouble, int rightDouble, int leftQuad, int rightQuad) {
        info.set_single_tab_event(single);
        info.set_left_double_tab_event(leftDouble);
        info.set_right_double_tab_event(rightDouble);
        info.set_left_quad_tab_event(leftQuad);
        info.set_right_quad_tab_event(rightQuad);
    }

    @Test
    public void tapGesturesAreValidWhenTheModelHasAnActionSet() {
        // For models 1, 2 and 4, a single-tap action gives 0, while a right quad tap alone gives
        // 1.
        for (int model : new int[] {1, 2, 4}) {
            info.set_model(model);
            taps(5, 0, 0, 0, 0);
            assertEquals(0, info.check_xiao_audio_valid());
            taps(0, 0, 0, 0, 2);
            assertEquals(1, info.check_xiao_audio_valid());
        }
        // Model 3 goes the other way: double and quad taps give 0, and a single tap alone gives 1.
        info.set_model(3);
        taps(0, 1, 1, 1, 1);
        assertEquals(0, info.check_xiao_audio_valid());
        taps(7, 0, 0, 0, 0);
        assertEquals(1, info.check_xiao_audio_valid());
        // With model -1 the result is 0, even though the single tap of 7 from the step above is
        // still set.
        info.set_model(-1);
        assertEquals(0, info.check_xiao_audio_valid());
    }

    @Test
    public void playableAndChargingTimesFollowTheLevel() {
        // Together the six assertions fit a linear rule: playable minutes are level times 240 /
        // 100, and charging minutes are (100 - level) times 90 / 100. So 50 gives 120 minutes,
        // shown as 2h 0min, and 45 minutes, shown as 0h 45min.
        assertEquals("0h 0min", MainViewActivity.get_playable_time(0, "h", "min"));
        assertEquals("1h 30min", MainViewActivity.get_charging_time(0, "h", "min"));
        assertEquals("2h 0min", MainViewActivity.get_playable_time(50, "h", "min"));
        assertEquals("0h 45min", MainViewActivity.get_charging_time(50, "h", "min"));
        assertEquals("4h 0min", MainViewActivity.get_playable_time(100, "h", "min"));
        assertEquals("0h 0min", MainViewActivity.get_charging_time(100, "h", "min"));
    }

    @Test
    public void aSoundIndexOutsideTheListFallsBackToTheBeep() {
        // Index 8 still maps to its own sound, while 9 and -1 both fall back to the beep.
        assertEquals(R.raw.dog_bark_up, CustomDialogSelectAlertSound.get_sound_res_id(8));
        assertEquals(R.raw.beep, CustomDialogSelectAlertSound.get_sound_res_id(9));
        assertEquals(R.raw.beep, CustomDialogSelectAlertSound.get_sound_res_id(-1));
    }

    @Test
    public void onlyTheEarbudsNamePrefixesAreSupported() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("1C:52:00:00:00:02");
        // A device with no name set must not be supported.
        assertFalse(XIAOBroadcastReceiver.is_supported_device(device));
        // Matching is by prefix with exact case: a lower-case name and other names are rejected,
        // while a longer name that starts with a known prefix passes.
        String[][] names = {{"MI AirDots", "true"}, {"Mi True Wireless", "true"}, {"Redmi AirDots 2", "true"},
                {"mi airdots", "false"}, {"Redmi Buds", "false"}, {"XiaoMI Dots", "false"}};
        for (String[] name : names) {
            shadowOf(device).setName(name[0]);
            // The name is passed as the message, so a failure shows which case broke.
            assertEquals(name[0], Boolean.parseBoolean(name[1]), XIAOBroadcastReceiver.is_supported_device(device));
        }
    }

    @Test
    public void thePermissionCheckAnswersWhetherThePermissionIsGranted() {
        // The activity is only built, not set up; it serves as both arguments of the check.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PermissionCheckClass check = new PermissionCheckClass();
        assertFalse(check.is_check_permission(activity, activity, Manifest.permission.ACCESS_COARSE_LOCATION));
        // Granting on the application's shadow is enough for the check to turn true for the same
        // activity.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(check.is_check_permission(activity, activity, Manifest.permission.ACCESS_COARSE_LOCATION));
    }
}

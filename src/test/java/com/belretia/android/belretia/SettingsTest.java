/*
 * Drives the settings screen through its preference fragment and checks that each change reaches
 * the shared preferences, the XIAODeviceInfo singleton and, where it applies, the scanning service
 * or a restart at the launch screen. Changes are made by calling setValue or setChecked on
 * preferences found by key. Service requests are followed with the Phone helper, and the alert
 * sound dialog is driven through its list rows and buttons.
 */
package com.belretia.android.belretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5: the settings and the alert sound dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same "pref" store that Phone.savePref writes, read back to check what the screen saved.
     */
    private SharedPreferences pref;

    @Before
    public void setUp() {
        Phone.reset();
        pref = Phone.app().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /** Opens the settings with the given model chosen, as the main view leaves them. */
    private PreferenceFragment openSettings(int model) {
        // Saves the model before the activity is built, so each screen opens with the model the
        // test asks for.
        Phone.savePref("xiao", model);
        // Points the main view's static preference at this same store.
        MainViewActivity.set_preference(pref);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The preference fragment is found in the activity's content container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aDoubleTapChangeReachesPrefAndDeviceInfoAndTheSecondQuadChangeWarns() {
        PreferenceFragment settings = openSettings(1);
        ((ListPreference) settings.findPreference(SettingActivity.KEY_MEDIA_DOUBLE_TAB)).setValue("3");

        // The list value "3" must be stored as an int, since getInt would throw a
        // ClassCastException on a string.
        assertEquals(3, pref.getInt(SettingActivity.KEY_MEDIA_DOUBLE_TAB, -1));
        // A double-tap choice sets both the left and right double-tap events.
        assertEquals(3, XIAODeviceInfo.get_xiao_info().get_left_double_tab_event());
        assertEquals(3, XIAODeviceInfo.get_xiao_info().get_right_double_tab_event());

        ListPreference quad = (ListPreference) settings.findPreference(SettingActivity.KEY_MEDIA_QUAD_TAB);
        quad.setValue("4");
        // With model 1, this quad change shows the two-touch warning toast and still stores 4 for
        // the right quad tap.
        assertEquals(settings.getString(R.string.key_airdot_two_touch_warning_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(4, XIAODeviceInfo.get_xiao_info().get_right_quad_tab_event());
    }

    @Test
    public void batterySettingsAreHandedToTheScanningService() throws Exception {
        XIAODeviceInfo.get_xiao_info().set_connected_device(Phone.earbuds("Mi True Wireless", 60));
        XIAODeviceInfo.get_xiao_info().set_battery_level(60);
        PreferenceFragment settings = openSettings(2);
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);

        SwitchPreference batteryInfo = (SwitchPreference) settings.findPreference(SettingActivity.KEY_ETC_BATTERY_INFO_SETTING);
        // Switching off first and then forgetting requests leaves only what switching on asks for
        // in queuedWork.
        batteryInfo.setChecked(false);
        Phone.forgetRequests();
        batteryInfo.setChecked(true);
        Intent on = Phone.queuedWork.get(0);
        assertEquals(XIAOScanningService.FROM_SETTING, on.getIntExtra(XIAOScanningService.FROM_INTENT_PARCEL, 0));
        assertEquals(XIAOScanningService.SETTING_NOTI, on.getIntExtra(XIAOScanningService.SETTING_WHAT, 0));
        // Running the work starts the scanning service, which must post the battery notification
        // under id 1339 for the connected earbuds at 60%.
        Phone.runQueuedWork();
        Phone.startNextService(XIAOScanningService.class);
        assertNotNull(shadowOf(notifications).getNotification(1339));

        ((ListPreference) settings.findPreference(SettingActivity.KEY_ETC_BATTERY_UPDATE_SETTING)).setValue("3");
        // The update setting is stored on the singleton as the int 3.
        assertEquals(3, XIAODeviceInfo.get_xiao_info().get_battery_update_setting_event());
        // No forgetRequests ran after the switch, so this runs whatever the update change queued;
        // the service start must then leave a timer task in tt.
        Phone.runQueuedWork();
        Phone.startNextService(XIAOScanningService.class);
        assertNotNull(XIAOScanningService.tt);
    }

    @Test
    public void aThemeOrLanguageChangeRestartsAtTheLaunchScreen() {
        PreferenceFragment settings = openSettings(2);
        ((ListPreference) settings.findPreference(SettingActivity.KEY_ETC_THEME_SETTING)).setValue("2");
        assertEquals(2, XIAODeviceInfo.get_xiao_info().get_theme_setting_event());
        // A theme change finishes the settings screen and restarts at MainActivity.
        assertTrue(settings.getActivity().isFinishing());
        Intent restart = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks the flags, so other flags may also be set, but NEW_TASK and CLEAR_TASK must both
        // be.
        assertEquals(newTask, restart.getFlags() & newTask);

        // Opens a fresh settings screen, since the previous one is finishing.
        settings = openSettings(2);
        ((ListPreference) settings.findPreference(SettingActivity.KEY_LANG)).setValue("ko");
        // The language is kept as a string, unlike the list settings stored as ints.
        assertEquals("ko", pref.getString(SettingActivity.KEY_LANG, null));
        // The fragment's resources already carry the new locale when the restart is asked for.
        assertEquals("ko", settings.getResources().getConfiguration().locale.getLanguage());
        restart = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(newTask, restart.getFlags() & newTask);
    }

    @Test
    public void okInTheSoundDialogSavesTheTappedSoundAndCancelChangesNothing() {
        PreferenceFragment settings = openSettings(3);
        Preference sound = settings.findPreference("alert_sound_select");

        // Clicking the preference opens the sound dialog, which is then taken as the latest dialog
        // shown.
        sound.performClick(settings.getPreferenceScreen());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_sound_list);
        // Taps row 3; no view is passed, so only the position and id are supplied.
        list.performItemClick(null, 3, 3);
        dialog.findViewById(R.id.dialog_sound_ok).performClick();

        // OK saves the tapped index, sets its sound resource and updates the summary to its name.
        assertEquals(3, pref.getInt(CustomDialogSelectAlertSound.KEY_SELECT_ALERT_SOUND, -1));
        assertEquals(R.raw.plucky_cut_up, XIAODeviceInfo.get_xiao_info().get_alert_sound());
        assertEquals("Plucky", sound.getSummary());

        // OK without a tap keeps the saved sound.
        sound.performClick(settings.getPreferenceScreen());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sound_ok).performClick();
        assertEquals(3, pref.getInt(CustomDialogSelectAlertSound.KEY_SELECT_ALERT_SOUND, -1));
        assertEquals("Plucky", sound.getSummary());

        // Tapping row 8 and then Cancel must leave index 3, its sound and its summary in place.
        sound.performClick(settings.getPreferenceScreen());
        dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.dialog_sound_list)).performItemClick(null, 8, 8);
        dialog.findViewById(R.id.dialog_sound_cancel).performClick();

        assertEquals(3, pref.getInt(CustomDialogSelectAlertSound.KEY_SELECT_ALERT_SOUND, -1));
        assertEquals(R.raw.plucky_cut_up, XIAODeviceInfo.get_xiao_info().get_alert_sound());
        assertEquals("Plucky", sound.getSummary());
    }
}

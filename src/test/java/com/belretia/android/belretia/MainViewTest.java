/*
 * Drives the main view activity under Robolectric, with the Phone helper recording queued work and
 * running the job scheduler and service starts by hand. One test follows a scan request from the
 * view, through the scanning service, back to the screen. The others click each button and check
 * the activity started, the version dialog, the tooltip and the model reset. Each test starts from
 * statics cleared by Phone.reset and a saved model value of 4.
 */
package com.belretia.android.belretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3, 7 and 8: the main view, the app version dialog and the tooltip. */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

    @Before
    public void setUp() {
        // Clears statics and the recorded work, so index 0 of queuedWork in a test is the first
        // request made after this point.
        Phone.reset();
        // Stores 4 under the "xiao" key that change model later removes; with it, the first test
        // expects the name AirDots Pro 2.
        Phone.savePref("xiao", 4);
    }

    private static String text(MainViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String nextStarted(MainViewActivity activity) {
        // Pops the next recorded activity start, so two calls read two starts in order; with
        // nothing started, getComponent is called on null and throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheModelAndRefreshesWhenTheScanningServiceAnswers() throws Exception {
        // Set before the activity is built, so its first display already has a connected device,
        // yet the disconnected view is still expected to be visible until the scan answers.
        XIAODeviceInfo.get_xiao_info().set_connected_device(Phone.earbuds("Redmi AirDots", 80));
        MainViewActivity activity = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        assertEquals("AirDots Pro 2", text(activity, R.id.main_view_model_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_view_disconnected).getVisibility());

        // The first queued request must say that it came from the main view.
        Intent asked = Phone.queuedWork.get(0);
        assertEquals(XIAOScanningService.FROM_MAINVIEW, asked.getIntExtra(XIAOScanningService.FROM_INTENT_PARCEL, 0));
        // Runs the queued JobIntentService work, which is expected to start the scanning service;
        // startNextService then fails unless that start is the next one recorded.
        Phone.runQueuedWork();
        Phone.startNextService(XIAOScanningService.class);
        // Drains the main looper so that work posted to it during the scan runs before the views
        // are read.
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.main_view_disconnected).getVisibility());
        assertEquals(R.drawable.bat_80_text,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.main_view_battery)).getDrawable()).getCreatedFromResId());
        // At level 80 the playable time is 80% of 240 minutes, which is 192 minutes or 3h 12min,
        // and the charge time is 20% of 90 minutes, which is 18 minutes.
        assertEquals("Playable time: 3h 12min", text(activity, R.id.main_view_playable_time));
        assertEquals("Full charge in: 0h 18min", text(activity, R.id.main_view_charging_time));
    }

    @Test
    public void eachButtonOpensItsPart() {
        MainViewActivity activity = Robolectric.buildActivity(MainViewActivity.class).setup().get();

        // Each click records one start, which nextStarted pops in turn.
        activity.findViewById(R.id.main_view_setting).performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.main_view_get_pro).performClick();
        assertEquals(GetProActivity.class.getName(), nextStarted(activity));

        // The version dialog is found as the latest dialog shown, not through the activity.
        activity.findViewById(R.id.main_view_app_version).performClick();
        Dialog version = ShadowDialog.getLatestDialog();
        assertTrue(version instanceof CustomDialog);
        assertEquals("1.0", ((TextView) version.findViewById(R.id.view_textview_app_version)).getText().toString());

        activity.findViewById(R.id.main_view_help).performClick();
        // The tooltip's popup is looked up on the application's shadow rather than the activity's.
        PopupWindow tooltip = shadowOf(Phone.app()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals(activity.getString(R.string.main_view_time_tooltip),
                ((TextView) tooltip.getContentView().findViewById(R.id.tooltip_txtview)).getText().toString());
    }

    @Test
    public void changeModelForgetsTheModelAndLandsOnTheCoverFlow() {
        MainViewActivity activity = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        activity.findViewById(R.id.main_view_change_model).performClick();

        // Change model must remove the saved model key outright, not just overwrite it.
        assertFalse(Phone.app().getSharedPreferences("pref", 0).contains("xiao"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Builds MainActivity from the very intent that was recorded, so the check covers what the
        // click asked for; it must stay open while the main view finishes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(activity.isFinishing());
        assertFalse(main.isFinishing());
    }
}

/*
 * Covers how the scanning service gets a battery level and what it does with it. Each scan is
 * queued the way the receiver queues one; the Phone helper runs the queued JobIntentService work
 * and then the scanning service start that it records. The level comes either straight from the
 * earbuds' getBatteryLevel or, when they report none, from a line read over an RFCOMM socket on a
 * background exchange that the test waits for. The results checked are the stored level, the
 * battery notification, the next queued job, the timer period and the connect popup.
 */
package com.belretia.android.belretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/** Jobs 10 and 11: reading the battery level, its notification and the connect popup. */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    @Before
    public void setUp() {
        Phone.reset();
        // Saves model 2 and then points the main view's static preference at the same store that
        // now holds it.
        Phone.savePref("xiao", 2);
        MainViewActivity.set_preference(Phone.app().getSharedPreferences("pref", 0));
    }

    /** Queues a scan as the receiver does on an ACL connect, and lets the phone run it. */
    private static void scan(Intent intent) throws Exception {
        // Phone records the enqueue and the intent, rather than handing them to a real scheduler.
        XIAOScanningIntentService.enqueueWork(Phone.app(), intent);
        Phone.runQueuedWork();
        // Throws an AssertionError unless the work just run started the scanning service.
        Phone.startNextService(XIAOScanningService.class);
    }

    private static void scanFromBroadcast() throws Exception {
        scan(new Intent().putExtra(XIAOScanningService.FROM_INTENT_PARCEL, XIAOScanningService.FROM_BROADCAST));
    }

    private static Notification batteryNotification() {
        NotificationManager manager = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The battery notification is looked up under id 1339; null means none was posted.
        return shadowOf(manager).getNotification(1339);
    }

    private static void assertBatteryNotification(String title, String playable, String charging) {
        Notification notification = batteryNotification();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(playable, notification.extras.getString(Notification.EXTRA_TEXT));
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The second text line holds the charging time; the first line is not checked here.
        assertEquals(charging, lines[1].toString());
    }

    /** The earbuds answer no level, so the AT exchange must; they will send the given line. */
    private static BluetoothSocket earbudsOverAt(String line) throws Exception {
        // Drops earlier requests and device shadows, so each call, including each loop pass in the
        // bad-line test, starts with no leftover level or socket data.
        Phone.forgetRequests();
        ShadowBluetoothDevice.reset();
        BluetoothDevice earbuds = Phone.earbuds("Redmi AirDots", -1);
        BluetoothSocket socket = earbuds.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Feeds the line, with its carriage return, into the socket's input so the exchange has
        // something to read.
        shadowOf(socket).getInputStreamFeeder().write(line.getBytes());
        return socket;
    }

    /** Waits until the AT exchange has closed its socket, then lets the main thread take its result. */
    private static void awaitExchange(BluetoothSocket socket) throws Exception {
        // Polls the shadow socket's private state field every 50 ms and gives up after 100 tries,
        // about 5 seconds; the main looper is idled either way, so an exchange that never closed
        // shows up as failing asserts.
        for (int wait = 0; wait < 100 && !"CLOSED".equals(ReflectionHelpers.getField(shadowOf(socket), "state").toString()); wait++) {
            Thread.sleep(50);
        }
        // Runs whatever the exchange handed to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scanOverAt(String line) throws Exception {
        BluetoothSocket socket = earbudsOverAt(line);
        scanFromBroadcast();
        awaitExchange(socket);
    }

    @Test
    public void aLevelFromGetBatteryLevelEndsInTheNotificationAndStartsTheAudioWork() throws Exception {
        Phone.earbuds("Redmi AirDots", 80);
        scanFromBroadcast();

        // A level the earbuds report directly is stored unchanged.
        assertEquals(80, XIAODeviceInfo.get_xiao_info().get_battery_level());
        assertBatteryNotification("Battery: 80%", "Playable time: 3h 12min", "Full charge in: 0h 18min");
        assertEquals(R.drawable.st_bar_icon_80, batteryNotification().getSmallIcon().getResId());
        // runQueuedWork removed the scanning work it ran, so index 0 is the first job queued after
        // it, and that job must be the audio work.
        assertEquals(XIAOAudioIntentService.class.getName(), Phone.queuedJobs.get(0).getService().getClassName());
    }

    @Test
    public void aLevelFromTheAtExchangeEndsInTheNotificationAndItsConnectLeavesTheMainThreadFree() throws Exception {
        BluetoothSocket socket = earbudsOverAt("AT+IPHONEACCEV=1,1,7\r");
        // Makes connect wait until unblockConnect, so a scan that connected on the calling thread
        // would hang here.
        shadowOf(socket).blockConnect();
        // Unblocks after 10 seconds at the latest, or at once when interrupted, because the catch
        // falls through to unblockConnect.
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                // released early
            }
            shadowOf(socket).unblockConnect();
        });
        release.start();
        scanFromBroadcast();
        // The scan returned while connect was still blocked, so the connect ran off the test's
        // thread.
        assertTrue(release.isAlive());
        // Releases connect early so the exchange can read its line and close.
        release.interrupt();
        awaitExchange(socket);

        assertEquals(80, XIAODeviceInfo.get_xiao_info().get_battery_level());
        assertBatteryNotification("Battery: 80%", "Playable time: 3h 12min", "Full charge in: 0h 18min");
    }

    @Test
    public void aBadAtLevelLeavesNoLevelAndNoNotification() throws Exception {
        // One line lacks the value fields and the other has a non-numeric value; neither may set a
        // level or post a notification.
        for (String bad : new String[] {"AT+IPHONEACCEV=1\r", "AT+IPHONEACCEV=1,1,x\r"}) {
            scanOverAt(bad);
            assertEquals(-1, XIAODeviceInfo.get_xiao_info().get_battery_level());
            assertNull(batteryNotification());
        }
    }

    @Test
    public void theTimerPeriodFollowsTheUpdateSetting() throws Exception {
        XIAODeviceInfo.get_xiao_info().set_connected_device(Phone.earbuds("Redmi AirDots", 80));
        // Pairs of update setting and expected minutes: 1, 2, 3 and 4 give 10, 20, 30 and 60, and
        // an unlisted value, here -1, gives 10.
        int[][] minutesBySetting = {{1, 10}, {2, 20}, {3, 30}, {4, 60}, {-1, 10}};
        for (int[] setting : minutesBySetting) {
            XIAODeviceInfo.get_xiao_info().set_battery_update_setting_event(setting[0]);
            // Asks the service, the way a setting change does, to apply the period; the timer task
            // it leaves in tt is read next.
            scan(new Intent().putExtra(XIAOScanningService.FROM_INTENT_PARCEL, XIAOScanningService.FROM_SETTING)
                    .putExtra(XIAOScanningService.SETTING_WHAT, XIAOScanningService.SETTING_PERIOD));
            // A fixed-delay TimerTask keeps its period negated.
            long period = ReflectionHelpers.getField(XIAOScanningService.tt, "period");
            // Setting 3, for example, gives -30 * 60000 = -1800000 ms.
            assertEquals(-setting[1] * 60_000L, period);
        }
    }

    @Test
    public void theConnectPopupShowsTheModelAndLevelAndATouchClosesIt() throws Exception {
        // Turns the connect alert setting on before anything reads it.
        Phone.savePref(SettingActivity.KEY_CONNECT_ALERT, 1);
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class).setup().get();
        // Drops the scan request that setting up the main view queued, so the next scan is the
        // only one run.
        Phone.forgetRequests();
        Phone.earbuds("Redmi AirDots", 80);
        scanFromBroadcast();

        WindowManager windows = (WindowManager) Phone.app().getSystemService(Context.WINDOW_SERVICE);
        View popup = null;
        // Keeps the last window that holds the device name view, skipping other windows such as
        // the activity's own.
        for (View window : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
            popup = window.findViewById(R.id.qcy_device_name) != null ? window : popup;
        }
        // With model 2 the popup names the earbuds AirDots Pro.
        assertEquals("AirDots Pro", ((TextView) popup.findViewById(R.id.qcy_device_name)).getText().toString());
        ImageView battery = popup.findViewById(R.id.qcy_battery);
        assertEquals(R.drawable.bat_80_text, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, popup.findViewById(R.id.qcy_wm_discon_view).getVisibility());
        ImageView animation = popup.findViewById(R.id.qcy_image);
        assertTrue(((AnimationDrawable) animation.getDrawable()).isRunning());
        // Showing the popup is expected to finish the main view.
        assertTrue(main.isFinishing());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at 10, 10 must be enough to remove the popup's window.
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(((ShadowWindowManagerImpl) shadowOf(windows)).getViews().contains(popup));
    }
}

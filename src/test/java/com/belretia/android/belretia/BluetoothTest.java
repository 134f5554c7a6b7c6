/*
 * Checks how the manifest's Bluetooth receiver reacts to connection broadcasts from earbuds: which
 * device names it accepts, what it stores in XIAODeviceInfo, which scans it queues, and what a
 * disconnect tears down. Each test sends broadcasts through the application and idles the main
 * looper, so the receiver has run before anything is asserted.
 */
package com.belretia.android.belretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the Bluetooth broadcasts that the manifest's receiver gets. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    @Before
    public void setUp() {
        Phone.reset();
    }

    private static void broadcast(String action, BluetoothDevice device) {
        broadcast(new Intent(action), device);
    }

    private static void broadcast(Intent intent, BluetoothDevice device) {
        Phone.app().sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // sendBroadcast only posts the delivery to the main looper; idling it runs the receiver,
        // so the asserts after a broadcast see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tells which caller a queued scan was tagged with, or -1 when the intent has no
     * FROM_INTENT_PARCEL extra; index counts the queued work in order from 0.
     */
    private static int queuedFrom(int index) {
        return Phone.queuedWork.get(index).getIntExtra(XIAOScanningService.FROM_INTENT_PARCEL, -1);
    }

    @Test
    public void anAclConnectStoresSupportedEarbudsLoadsTheSettingsAndQueuesAScan() {
        // The saved model 3 must show up in XIAODeviceInfo after the connect, which shows that the
        // receiver loads the saved preferences itself.
        Phone.savePref("xiao", 3);
        BluetoothDevice earbuds = Phone.earbuds("Redmi AirDots_R", 100);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, earbuds);

        assertSame(earbuds, XIAODeviceInfo.get_xiao_info().get_connected_device());
        assertEquals(3, XIAODeviceInfo.get_xiao_info().get_model());
        assertEquals(1, Phone.queuedWork.size());
        assertEquals(XIAOScanningService.FROM_BROADCAST, queuedFrom(0));
    }

    @Test
    public void otherDevicesAreIgnored() {
        // A device name the receiver does not accept must leave no connected device and no queued
        // scan.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, Phone.earbuds("Galaxy Buds", 100));

        assertNull(XIAODeviceInfo.get_xiao_info().get_connected_device());
        assertTrue(Phone.queuedWork.isEmpty());
    }

    @Test
    public void aHeadsetConnectRescansOncePerAclConnect() {
        BluetoothDevice earbuds = Phone.earbuds("MI AIRDOTS", 100);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, earbuds);
        Intent connected = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_CONNECTING)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        // The same CONNECTING to CONNECTED change arrives twice after one ACL connect, yet only
        // one more scan is queued: two items in all, the ACL scan at index 0 and the state-change
        // scan at index 1.
        broadcast(connected, earbuds);
        broadcast(connected, earbuds);

        assertEquals(2, Phone.queuedWork.size());
        assertEquals(XIAOScanningService.FROM_BROADCAST_STATE_CHANGED, queuedFrom(1));
    }

    @Test
    public void aDisconnectClearsTheLevelAndStopsTheAudioServiceTimerAndNotification() throws Exception {
        Phone.savePref("xiao", 2);
        Phone.savePref(SettingActivity.KEY_ETC_BATTERY_INFO_SETTING, 1);
        BluetoothDevice earbuds = Phone.earbuds("Mi AirDots Pro", 70);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, earbuds);
        // Running the queued work and then the scanning service, with the battery info setting at
        // 1, brings up notification 1339 and the timer tt; these are what the disconnect below
        // must undo.
        Phone.runQueuedWork();
        Phone.startNextService(XIAOScanningService.class);
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1339));
        assertNotNull(XIAOScanningService.tt);

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, earbuds);

        assertNull(XIAODeviceInfo.get_xiao_info().get_connected_device());
        assertEquals(-1, XIAODeviceInfo.get_xiao_info().get_battery_level());
        assertNull(shadowOf(notifications).getNotification(1339));
        assertNull(XIAOScanningService.tt);
        // The disconnect also stops the audio service, read as the next service stop the
        // application recorded.
        assertEquals(XIAOAudioService.class.getName(),
                shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
    }
}

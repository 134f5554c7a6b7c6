/*
 * Reacts to Bluetooth broadcasts for supported earbuds and keeps the shared XIAODeviceInfo
 * singleton and the background services in step with the link. An ACL connect records the device,
 * loads preferences if the model is still unset, and queues a scan through
 * XIAOScanningIntentService. An ACL disconnect clears the device and battery level, stops the
 * audio service, cancels the scanning timer task and removes the notification. The static counters
 * acl_count and change_count limit headset state-change scans to no more than the ACL connects
 * counted since the last disconnect. Devices whose name fails is_supported_device are filtered out
 * before the switch.
 */
package com.belretia.android.belretia;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class XIAOBroadcastReceiver extends BroadcastReceiver {
    private final static String  TAG = "XIAOBroadcastReceiver";

    /**
     * Counts ACL connects since the last ACL disconnect, which resets it to 0. It is static, so
     * every receiver instance in the process shares it.
     */
    private static int           acl_count = 0;
    /**
     * Counts state-change scans queued since the last disconnect and is never raised past
     * acl_count. Example: after one connect, acl_count is 1, so the first STATE_CONNECTED makes
     * change_count 1 and scans; a second STATE_CONNECTED is ignored until another ACL connect.
     */
    private static int           change_count = 0;
    private static final String  QCY_VENDOR_CODE = "1C:52";
    private static final String EXTRA_HF_INDICATORS_IND_VALUE = "android.bluetooth.headset.extra.HF_INDICATORS_IND_VALUE";

    /*
    * This function checks whether the device advertises one of the headset uuids
    *
    * @param device Bluetooth device
    * @return an integer type. 1 if it is a headset, 0 otherwise
    * */
    public int device_is_headset(BluetoothDevice bd)
    {
        // Returns 1 at the first advertised UUID found in headsetHash(). A null device falls
        // through to 0, and a null UUID array returns 0 after logging.
        if(bd != null) {
            ParcelUuid[] uuids = bd.getUuids();
            int size;
            if (uuids != null) {
                 size = uuids.length;
            } else {
                Log.e(TAG, "uuid null");
                return 0;
            }

            // Matching relies on ParcelUuid equality, so the order of the advertised UUIDs does
            // not matter. The set is rebuilt on each call.
            Set<ParcelUuid> AUDIO_UUIDS = headsetHash();
            for (int i = 0; i < size; i++) {
                Log.e(TAG, uuids[i].toString() );
                if(AUDIO_UUIDS.contains(uuids[i]))
                return 1;
            }
        }

        return 0;
    }

    /*
    * We receive following broadcasts for supported devices
    * 1. ACL_CONNECTED (starts scanning)
    * 2. ACL_DISCONNECTED (stops services and the timer)
    * 3. headset CONNECTION_STATE_CHANGED (starts scanning again)
    * 4. MEDIA_BUTTON (logged only)
    * */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Both intents are built before any checks, so the unsupported-device branch and the
        // switch cases can share them.
        Intent xiaoScanningIntent = new Intent(context, XIAOScanningService.class);
        Intent audio_intent = new Intent(context, XIAOAudioService.class);

        Log.e(TAG,"broadcast receiver");
        Log.e(TAG,"Connected"+intent.getAction());
        if (intent == null || context == null)
            return;      /* There is no data */

        String action = intent.getAction();
        if (action == null)
            return;

        // Every action needs the device extra, so the MEDIA_BUTTON case is only reached when the
        // intent also carries a device.
        BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (bd == null) {
            Log.e(TAG, "device is null");
            return;
        }

        if (intent.getExtras() == null )
        {
            Log.e(TAG, "extra is null" );
            return;
        }

        // For a device whose name does not match, an ACL connect still stops the audio service
        // before returning; other actions only log and return.
        if (!is_supported_device(bd)) {
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                context.stopService(audio_intent);
            }

            Log.i(TAG, "This device is not a device made by xiao");
            return;
        }

        switch(action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                // Each increment allows one later headset state-change scan.
                acl_count++;
                Log.e(TAG, "Connected:" + acl_count);

                XIAODeviceInfo qcy_info = XIAODeviceInfo.get_xiao_info();
                // -1 is the initial model value in XIAODeviceInfo, so this branch loads stored
                // preferences into the singleton before the device is recorded.
                if (qcy_info.get_model() == -1) {
                    Log.i(TAG, "set_preference() was called");
                    MainViewActivity.set_preference(context.getSharedPreferences("pref", Context.MODE_PRIVATE));
                }
                qcy_info.set_connected_device(bd);

                try {
                    // FROM_WHERE tells the scanning service what started it: FROM_BROADCAST for an
                    // ACL connect, FROM_BROADCAST_STATE_CHANGED for a headset state change.
                    xiaoScanningIntent.putExtra(XIAOScanningService.FROM_INTENT_PARCEL, XIAOScanningService.FROM_BROADCAST);
                    // JobIntentService runs this work in onHandleWork, which starts
                    // XIAOScanningService with these extras. Exceptions are only logged, so a
                    // failed enqueue does not end the broadcast with an error.
                    XIAOScanningIntentService.enqueueWork(context, xiaoScanningIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Error is occured in headset CONNECTION_STATE_CHANGED:" + e.getMessage());
                }
                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                // Clearing both counters lets the next connect allow a fresh state-change scan.
                acl_count = 0;
                change_count = 0;
                Log.e(TAG, "DISCONNECTED:" + acl_count);
                qcy_info = XIAODeviceInfo.get_xiao_info();
                qcy_info.set_connected_device(null) ;
                // -1 marks the disconnected state; XIAOWindowManager maps it to no battery image
                // and shows the disconnected text instead.
                qcy_info.set_battery_level(-1);

                context.stopService(audio_intent);

                // tt is a static timer task held by XIAOScanningService. It is cancelled and set
                // to null so no scheduled work survives the disconnect, and the null check keeps a
                // repeated disconnect harmless.
                if (XIAOScanningService.tt != null) {
                    Log.i(TAG, "Timer Task is cancled");
                    XIAOScanningService.tt.cancel();
                    XIAOScanningService.tt = null;
                }

                // Removes the notification posted under XIAOAudioService.NOTI_ID. Notification
                // channels exist only from API 26, so deleting the channel is version-guarded.
                NotificationManager mNoti = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNoti.cancel(XIAOAudioService.NOTI_ID);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNoti.deleteNotificationChannel(XIAOAudioService.NOTI_CN_ID);
                }

                Log.e(TAG,"Service is Disconnected");
                break;

            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                int prev_state = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);

                Log.i(TAG, "headset CONNECTION_STATE_CHANGED");
                // -1 is the default passed to getIntExtra, so it signals that an extra was
                // missing; nothing is queued in that case.
                if (state == -1 || prev_state == -1) {
                    Log.e(TAG, "They don't have a state parcel, state:" + state + "|prev_stat:" + prev_state);
                } else {
                    Log.i(TAG, "headset CONNECTION_STATE_CHANGED: " + prev_state + "->" + state);
                    Log.i(TAG, "acl_count:" + acl_count + "/change_count:" + change_count);
                    // Scan again only once per ACL connection
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        // This is the once-per-connect gate: the scan runs only while fewer
                        // state-change scans than ACL connects have been queued.
                        if (acl_count > change_count) {
                            change_count++;
                            try {
                                xiaoScanningIntent.putExtra(XIAOScanningService.FROM_INTENT_PARCEL, XIAOScanningService.FROM_BROADCAST_STATE_CHANGED);
                               XIAOScanningIntentService.enqueueWork(context, xiaoScanningIntent);

                            } catch (Exception e) {
                                Log.e(TAG, "Error is occured in headset CONNECTION_STATE_CHANGED:" + e.getMessage());
                            }
                        }
                    }
                }
                break;

            // Media button intents are only logged.
            case Intent.ACTION_MEDIA_BUTTON:
                Log.e("ButtonButton", "action = " + intent.getAction());
                break;

            default:
                break;
        }
    }

    /**
     * Builds one bracketed "[key]:[value]" line per bundle entry. For example, a bundle holding
     * only a=1 gives "Bundle{[a]:[1]\n }Bundle".
     */
    private String bundleToString(Bundle extras) {
        StringBuilder out = new StringBuilder("Bundle{");
        for (String key : extras.keySet()) {

            out.append('[')
                    .append(key)
                    .append("]:[")
                    .append(extras.get(key))
                    .append("]\n");
        }
        out.append(" }Bundle");
        return out.toString();
    }

    /**
     * Decides support only by a case-sensitive match against three fixed name prefixes. A null
     * name, which getName can return, counts as unsupported.
     */
    public static boolean is_supported_device(BluetoothDevice bd) {
        String name = bd.getName();

        if (name != null)
        {
            if (name.startsWith("MI ") || name.startsWith("Mi ") || name.startsWith("Redmi AirDots"))
                return true;

            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Builds the fixed set of two UUIDs that device_is_headset checks; a new set is created on
     * every call.
     */
    private static Set<ParcelUuid> headsetHash() {
        Set<ParcelUuid> AUDIO_UUIDS_HASH = new HashSet<>();
        AUDIO_UUIDS_HASH.add(ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"));
        AUDIO_UUIDS_HASH.add(ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74"));
        return  AUDIO_UUIDS_HASH;
    }

}

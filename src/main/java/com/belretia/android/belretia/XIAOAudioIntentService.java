/*
 * Runs queued work that asks for the Bluetooth headset profile proxy. A listener then starts
 * XIAOAudioService when the headset profile connects and stops it when the profile disconnects.
 * Work enters through enqueueWork. The job only makes the proxy request, and the listener does the
 * rest when the system calls it back.
 */
package com.belretia.android.belretia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class XIAOAudioIntentService extends JobIntentService {
    private static final String XIAO_TAG = "XIAOAudioIntentService";
    /**
     * Every enqueue for this service uses this one fixed job id.
     */
    static final int TAP_AUDIO_JOB_ID = 1000;
    Intent audio_service;
    BluetoothAdapter m_adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothHeadset m_headset;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, XIAOAudioIntentService.class, TAP_AUDIO_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.e(XIAO_TAG, "onHandleWork");

        // The call returns at once, and the result arrives later in m_profile_listener, not in
        // this method.
        m_adapter.getProfileProxy(this, m_profile_listener, BluetoothProfile.HEADSET);

    }

    // Starts the audio service once the headset profile is connected, stops it on disconnect
    BluetoothProfile.ServiceListener m_profile_listener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.e(XIAO_TAG, "[audio]onServiceConntect");

                audio_service = new Intent(getApplicationContext(), XIAOAudioService.class);
                // From API 26 (O) a service started from the background must use
                // startForegroundService, and that service must then call startForeground.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(audio_service);
                } else {
                    startService(audio_service);
                }
            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
            // This branch does not check which profile disconnected, so any disconnect stops the
            // audio service.
            Log.e(XIAO_TAG, "[audio]onServiceDisonntect");

            audio_service = new Intent(getApplicationContext(), XIAOAudioService.class);
            stopService(audio_service);
        }
    };
}

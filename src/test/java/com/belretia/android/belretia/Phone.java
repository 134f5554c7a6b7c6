package com.belretia.android.belretia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the parts of the phone that Robolectric leaves to the test. It keeps the work that
 * the app queues for its JobIntentServices (robolectric.properties names it as the job scheduler's
 * shadow), hands that work and started services on as the system does, and sets up earbuds.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class Phone extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static final List<JobInfo> queuedJobs = new ArrayList<>();
    static final List<Intent> queuedWork = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        queuedJobs.add(job);
        queuedWork.add(work.getIntent());
        return super.enqueue(job, work);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what the app keeps in statics between runs, as a new process would. */
    static void reset() {
        forgetRequests();
        XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();
        MainViewActivity.set_preference(app().getSharedPreferences("pref", 0));
        info.set_battery_level(-1);
        info.set_connected_device(null);
        info.set_timer_handler(null);
        AudioCustomEvent event = AudioCustomEvent.get_custom_event();
        event.initialize_custom_event_cnt();
        event.set_thread_runnable(0);
        event.set_highest_media_controller(null);
        event.set_active_session(new ArrayList<>());
        SettingActivity.is_quad_touch_start = false;
        ReflectionHelpers.setStaticField(XIAOBroadcastReceiver.class, "acl_count", 0);
        ReflectionHelpers.setStaticField(XIAOBroadcastReceiver.class, "change_count", 0);
        if (XIAOScanningService.tt != null) {
            XIAOScanningService.tt.cancel();
            XIAOScanningService.tt = null;
        }
        MainViewActivity.activity = null;
        MainViewActivity.mainViewActivity = null;
        // NotificationManagerCompat keeps the last listener list while the setting is unset.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners", "");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Forgets the work and service starts that the app asked for so far. */
    static void forgetRequests() {
        queuedJobs.clear();
        queuedWork.clear();
        while (shadowOf(app()).getNextStartedService() != null) {
            // dropped
        }
    }

    /** Runs the queued work through its JobIntentService, as the job scheduler does. */
    static void runQueuedWork() throws Exception {
        while (!queuedWork.isEmpty()) {
            JobInfo job = queuedJobs.remove(0);
            Intent work = queuedWork.remove(0);
            Service service = Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
            ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ClassParameter.from(Intent.class, work));
        }
    }

    /** Starts the next service that the app asked for, which must be of the given class. */
    static <T extends Service> T startNextService(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Connected earbuds of the given name and battery level, on the headset profile. */
    static BluetoothDevice earbuds(String name, int level) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("1C:52:00:00:00:01");
        shadowOf(device).setName(name);
        shadowOf(device).setConnected(true);
        shadowOf(device).setBatteryLevel(level);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        return device;
    }

    /** Gives the app notification-listener access, as the user does in the system settings. */
    static void allowNotificationAccess() {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), XIAONotificationListener.class).flattenToString());
    }

    static void savePref(String key, int value) {
        app().getSharedPreferences("pref", 0).edit().putInt(key, value).commit();
    }
}

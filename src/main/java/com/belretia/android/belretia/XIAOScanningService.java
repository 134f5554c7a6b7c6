/*
 * Runs as a start-only Android service that reads the battery level of a connected Bluetooth
 * headset and reports it through an ongoing notification, an optional pop-up window and a
 * ResultReceiver. onStartCommand reads the request's origin from the intent and calls
 * getBatteryInfo. If no usable device is recorded, that method searches the HEADSET or A2DP
 * profile with findConnectedDevice, which records the device and calls back in. It then reads the
 * level through a reflective getBatteryLevel(), or falls back to an RFCOMM socket on which
 * ConnectedThread answers AT commands until the device reports its level. That level comes back to
 * the main thread through SendBattHandler. The XIAODeviceInfo singleton, mm_state, the
 * getBatteryInfoLock flag and the static timer are shared along the way, and every path must end
 * by clearing the lock flag.
 */
package com.belretia.android.belretia;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Every start request is handled and then followed by stopSelf(), but profile-proxy callbacks,
 * worker threads and the static timer started during a request keep running after that call
 * returns.
 */
public class XIAOScanningService extends Service {

    // Intent About Parcelable
    public static final String FROM_INTENT_PARCEL = "FROM_WHERE";
    /**
     * SETTING_WHAT and MAINVIEW_HANDLER are intent extra keys that onStartCommand reads. The first
     * selects a setting to apply, and the second carries the ResultReceiver used for FROM_MAINVIEW
     * updates.
     */
    public static final String SETTING_WHAT = "SETTING_WHAT";
    public static final String MAINVIEW_HANDLER = "mainview_handler";

    // Where getBatteryInfo() is called from
    public static final int FROM_DEFAULT = 0;
    /**
     * The chosen value decides what notifyBatteryInfo shows once a level is known.
     * FROM_BROADCAST_STATE_CHANGED is turned into FROM_BROADCAST in onStartCommand, and
     * FROM_SETTING never reaches getBatteryInfo.
     */
    public static final int FROM_TIMER_TASK = 1;
    public static final int FROM_BROADCAST = 2;
    public static final int FROM_MAINVIEW = 3;
    public static final int FROM_SETTING = 4;
    public static final int FROM_BROADCAST_STATE_CHANGED = 5;

    /**
     * These values are read from the SETTING_WHAT extra only when the origin is FROM_SETTING. The
     * first restarts the timer and the second redraws or cancels the notification.
     */
    public static final int SETTING_PERIOD = 1;
    public static final int SETTING_NOTI = 2;

    /**
     * Broadcast without extras by mGattCallback when the GATT connection state changes to
     * connected or disconnected.
     */
    public static final String ACTION_GATT_CONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String EXTRA_DATA =
            "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * These values are kept in mm_state. STATE_NONE is only the starting value, and
     * ConnectedThread keeps reading only while the state equals STATE_CONNECTED.
     */
    public static final int STATE_NONE = 3;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    // Handler
    public static final int HANDLER_BATT = 1;

    /**
     * Shared by reconnectDevice, the ConnectedThread loop and cancel(). Setting it to anything
     * other than STATE_CONNECTED makes the read loop stop at its next check.
     */
    private int mm_state = STATE_NONE; // Initialize the state to None
    private static final String XIAO_TAG = "XIAOScanningService";
    /**
     * True while a battery query owns the pipeline. The flag is set only inside getBatteryInfo's
     * synchronized block and is cleared on each exit path, including the asynchronous ones in
     * get_headset_profile, getBatteryInfoUsingAT and ConnectedThread.cancel().
     */
    private volatile Boolean getBatteryInfoLock = false;

    /**
     * Application context stored in onCreate and used later to build notifications and the pop-up
     * window, including from the handler.
     */
    private static Context mContext;
    private SendBattHandler mHandler; // receive a battery level and be called getBatteryInfo

    private static final UUID HSC_UUID =
            UUID.fromString("00001108-0000-1000-8000-00805f9b34fb");
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in reconnectDevice.
     */
    private static final UUID HFS_UUID =
            UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb");
    private static final UUID ASS_UUID =
            UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb");
    private static final UUID AVRCS_UUID =
            UUID.fromString("0000110e-0000-1000-8000-00805f9b34fb");

    /**
     * Replaced on every start request whose intent is non-null, so it may become null.
     * notifyBatteryInfo sends it result code 1 with no bundle for FROM_MAINVIEW.
     */
    private ResultReceiver mainview_handler = null;

    /**
     * Holds only the most recently started AT-exchange thread. A new exchange overwrites it.
     */
    private ConnectedThread mConnectedThread;
    /**
     * Both fields are static, so they outlive a single service instance. startTimerTask cancels
     * the previous pair before it schedules a new one.
     */
    public static TimerTask tt;
    private static Timer timer;

    /**
     * Android creates the service through this no-argument constructor. All setup is done in
     * onCreate.
     */
    public XIAOScanningService() {
    }

    /**
     * Binding is not supported because this throws, so clients reach the service only through
     * start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ads are initialized only when get_pro_version() returns 0.
        XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();
        //Ad mob.
        if(info.get_pro_version() == 0){
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        }
        mContext = getApplicationContext();
        // The handler is created here, on the thread that runs onCreate, so its messages are
        // handled on that thread's looper rather than on the ConnectedThread that posts them.
        mHandler = new SendBattHandler();
    }

    /**
     * Neither the timer nor any running worker thread is stopped here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends a broadcast carrying only the action string.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * EXTRA_DATA holds the bytes decoded as text, then a newline, then each byte as two hex digits
     * followed by a space. For example, {0x31, 0x32} becomes "12\n31 32 ". An empty or null value
     * sends the intent without the extra.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for(byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
            intent.putExtra(EXTRA_DATA, new String(data) + "\n" +
                    stringBuilder.toString());
        }
        sendBroadcast(intent);
    }

    /**
     * Returns a connected RFCOMM socket, or null. It first detaches the device from the given
     * profile, and on any connect failure it calls the profile's connect() again. A caller that
     * gets null can therefore retry, which getBatteryInfoUsingAT does up to 5 times.
     */
    private BluetoothSocket reconnectDevice(BluetoothDevice device,
                                            BluetoothProfile profile){
        BluetoothSocket socket = null;
        boolean ret = false;

        if(device == null || profile == null){
            return socket;
        }
        // Set before any blocking work so mm_state shows that an attempt is in progress. It
        // changes to STATE_CONNECTED only after socket.connect() succeeds.
        mm_state = STATE_CONNECTING;

        // disconnect() and connect() are reached by reflection on the proxy's class. Any failure
        // here is only logged, and the socket attempt still goes ahead.
        try {
            Method disconnect = profile.getClass().getMethod("disconnect", BluetoothDevice.class);
            ret = (boolean) disconnect.invoke(profile, device);
            Log.i(XIAO_TAG, "disconnect():" + ret);
        }catch (IllegalAccessException e) {
            Log.e(XIAO_TAG, "disconnect() was failed:" + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(XIAO_TAG, "disconnect() was failed:" + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(XIAO_TAG, "disconnect() was failed:" + e.getMessage());
        } catch (Exception e){
            Log.e(XIAO_TAG, "disconnect() was failed:" + e.getMessage());
        }

        // connect() blocks until the link is up or fails, which is why callers run this off the
        // main thread.
        try {
            socket = device.createRfcommSocketToServiceRecord(HFS_UUID);
            socket.connect();
            mm_state = STATE_CONNECTED;
            Log.i(XIAO_TAG, "ret of reconnect():" + socket.isConnected());
        } catch (IOException e) {
            // The half-open socket is closed and nulled so that the caller sees null, and the
            // profile is reconnected so the device is not left detached from it.
            if(socket != null){
                try { socket.close(); } catch (IOException e2) { }
                socket = null;
            }
            Log.e(XIAO_TAG, e.getMessage() + "");
            try{
                Method connect = profile.getClass().getMethod("connect", BluetoothDevice.class);
                ret = (boolean) connect.invoke(profile, device);
            }catch (IllegalAccessException e1) {
                Log.e(XIAO_TAG, "connect() was failed:" + e.getMessage());
                ret = false;
            } catch (InvocationTargetException e1) {
                Log.e(XIAO_TAG, "connect() was failed:" + e.getMessage());
                ret = false;
            } catch (NoSuchMethodException e1) {
                Log.e(XIAO_TAG, "connect() was failed:" + e.getMessage());
                ret = false;
            }
            Log.i(XIAO_TAG, "connect():"+ ret);
        } catch (Exception e){
            if(socket != null){
                try { socket.close(); } catch (IOException e2) { }
                socket = null;
            }
            Log.e(XIAO_TAG, e.getMessage() + "");
            try{
                Method connect = profile.getClass().getMethod("connect", BluetoothDevice.class);
                ret = (boolean) connect.invoke(profile, device);
            }catch (IllegalAccessException e1) {
                Log.e(XIAO_TAG, "connect() was failed:" + e.getMessage());
                ret = false;
            } catch (InvocationTargetException e1) {
                Log.e(XIAO_TAG, "connect() was failed:" + e.getMessage());
                ret = false;
            } catch (NoSuchMethodException e1) {
                Log.e(XIAO_TAG, "connect() was failed:" + e.getMessage());
                ret = false;
            }
            Log.i(XIAO_TAG, "connect():"+ ret);
        }
        return socket;
    }

    //
    //  getBatteryInfo() is really important method in BelreTia.
    //
    //  If connected_device is null,
    //  and getBatteryInfoLock is false,
    //  getBatteryInfo() try to find the connected device
    //  using BluetoothProfile.ServiceListener.
    //
    //  If connected_device is not null,
    //  and getBatteryInfoLock is false,
    //  getBatteryInfo() try to get battery info from the connected_device
    //  and send to notification drawer, show popup.
    //
    // note : a call is skipped while getBatteryInfoLock is held.
    //
    public void getBatteryInfo(int fromWhere){

        // The lock is a flag, tested and taken in one step. A call that arrives while another is
        // still in progress returns at once, so that request is dropped, not queued.
        synchronized (this) {
            if(getBatteryInfoLock){
                Log.i(XIAO_TAG, "getBatteryInfoLock is True");
                return;
            }else{
                acquireGetBatteryInfoLock();
            }
        }

        // Check the connected_device is invalid or not.
        // if the connected_device is invalid, find the device  in Bluetooth profile.
        // If found, get battery info and update the device info.
        XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();
        // A missing device and a device that isConnected() reports as gone are handled the same
        // way: the lock is released and a profile search starts.
        BluetoothDevice bd = info.get_connected_device();
        if(bd == null){
            Log.e(XIAO_TAG, "Device is null, so try to find the connected device");
            // The lock must be released before findConnectedDevice, because its listener calls
            // getBatteryInfo again after it records a device. If the flag were still set, that
            // nested call would return at once.
            releaseGetBatteryInfoLock();
            findConnectedDevice(fromWhere);
            return;
        }else{
            // device is valid, but is already disconnected from Bluetooth?
            if(!isConnected(bd)){
                Log.e(XIAO_TAG, "Device is not connected, so try to find the connected device");
                releaseGetBatteryInfoLock();
                findConnectedDevice(fromWhere);
                return;
            }
        }

        // Firstly, use getBatteryLevel() directly; fall back to AT commands on failure.
        try {
            // getBatteryLevel() is called by reflection. A result of -1 is retried up to 5 more
            // times with no delay, so there are at most 6 calls in all. If all 6 return -1, cnt
            // ends at 5 and the AT fallback takes over.
            Method m = bd.getClass().getMethod("getBatteryLevel");
            int battery = (int) m.invoke(bd);
            Log.i(XIAO_TAG, "battery = " + battery);
            int cnt = 0;
            while(battery == -1 && cnt < 5){
                cnt++;
                battery = (int) m.invoke(bd);
                Log.i(XIAO_TAG, "[RETRY:" + cnt + "]battery = " + battery);
                //TODO:Sleep with condition variable???
            }
            if(cnt >= 5 && battery == -1){
                Log.e(XIAO_TAG, "getBatteryLevel() was failed 5 times, so use AT");
                // The lock is not released on this path. get_headset_profile and the AT thread now
                // own it and release it when they finish or fail.
                get_headset_profile(getApplicationContext(),fromWhere);
                return;
            }else{
                // Any value other than -1 is stored as is, so it may not be a multiple of 10. For
                // example, 57 shows the st_bar_icon_0 status icon.
                info.set_battery_level(battery);
            }
        } catch (NoSuchMethodException e) {
            Log.e(XIAO_TAG, "Can not find a method getBatteryLevel():" + e.getMessage());
            get_headset_profile(getApplicationContext(),fromWhere);
            return;
        } catch (IllegalAccessException e) {
            Log.e(XIAO_TAG, e.getMessage() + "");
            get_headset_profile(getApplicationContext(),fromWhere);
            return;
        } catch (InvocationTargetException e) {
            Log.e(XIAO_TAG, e.getMessage() + "");
            get_headset_profile(getApplicationContext(),fromWhere);
            return;
        }catch(Exception e){
            Log.e(XIAO_TAG, e.getMessage() + "");
            get_headset_profile(getApplicationContext(),fromWhere);
            return;
        }

        // The notification is shown before the lock is released, so a new query cannot change the
        // stored level while this one is being reported.
        notifyBatteryInfo(fromWhere);
        releaseGetBatteryInfoLock();
    }

    // Set getBatteryInfoLock to prevent calling getBatteryInfo() repeatedly.
    private void acquireGetBatteryInfoLock() {
        getBatteryInfoLock = true;
        Log.i(XIAO_TAG, "acquire getBatteryInfoLock");
    }

    // Release getBatteryInfoLock from above
    private void releaseGetBatteryInfoLock() {
        getBatteryInfoLock = false;
        Log.i(XIAO_TAG, "release getBatteryInfoLock");
    }

    // If connected, call getBatteryInfo() periodically with the user's interval.
    private void startTimerTask() {
        // Nothing is scheduled unless a device is already recorded. This means a period change
        // from settings has no effect until a device has been found.
        XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();
        if(info.get_connected_device() != null) {
            int ui,user_interval = info.get_battery_update_setting_event();
            Log.i(XIAO_TAG,"set timeout value:" + user_interval);
            if(user_interval < 0){
                Log.i(XIAO_TAG,"timeout value < 0, so set default value to 1");
                user_interval = 1;
            }
            // Old and new tasks must not both call getBatteryInfo, so the previous task and Timer
            // are cancelled first. Later calls while a query runs would be dropped by the lock
            // anyway.
            if(tt != null){
                tt.cancel();
                tt = null;
            }
            if(timer != null){
                timer.cancel();
            }
            tt = new TimerTask() {
                @Override
                public void run() {
                    getBatteryInfo(FROM_TIMER_TASK);
                }
            };

            timer = new Timer();
            // The setting value n gives n×10 minutes, except that 4 maps to 60 minutes. For
            // example, a value of 2 gives 2×1000×60×10 = 1,200,000 ms for both the first delay and
            // the period, and a negative value becomes 1, which is 10 minutes.
            if(user_interval == 4){
                ui = 6;
            }else{
                ui = user_interval;
            }
            timer.schedule(tt,ui*1000*60*10,ui*1000*60*10);
            Log.i(XIAO_TAG, "start Timer Task, period:" + ui*10 + "minutes");
        }
    }

    // Sets the battery level graphic.
    private void set_battery_level_txt(ImageView imgv){
        // Only exact multiples of 10 from 10 to 100 pick a drawable. Levels 0 and -1 show a toast
        // and then share the 10 case's drawable, and any other value, such as 45, leaves
        // bat_graphic at 0.
        XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();
        int bat_level = info.get_battery_level();
        int bat_graphic = 0;
        switch(bat_level) {
            case 0:
            case -1:
                Toast.makeText(getApplicationContext(),"HEADSET IS DISCONNECTED, PLEASE CHECK AGAIN",Toast.LENGTH_LONG).show();
            case 10:
                bat_graphic = R.drawable.bat_10_text;
                break;
            case 20:
                bat_graphic = R.drawable.bat_20_text;
                break;
            case 30:
                bat_graphic = R.drawable.bat_30_text;
                break;
            case 40:
                bat_graphic = R.drawable.bat_40_text;
                break;
            case 50:
                bat_graphic = R.drawable.bat_50_text;
                break;
            case 60:
                bat_graphic = R.drawable.bat_60_text;
                break;
            case 70:
                bat_graphic = R.drawable.bat_70_text;
                break;
            case 80:
                bat_graphic = R.drawable.bat_80_text;
                break;
            case 90:
                bat_graphic = R.drawable.bat_90_text;
                break;
            case 100:
                bat_graphic = R.drawable.bat_100_text;
                break;
        }
        imgv.setImageResource(bat_graphic);
    }

    // Checks whether XIAOAudioService is running.
    public boolean getServiceRunning(){
        // Scans at most 200 running services and compares fully qualified class names as text.
        // Renaming or moving XIAOAudioService means this literal must be changed too.
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> lstRunningService = manager.getRunningServices(200);
        for(ActivityManager.RunningServiceInfo service : lstRunningService){
            Log.e(XIAO_TAG, "Runing info = "+service.service.getClassName());
            if(service.service.getClassName().equals("com.belretia.android.belretia.XIAOAudioService")){
                return true;
            }
        }
        return false;
    }

    // Starts the audio work unless XIAOAudioService is already running.
    private void startAudioService(){
        // Audio work is enqueued only when a device is recorded and no running service matches the
        // name that getServiceRunning checks.
        XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();
        if(info.get_connected_device() != null) {
            Intent audioIntent = new Intent(getApplicationContext(),XIAOAudioService.class);
            Log.e(XIAO_TAG,"enqueue audio service");
            if(getServiceRunning()){
                Log.e(XIAO_TAG,"service already running");
            }else{
                Log.e(XIAO_TAG,"new service rising");
                XIAOAudioIntentService.enqueueWork(getApplicationContext(),audioIntent);
            }
        }
    }

    /**
     * Builds the battery notification from the stored level and posts it, or removes it, under
     * XIAOAudioService.NOTI_ID. It shares that ID and channel with the audio service.
     */
    public void showNotification() {
        XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();
        // Nothing is posted while no device is recorded or the level is the -1 marker. Any
        // notification already shown stays as it is.
        if(info.get_connected_device() == null || info.get_battery_level() == -1){
            Log.i(XIAO_TAG, "prevent to show notification with invalid info.|connected_device:" +
                    info.get_connected_device() + "|battery_level:" + info.get_battery_level());
            return;
        }

        // Create Intent to Launch the MainViewActivity
        Intent intent = new Intent(mContext, MainViewActivity.class);
        // FLAG_UPDATE_CURRENT - If the described pending intent already exist,
        // the current one should be retained, but its extra data should be replaced
        // with the extra data contained in this new intent.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int battery = info.get_battery_level();
        // Playable and charging times are derived from the level by MainViewActivity, using the
        // localized hour and minute words.
        String call_time = MainViewActivity.get_playable_time(battery, getString(R.string.hour), getString(R.string.min));
        String charging_time = MainViewActivity.get_charging_time(battery, getString(R.string.hour), getString(R.string.min));

        String CHANNEL_ID = XIAOAudioService.NOTI_CN_ID;

        NotificationManager notificationManager;
        NotificationChannel notificationChannel;

        // Notification channels exist only from Android O onward. The channel uses NOTI_CN_ID as
        // both its ID and its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager = (NotificationManager)mContext.getSystemService(NOTIFICATION_SERVICE);
            notificationChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            notificationChannel.setDescription("channel description");

            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(notificationChannel);

        } else {
            notificationManager = (NotificationManager)mContext.getSystemService(NOTIFICATION_SERVICE);
        }
        // Notify the user

        if(XIAODeviceInfo.get_xiao_info().get_battery_info_setting_event() == 1) {
            // Reached only when get_battery_info_setting_event() is 1. The small icon comes from
            // get_stat_batt_icon_resource, the notification is ongoing, and tapping it opens
            // MainViewActivity.
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.dotdroid_icon);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
            builder.setContentTitle(getString(R.string.notification_context_battery) + battery + "%")
                    .setContentText(getString(R.string.notification_context_calltime) + call_time)
                    .setStyle(new NotificationCompat.InboxStyle()
                    .addLine(getString(R.string.notification_context_calltime) + call_time)
                    .addLine(getString(R.string.notification_context_fullcharging) + charging_time))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(get_stat_batt_icon_resource(battery))
                    .setLargeIcon(icon)
                    .setColor(ContextCompat.getColor(mContext,R.color.colorAccent))
                    .setVibrate(null)
                    .setOngoing(true)
                    .setContentIntent(pIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
            notificationManager.notify(XIAOAudioService.NOTI_ID, builder.build());
        }
        else{
            // For any other setting value, an existing notification with the same ID is cancelled.
            // This is how SETTING_NOTI turns it off.
            if(notificationManager!=null)
                notificationManager.cancel(XIAOAudioService.NOTI_ID);
        }
    }

    //Check the Device is connected or not
    private boolean isConnected(BluetoothDevice device){
        // Returns false for a null device and for any reflection failure. getBatteryInfo treats
        // either case as a disconnect and starts a new search.
        if(device == null){
            return false;
        }
        try {
            Method m = device.getClass().getMethod("isConnected");
            return (boolean) m.invoke(device);
        } catch (IllegalAccessException e) {
            Log.e(XIAO_TAG, "Error is occured in isConnected():" + e.getMessage());
            return false;
        } catch (InvocationTargetException e) {
            Log.e(XIAO_TAG, "Error is occured in isConnected():" + e.getMessage());
            return false;
        } catch (NoSuchMethodException e) {
            Log.e(XIAO_TAG, "Error is occured in isConnected():" + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(XIAO_TAG, "Error is occured in isConnected():" + e.getMessage());
            return false;
        }
    }

    /**
     * Starts the AT fallback. The lock arrives already held and is released here only on the early
     * failures. Otherwise the proxy listener passes it on to getBatteryInfoUsingAT on a new
     * thread.
     */
    private void get_headset_profile(Context c,final int fromWhere){

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null){
            releaseGetBatteryInfoLock();
            return;
        }
        // The fallback goes ahead when either the HEADSET or the A2DP profile reports
        // STATE_CONNECTED.
        if(bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED &&
                bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) != BluetoothProfile.STATE_CONNECTED) {
            Log.e(XIAO_TAG, "They are nor connected HEADSET nor A2DP");
            releaseGetBatteryInfoLock();
            return;
        }

        // Establish connection to the proxy.
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
                Log.i(XIAO_TAG, "onServiceConnected() in get_bluetooth_profile()");
                // The socket connects block, so the exchange runs off the main thread that calls
                // this listener.
                Runnable at_query = new Runnable() {
                    public void run() {
                        getBatteryInfoUsingAT(proxy, profile, fromWhere);
                    }
                };

                // The HEADSET and A2DP branches start the same work. Any other profile value only
                // logs, and the lock is left as it is.
                if (profile == BluetoothProfile.HEADSET){
                    Log.i(XIAO_TAG, "Got a headset successfully");
                    new Thread(at_query).start();
                }else if(profile == BluetoothProfile.A2DP){
                    Log.i(XIAO_TAG, "Got a A2DP profile successfully");
                    new Thread(at_query).start();
                }else{
                    Log.i(XIAO_TAG, "Failed to get a headset: profile:" + profile);
                }

            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.i(XIAO_TAG, "onServiceDisconnected() in get_bluetooth_profile() profile:" + profile);
            }
        };

        // The proxy is always requested for HEADSET, whichever of the two profiles passed the
        // check above. A false return means the listener will not run, so the lock is released
        // here.
        if (!bluetoothAdapter.getProfileProxy(c, listener, BluetoothProfile.HEADSET )) {
            Log.e(XIAO_TAG, "getProfileProxy() was failed");
            releaseGetBatteryInfoLock();
        }
    }

    /**
     * Runs on a worker thread. It opens an RFCOMM socket to the recorded device, making up to 5
     * reconnectDevice attempts, each of which may block in connect(), and then hands the socket
     * and the lock to a ConnectedThread.
     */
    private void getBatteryInfoUsingAT(BluetoothProfile proxy, int profile, int fromWhere){
        XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();
        BluetoothSocket socket = null;
        BluetoothDevice bd = info.get_connected_device();
        int cnt = 0;

        if (proxy == null) {
            Log.e(XIAO_TAG, "Bluetooth profile is null in getBatteryInfoUsingAT()");
            releaseGetBatteryInfoLock();
            return;
        }

        if (bd == null) {
            Log.e(XIAO_TAG, "Bluetooth device is null in getBatteryInfoUsingAT()");
            releaseGetBatteryInfoLock();
            return;
        }

        while (socket == null && cnt < 5) {
            socket = reconnectDevice(bd, proxy);
            cnt++;
        }

        // From here on, ConnectedThread.cancel() is what releases the lock. Only the null-socket
        // branch releases it directly.
        if (socket != null) {
            mConnectedThread = new ConnectedThread(socket, proxy, bd, fromWhere);
            mConnectedThread.start();
        } else {
            Log.e(XIAO_TAG, "socket connection was failed");
            releaseGetBatteryInfoLock();
            return;
        }

    }

    //battery level is set, notify battery information on notification or popup
    private void notifyBatteryInfo(int fromWhere){
        // Origin values without a case, such as FROM_SETTING, show nothing.
        switch(fromWhere){
            case FROM_BROADCAST:
                Log.i(XIAO_TAG, "FROM_BROADCAST: show noti and WM");
                showNotification();
                // The pop-up window appears only for broadcast-triggered queries, and only when
                // get_alert_connect() returns 1.
                if(XIAODeviceInfo.get_xiao_info().get_alert_connect() == 1) {
                    XIAOWindowManager windowManager = new XIAOWindowManager(mContext);
                    windowManager.show();
                }
                break;
            case FROM_TIMER_TASK:
                Log.i(XIAO_TAG, "FROM_TIMER_TASK: show noti");
                showNotification();
                break;
            case FROM_DEFAULT:
                Log.i(XIAO_TAG, "FROM_DEFAULT: show nothing");
                break;
            case FROM_MAINVIEW:
                Log.i(XIAO_TAG, "FROM_MAINVIEW: show noti and update MainView");
                // The receiver tells the main view to refresh, and the notification is then
                // updated for the same level.
                if(mainview_handler != null){
                    Log.i(XIAO_TAG, "send to mainview");
                    mainview_handler.send(1, null);
                }
                showNotification();
                break;
        }
    }

    /**
     * Plays the phone side of an AT command exchange on the RFCOMM socket. It replies to each
     * received chunk until one contains IPHONEACCEV, then reports the parsed level and closes.
     */
    private class ConnectedThread extends Thread {
        private BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        private BluetoothProfile mmProfile;
        private BluetoothDevice mmDevice;
        private int fromWhere;

        public ConnectedThread(BluetoothSocket socket,
                               BluetoothProfile profile,
                               BluetoothDevice device,
                               int fromWhere) {
            // Stream failures are only logged, so the streams may be null. run() checks for that
            // and cancels before reading.
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            mmProfile = profile;
            mmDevice = device;
            this.fromWhere = fromWhere;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(XIAO_TAG, "tmp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            // This is what starts the read loop in run(), since the loop continues only while
            // mm_state equals STATE_CONNECTED.
            mm_state = STATE_CONNECTED;
        }

        public void run() {
            if(mmInStream == null || mmOutStream == null){
                Log.e(XIAO_TAG, "mmInStream or mmOutStream is null");
                cancel();
                return;
            }
            Log.e(XIAO_TAG, "BEGIN mConnectedThread");
            // Each read asks for at most 63 bytes so that one slot stays free for the newline
            // added after the data.
            byte[] buffer = new byte[64]; // 64byte buffer
            int bytes;
            // Keep listening to the InputStream while connected
            while (mm_state == STATE_CONNECTED) {
                try {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer, 0, buffer.length - 1);
                    // A negative count means the remote side closed the stream. cancel() then
                    // reconnects the profile and releases the lock.
                    if(bytes < 0){
                        Log.e(XIAO_TAG, "end of stream reached");
                        cancel();
                        break;
                    }
                    buffer[bytes] = '\n'; // add a newline after the received data
                    // Only this read's bytes and the newline are decoded, so nothing left over
                    // from an earlier, longer read takes part in the contains() checks below.
                    String recvMsg = new String(buffer, 0, bytes + 1);
                    Log.i(XIAO_TAG, "recvMsg:" + recvMsg);
                    // The checks run in order and the first match wins, so a chunk holding several
                    // commands gets only one specific reply. For example, a chunk containing both
                    // BRSF and VGS gets the CIND list.
                    if(recvMsg.contains("BRSF")){
                        String cindMsg = "+CIND: (\"service\",(0,1)),(\"call\",(0,1))";
                        write(cindMsg);
                    }else if(recvMsg.contains("CIND=?")){
                        String cind_result = "+CIND: 1,0";
                        write(cind_result);
                    }else if(recvMsg.contains("CMER?")){
                        // no reply besides OK
                    }else if(recvMsg.contains("AT+CMER=3,0,0,1")){
                        String apl = "+XAPL= iPhone,1";
                        write(apl);
                    }else if(recvMsg.contains("BAC") || recvMsg.contains("NREC") || recvMsg.contains("VGS")){
                        // no reply besides OK
                    }else{
                        // Any chunk that matches none of the checks above gets this reply, and
                        // then the OK like every other chunk.
                        String ok = "+BRSF: 0";
                        write(ok);
                    }

                    // OK is written for every chunk before the IPHONEACCEV check, so the device
                    // still gets its acknowledgement before the socket is closed.
                    String ok = "OK";
                    write(ok);

                    // This is the normal end of an exchange: the level is handed to the handler,
                    // and cancel() closes the socket and reconnects the profile.
                    if(recvMsg.contains("IPHONEACCEV")){
                        parseBattInfo(recvMsg);
                        cancel();
                        break;
                    }

                } catch (IOException e) {
                    Log.e(XIAO_TAG, e.getMessage()+"");
                    cancel();
                    break;
                }
            }

            if(mm_state == STATE_CONNECTED){
                cancel();
            }
        }

        // Takes the first digit of the third comma-separated field as the battery step (0-9).
        private void parseBattInfo(final String msgText) {
            // Splits on commas and reads only the first character of the third field. For example,
            // "+IPHONEACCEV: 2,1,5,2,0" gives "5", which becomes (5+1)×10 = 60. A "9" gives 100,
            // and a non-digit or fewer than 3 fields gives -1.
            int battInfo = -1;
            Log.e(XIAO_TAG, "come in parseBatt:" + msgText);
            String[] arraySplit = msgText.split(",");
            if(arraySplit.length > 2){
                try {
                    String level = arraySplit[2];
                    if(level.length() > 1) {
                        level = level.substring(0, 1);
                    }
                    // A single digit 0 to 9 maps to 10 to 100 in steps of 10, which always matches
                    // a case in get_stat_batt_icon_resource.
                    battInfo = (Integer.parseInt(level) + 1) * 10;
                } catch (NumberFormatException e) {
                    Log.e(XIAO_TAG, "Error is occured in parseBattInfo():" + e.getMessage());
                    battInfo = -1;
                }
            }
            Log.i(XIAO_TAG, "received msg:" + battInfo);
            // The level, including -1, is posted to SendBattHandler instead of being stored here,
            // so storing and notifying happen on the handler's thread.
            Message msg = Message.obtain();
            msg.what = HANDLER_BATT;
            msg.arg1 = battInfo;
            msg.arg2 = fromWhere;
            mHandler.sendMessage(msg);
        }

        /* Sends a response line to the remote device */
        public void write(String message) {
            // Each reply is framed with CRLF on both sides. For example, "OK" goes out as
            // "\r\nOK\r\n". A write failure is only logged, and the read loop carries on.
            try {
                StringBuilder send = new StringBuilder();
                send.append('\r');
                send.append('\n');
                send.append(message);
                send.append('\r');
                send.append('\n');
                mmOutStream.write(send.toString().getBytes());
                Log.i(XIAO_TAG, "write():" + send.toString());
            } catch (IOException e) {
                Log.e(XIAO_TAG, "Exception during write", e);
            }
        }

        /* Closes the socket, reconnects the profile and releases the lock */
        public void cancel() {
            // The state is changed before anything else so that the read loop stops at its next
            // check.
            mm_state = STATE_DISCONNECTED;
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(XIAO_TAG, "socket close() was failed:" + e.getMessage());
            }
            // The profile is reconnected because reconnectDevice detached the device from it
            // before opening the socket.
            try {
                Method connect = mmProfile.getClass().getMethod("connect", BluetoothDevice.class);
                boolean ret = (boolean) connect.invoke(mmProfile, mmDevice);
                Log.i(XIAO_TAG, "connect():" + ret);
            }catch (IllegalAccessException e) {
                Log.e(XIAO_TAG, "profile connect() was failed:" + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e(XIAO_TAG, "profile connect() was failed:" + e.getMessage());
            } catch (NoSuchMethodException e) {
                Log.e(XIAO_TAG, "profile connect() was failed:" + e.getMessage());
            }
            Log.i(XIAO_TAG, "socket was closed, released bluetooth profile");
            // The lock is released last, so a new query cannot start before the socket is closed
            // and the profile reconnect has been attempted.
            releaseGetBatteryInfoLock();
        }
    }

    // Currently unused.
    private void getBatteryInfoUsingGATT() {
        // Opens a GATT connection by reflection, using a 4-argument connectGatt with a trailing
        // int of 1. Results arrive only through mGattCallback.
        XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();
        BluetoothDevice bd = info.get_connected_device();

        if(bd == null){
            Log.e(XIAO_TAG, "device is null");
            return;
        }

        Method method = null;

        try {
            method = bd.getClass().getMethod("connectGatt",
                    Context.class, boolean.class, BluetoothGattCallback.class,int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        try {
            method.invoke(bd, getApplicationContext(), false, mGattCallback, 1);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only connection-state changes lead to an action, each one a broadcast with no data. Service
     * discovery and characteristic reads are only logged.
     */
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    Log.i(XIAO_TAG,"gatt:" + gatt.toString() + "/status:" + status + "/newState" + newState);
                    String intentAction;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        intentAction = ACTION_GATT_CONNECTED;
                        broadcastUpdate(intentAction);
                        Log.i(XIAO_TAG, "Connected to GATT server.");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        intentAction = ACTION_GATT_DISCONNECTED;
                        Log.i(XIAO_TAG, "Disconnected from GATT server.");
                        broadcastUpdate(intentAction);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.w(XIAO_TAG, "onServicesDiscovered received: " + status + "/GATT_SUCCESS");
                    } else {
                        Log.w(XIAO_TAG, "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    Log.w(XIAO_TAG, "onCharacteristicRead():" + status);
                }
            };

    //
    // Searches the connected devices of the HEADSET or A2DP profile asynchronously
    // using getConnectedDevices().
    // If a supported connected device is found, finish the searching.
    // If not, no supported device is connected and nothing happens.
    //
    public void findConnectedDevice(final int fromWhere){

        int profile_tobe_used;
        // Runs without holding the battery lock. The lock is taken later by the getBatteryInfo
        // call made from the listener.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Log.e(XIAO_TAG, "Bluetooth is disabled");
            return;
        }

        // HEADSET is preferred when both profiles are connected, and A2DP is used only when
        // HEADSET is not.
        if(bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                BluetoothProfile.STATE_CONNECTED){
            profile_tobe_used = BluetoothProfile.HEADSET;
        }else if(bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) ==
                BluetoothProfile.STATE_CONNECTED){
            profile_tobe_used = BluetoothProfile.A2DP;
        }else{
            Log.e(XIAO_TAG, "They are nor connected HEADSET nor A2DP");
            return;
        }

        // Establish connection to the proxy.
        bluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.i(XIAO_TAG, "onServiceConnected() in findConnectedDevice(), profile:" + profile);
                if (profile == BluetoothProfile.HEADSET || profile == BluetoothProfile.A2DP ){

                    // Parse the all of connected devices, and find out xiao-pro/s connected device.
                    for (BluetoothDevice device : proxy.getConnectedDevices()) {

                        // can get a uuids[] of the device from Android framework API.
                        // This code just to print them to adb log.
                        // -----------------------------------------------------------------
                        ParcelUuid[] uuids = device.getUuids();
                        // getUuids() can return null, so an empty array is used instead and the
                        // logging loop simply does nothing.
                        if(uuids == null) uuids = new ParcelUuid[0];
                        for(int j=0; j<uuids.length; j++){
                            Log.e(XIAO_TAG, "[" + j + "] uuid:" + uuids[j].toString());
                        }

                        if(uuids.length > 1) {
                            Log.e(XIAO_TAG, "|" + device.getName() + " | " + device.getAddress() + " | "
                                    + device.getType());
                        }else {
                            Log.e(XIAO_TAG, "|" + device.getName() + " | " + device.getAddress() + " | "
                                    + device.getType());
                        }


                        // -----------------------------------------------------------------

                        // if this device is not supported, continue with the next one.
                        if(!XIAOBroadcastReceiver.is_supported_device(device)){
                            continue;
                        }

                        Log.e(XIAO_TAG, "found a xiao device:" + device.getName());

                        // The device is recorded before getBatteryInfo is called again, so the
                        // nested call finds a device and goes on to read the level instead of
                        // searching again.
                        XIAODeviceInfo.get_xiao_info().set_connected_device(device);

                        // now, get battery-level of device.
                        getBatteryInfo(fromWhere);
                        // The timer and the audio work are started after the query begins.
                        // getBatteryInfo may return early on the AT path, so the level may not be
                        // known yet at this point.
                        startTimerTask();
                        startAudioService();
                        // Only the first supported device in the proxy's list is used.
                        break;
                    }
                }else{
                    Log.e(XIAO_TAG, "profile is neither A2DP nor HEADSET");
                    return;
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.i(XIAO_TAG, "onServiceDisonnected() in findConnectedDevice()");
            }
        }, profile_tobe_used);
    }

    /**
     * Handles each start request and then calls stopSelf. START_NOT_STICKY means the system does
     * not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(XIAO_TAG, "It starts to onStartCommand()");

        // From Android O onward, a foreground notification is posted first, on a channel with no
        // importance. Any exception while posting it is logged and the request is still handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.i(XIAO_TAG, "[over Oreo version] It starts to onStartCommand()");
            try {

                Intent notificationIntent = new Intent(this, MainViewActivity.class);
                PendingIntent intentBack = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                NotificationManager notificationManager;
                NotificationChannel notificationChannel;

                String CHANNEL_ID = "DOTDROID SCANNING SERVICE";
                String CHANNEL_NAME = "DOTDROID SCANNING SERVICE";

                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationChannel = new NotificationChannel(CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_NONE);

                notificationManager.createNotificationChannel(notificationChannel);

                Notification notification = new NotificationCompat.Builder(this, notificationChannel.getId())
                        .setSmallIcon(R.drawable.st_bar_icon_100)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setContentTitle("DOTDROID")
                        .setOnlyAlertOnce(true)
                        .setContentText("Doing some work...")
                        .setVibrate(new long[]{0L})
                        .setContentIntent(intentBack)
                        .build();

                startForeground(1337, notification);
            }catch(Exception e){
                Log.e(XIAO_TAG,"scanning exception");
            }
        }

        // With a null intent, the origin stays FROM_DEFAULT, so a level is read but nothing is
        // shown.
        int fromWhere = FROM_DEFAULT;
        if(intent != null){
            fromWhere = intent.getIntExtra(FROM_INTENT_PARCEL, FROM_DEFAULT);
            // Read on every request, so a start without this extra sets the field to null.
            mainview_handler = intent.getParcelableExtra(MAINVIEW_HANDLER);
            Log.i(XIAO_TAG, "FROM WHERE:" + fromWhere);

            // Called from the settings: only apply the changed setting.
            if(fromWhere == FROM_SETTING){
                // Only the chosen setting is applied here, and no battery query is made. Values
                // other than SETTING_PERIOD and SETTING_NOTI do nothing.
                int setting_what = intent.getIntExtra(SETTING_WHAT, -1);
                Log.i(XIAO_TAG, "SETTING WHAT:" + setting_what);
                if(setting_what == SETTING_PERIOD){
                    startTimerTask();
                }else if(setting_what == SETTING_NOTI){
                    showNotification();
                }

                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // A state change is handled like a broadcast, without restarting the timer.
        if(fromWhere == FROM_BROADCAST_STATE_CHANGED){
            // Reported as FROM_BROADCAST, so the notification and pop-up rules apply, but the
            // timer and audio work are not restarted.
            getBatteryInfo(FROM_BROADCAST);
            stopSelf();
            return START_NOT_STICKY;
        }else {
            getBatteryInfo(fromWhere);
        }

        // TimerTask should be started when the connected_device is connected.
        if(fromWhere == FROM_BROADCAST) {
            // The timer is restarted only for broadcast-origin requests. Timer-driven queries call
            // getBatteryInfo directly and never pass through here.
            startTimerTask();
        }

        // Attempted on every request that gets this far, and skipped inside startAudioService when
        // no device is recorded.
        startAudioService();

        // Stopping here does not cancel work that is still pending. Profile-proxy listeners,
        // worker threads and the timer may call back into this instance afterward.
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Receives the level parsed by ConnectedThread in arg1 and the request origin in arg2, stores
     * the level, and runs notifyBatteryInfo for that origin.
     */
    private class SendBattHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == HANDLER_BATT){
                Log.i(XIAO_TAG, "Handler obtains msg.arg1:" + msg.arg1 +
                        "/msg.arg2:" + msg.arg2);
                try {
                    XIAODeviceInfo.get_xiao_info().set_battery_level(msg.arg1);
                } catch(NumberFormatException e){
                    Log.e(XIAO_TAG,"Failed to parseInt() to parse battery level:"
                            + e.getMessage());
                }
                Log.i(XIAO_TAG, "battery level:" + XIAODeviceInfo.get_xiao_info().get_battery_level());
                notifyBatteryInfo(msg.arg2);
            }
        }
    }

    /**
     * Maps exact multiples of 10 from 10 to 100 to status-bar icons. Any other value, including -1
     * or 57, gets st_bar_icon_0.
     */
    private static int get_stat_batt_icon_resource(int battery_level) {

        switch(battery_level){
            case 10:
                return R.drawable.st_bar_icon_10;
            case 20:
                return R.drawable.st_bar_icon_20;
            case 30:
                return R.drawable.st_bar_icon_30;
            case 40:
                return R.drawable.st_bar_icon_40;
            case 50:
                return R.drawable.st_bar_icon_50;
            case 60:
                return R.drawable.st_bar_icon_60;
            case 70:
                return R.drawable.st_bar_icon_70;
            case 80:
                return R.drawable.st_bar_icon_80;
            case 90:
                return R.drawable.st_bar_icon_90;
            case 100:
                return R.drawable.st_bar_icon_100;
        }

        return R.drawable.st_bar_icon_0;
    }

}

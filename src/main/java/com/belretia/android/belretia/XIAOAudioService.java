/*
 * Keeps a media session of its own active inside a foreground service, so that headset
 * media-button presses reach it and become custom tap events, with an optional beep.
 * onStartCommand posts the notification first, then checks notification-listener access and the
 * XIAODeviceInfo settings, and then builds the session, plays the R.raw.slience clip and starts
 * listening for active-session changes. When another app's session becomes the top one,
 * add_active_session puts a controller callback on each newly seen app, and every playback-state
 * change of those apps plays the clip again through init_mediaplayer. onDestroy releases the
 * session, the listener and the controller callbacks, and it may post a battery notification in
 * place of the foreground one.
 */
package com.belretia.android.belretia;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The service is its own listener for active-session changes, and onStartCommand registers it
 * against the XIAONotificationListener component.
 */
public class XIAOAudioService extends Service implements
        MediaSessionManager.OnActiveSessionsChangedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The same string serves as both channel id and channel name, and both onStartCommand and
     * make_notification create a channel under it.
     */
    public static final String NOTI_CN_ID = "DOTDROID SERVICE";
    public static final String NOTI_CN_NAME = "DOTDROID SERVICE";
    /**
     * The foreground notification and the battery notification posted in onDestroy share this id,
     * and onStartCommand looks it up to reuse a notification that is already showing.
     */
    public static final int NOTI_ID = 1339;

    private static final String TAG = "XIAOAudioService";
    static int is_thread_runnable;
    private static int media_idx = 0;
    private static int mutex = 0;
    private static ArrayList<MediaPlayer> sample_array = new ArrayList<MediaPlayer>();

    /**
     * Created by init_mediasession and released and set to null by delete_media_session; it is
     * null before the first start command and after destroy, which is why the player code checks
     * it.
     */
    MediaSessionCompat media_session;
    private int streamMaxVol;
    /**
     * Holds the CustomEventThread started by the first key press while the runnable flag is 0, and
     * onDestroy interrupts it.
     */
    Thread custom_event_thread = null;

    private MediaSessionManager media_session_manager = null;
    private ComponentName notification_listener = null;

    int is_release = 0;
    MediaPlayer media_arr[] = new MediaPlayer[100];
    /**
     * Set to true while a session rebuild on API 23 or below is in progress, and cleared by a
     * handler 1000 ms later so that completions inside that window skip the rebuild.
     */
    boolean enable = false;
    /**
     * Set in onStartCommand to this app's package name; add_active_session uses it to recognise
     * this service's own session.
     */
    String package_name = null;

    /**
     * The session list most recently fetched in add_active_session, which is also passed to
     * g_custom_event.
     */
    List<MediaController> active_session = new ArrayList<>();
    /**
     * Package names that already carry the controller callback; entries are only ever added, so
     * each app is enrolled at most once per service instance.
     */
    private List<String> already_enroll_session_list = new ArrayList<>();
    // The controllers that carry media_controller_callback, unregistered in onDestroy.
    private List<MediaController> enrolled_controllers = new ArrayList<>();
    MediaController.Callback media_controller_callback = new MediaControllerCallback();

    /**
     * Receives the pressed key events, the thread-running flag, the top controller and the active
     * session list from this service.
     */
    AudioCustomEvent g_custom_event = AudioCustomEvent.get_custom_event();
    private XIAOTTSService mXIAOTTSService = null;
    private AudioManager audioManager;

    /**
     * Used when the system instantiates the service; audioManager stays null on this path.
     */
    public XIAOAudioService() {
    }

    /**
     * Only fills audioManager from the given context.
     */
    public XIAOAudioService(@NonNull Context c) {
        audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns the first controller whose package name does not contain "qcdroid", or null when the
     * list is empty or every entry matches. For example, if the first entry's name contains it and
     * the second's does not, the second is returned.
     */
    MediaController get_current_media_controller(List<MediaController> mContList) {
        for (MediaController mCont : mContList) {
            String name = mCont.getPackageName();
            if (name.contains("qcdroid"))
                continue;
            Log.e("Podsmaster", "name = " + name);
            return mCont;
        }
        return null;
    }

    /**
     * Looks up the declared method dispatchMediaKeyEvent(KeyEvent) by reflection and makes it
     * accessible. If the class or the method is missing, the exception is printed and null is
     * returned.
     */
    private Method getMethodDispatchMediaKey() {
        Class<?> clazzBluetooth = null;
        String className = "com" + "." + "android" + "." + "bluetooth";
        Method method = null;
        try {
            clazzBluetooth = Class.forName(className);

            method = clazzBluetooth.getDeclaredMethod("dispatchMediaKeyEvent", KeyEvent.class);
            method.setAccessible(true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return method;
    }

    /**
     * Callers run delete_media_session first, so the service holds one session at a time. The
     * session handles media buttons and transport controls, is made active, and plays locally on
     * the music stream.
     */
    void init_mediasession() {
        Log.e("Audio", "init mediasession called");
        media_session = new MediaSessionCompat(this, "MIAudio");

        if (media_session == null) {
            Log.e(TAG, "media session is null");
            return;
        }
        media_session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            @SuppressLint("WrongConstant")
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                Log.e(TAG, "MediaButton Callback called!");
                // A media-button intent without an EXTRA_KEY_EVENT extra goes straight to the
                // superclass handling below.
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (keyEvent != null) {

                    // Only key-down counts as a press, so one press-and-release pair produces one
                    // custom event.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        int key = keyEvent.getKeyCode();
                        int tapcount = 0;

                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                                || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

                        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP
                                || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE)
                            tapcount = 1;
                        else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT)
                            tapcount = 2;
                        else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                            tapcount = 3;

                        Log.e(TAG, "keyevent = " + keyEvent.getAction() + ", code = " + keyEvent.getKeyCode());
                        // The raw KeyEvent goes to g_custom_event, which is where the press is
                        // counted.
                        g_custom_event.set_custom_event_cnt(keyEvent);

                        // play_beep comes from the preferences in onStartCommand, with a default
                        // of 1. Each press creates a new MediaPlayer, and its completion listener
                        // releases it.
                        if (XIAODeviceInfo.get_xiao_info().get_play_beep() == 1) {
                            MediaPlayer mp = MediaPlayer.create(getApplicationContext(), XIAODeviceInfo.get_xiao_info().get_alert_sound());
                            mp.start();
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    mediaPlayer.release();
                                }
                            });
                        }

                    } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        // Reached for non-down actions of KEYCODE_MEDIA_PAUSE only, which put the
                        // session into the paused state.
                        Log.e(TAG, "else case keyevent = " + keyEvent.getAction() + ", code = " + keyEvent.getKeyCode());
                        media_session.setPlaybackState(new PlaybackStateCompat.Builder()
                                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
                                .build());
                    }
                    // The flag is set to 1 before the thread starts, so later presses do not start
                    // a second thread while it stays 1.
                    if (g_custom_event.get_thread_runnable() == 0) {
                        g_custom_event.set_thread_runnable(1);
                        custom_event_thread = new CustomEventThread(getApplicationContext());
                        custom_event_thread.start();
                    }
                }
                // The superclass handling still runs, so the compat callback's default dispatch of
                // the key to the transport methods also happens.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
        media_session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        media_session.setActive(true);
        media_session.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
    }

    /**
     * Only logs each focus change.
     */
    class OnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.e("Podsmaster", "Changed");
        }
    }

    /**
     * Registered on other apps' controllers, so a change in their playback state plays the clip
     * again.
     */
    class MediaControllerCallback extends MediaController.Callback {
        public MediaControllerCallback() {
        }

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackState state) {
            super.onPlaybackStateChanged(state);
            Log.e(TAG, "MediaController Callback : " + state);
            init_mediaplayer();
        }
    }

    /**
     * Each call starts a new thread that creates and starts a player for R.raw.slience, but only
     * while a session exists. On API 23 and below it also marks the session as playing.
     * CompleteListener handles the end of the clip, and the error listener releases the player.
     */
    void init_mediaplayer() {
        new Thread(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                MediaPlayer m = null;
                try {
                    if (media_session != null) {
                        // MediaPlayer.create returns null when it fails, and the calls that follow
                        // then throw into the catch below, which logs the failure.
                        m = MediaPlayer.create(getApplicationContext(), R.raw.slience);

                            m.setOnCompletionListener(new CompleteListener());
                            m.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                                    mediaPlayer.release();
                                    return false;
                                }
                            });


                        if (media_session != null) {
                            
                            // Only API 23 and below set an explicit playing state here; newer
                            // versions set no state at this point.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                media_session.setPlaybackState(new PlaybackStateCompat.Builder()
                                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                                        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                                        .build());
                            }
                            Log.e(TAG, "music start!");
                        } else {
                            Log.e(TAG, "music can't start media session is null");
                        }
                        m.start();

                    }
                } catch (Exception e) {
                    Log.e(TAG, "Media Creation Failed");
                    // The stack trace is turned into a string so it is logged through Log.e under
                    // TAG.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.e(TAG, sw.toString());

                }
            }
        }).start();

    }

    /**
     * Runs when the clip ends. On API 23 and below it rebuilds the session at most once per
     * second. On newer versions it sets the session to stopped at position 1000000. In both cases
     * the player is stopped and released.
     */
    public class CompleteListener implements MediaPlayer.OnCompletionListener {
        CompleteListener() {
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.e(TAG, "Audio Finished");
            if (mp != null) {
                if (media_session != null) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        Log.e(TAG, "Marshmallow");
                        if (enable == false) {
                            enable = true;
                            Log.e(TAG, "STOPPED!");
                            delete_media_session();
                            init_mediasession();

                            // MediaPlayer delivers callbacks on the main looper when the thread
                            // that created the player has no looper, so this Handler binds to the
                            // main thread.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e(TAG, "START!");
                                    enable = false;
                                }
                            }, 1000);
                        }
                    } else {
                        Log.e(TAG, "Oreo");
                        media_session.setPlaybackState(new PlaybackStateCompat.Builder()
                                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                                .setState(PlaybackStateCompat.STATE_STOPPED, 1000000, 1.0f)
                                .build());
                    }
                }
                mp.stop();
                mp.release();
            }
        }
    }

    /**
     * Returns true only when this package is in the enabled notification-listener set, skipping
     * null entries. getActiveSessions and the session listener with a listener component need that
     * access.
     */
    private boolean isNotiPermissionAllowed() {
        Set<String> packageList = NotificationManagerCompat.getEnabledListenerPackages(this);
        String mPackageName = getPackageName();
        for (String pkgName : packageList) {
            if ( null == pkgName ) continue;
            else if  ( pkgName.equals(mPackageName) ) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Each failure path calls stopSelf and returns START_STICKY. The foreground notification is
     * posted before the permission and device checks run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nmgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if ( null == nmgr ) {
            Log.e(TAG, "Notification Manager is null");
            stopSelf();
            return START_STICKY;
        }
        // The channel is created with IMPORTANCE_NONE on API 27 and above; plain API 26 does not
        // create it here.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ) {
            Log.e(TAG, "[Pie, Oreo mr1] create notification channel");
            NotificationChannel cn = new NotificationChannel(NOTI_CN_ID, NOTI_CN_NAME, NotificationManager.IMPORTANCE_NONE);
            nmgr.createNotificationChannel(cn);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e(TAG, "[Oreo] AudioService onStartCommand");
            Notification not = null;
            try {
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.dotdroid_icon);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

                // If a notification with NOTI_ID is already showing, such as the battery
                // notification from onDestroy, it is reused as the foreground notification.
                for (StatusBarNotification st : nmgr.getActiveNotifications()) {
                    if (st.getId() == NOTI_ID) {
                        Log.e(TAG, "Notification is already actived");
                        not = st.getNotification();
                        break;
                    }
                }

                if (null == not) {
                    Log.e(TAG, "notification is null from make_notification()");
                    nmgr.cancel(NOTI_ID);
                    not = new NotificationCompat.Builder(this, NOTI_CN_ID)
                            .setSmallIcon(R.drawable.st_bar_icon_100)
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setLargeIcon(largeIcon)
                            .setContentTitle(getString(R.string.service_audio_title))
                            .setContentText(getString(R.string.service_audio_content))
                            .setOnlyAlertOnce(true)
                            .setVibrate(new long[] { 0L })
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .build();
                }
                startForeground(NOTI_ID, not);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "audio exception");
            }
        }
        // Without listener access, the session-manager calls below would fail, so the service
        // stops here.
        if ( false == isNotiPermissionAllowed() )  {
            Log.e(TAG, "audio permission first");
            stopSelf();
            return START_STICKY;
        }
        // The beep setting is read from the "pref" store, defaulting to 1, and copied into
        // XIAODeviceInfo, where the key callback reads it.
        SharedPreferences mSharedPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        int play_beep = mSharedPref.getInt("key_play_beep_sound", 1);


        XIAODeviceInfo.get_xiao_info().set_play_beep(play_beep);

        // A return value of 0 stops the service before any session is created.
        if (XIAODeviceInfo.get_xiao_info().check_xiao_audio_valid() == 0) {
            Log.e(TAG, "XIAO MODEL : " + XIAODeviceInfo.get_xiao_info().get_model_name() + " not set audio tap event");
            stopSelf();
            return START_STICKY;
        }

        XIAODeviceInfo.get_xiao_info().printlog();

        Log.e(TAG, "AudioService Start!");
        try {
            // The TTS service and its timer handler are created once per instance. The handler is
            // made on the main thread, and any message sent to it speaks the current time.
            if (null == mXIAOTTSService) {
                mXIAOTTSService = new XIAOTTSService(this);
                Handler time_handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        Log.e(TAG, "Timer");
                        mXIAOTTSService.speakCurrentTime();
                    }
                };
                XIAODeviceInfo.get_xiao_info().set_timer_handler(time_handler);
            }

            if (notification_listener == null)
                notification_listener = new ComponentName(this, XIAONotificationListener.class);

            // The listener is added once per instance. A SecurityException from this call is
            // caught below and stops the service.
            if (media_session_manager == null) {
                media_session_manager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                media_session_manager.addOnActiveSessionsChangedListener(this, notification_listener);
            }
            package_name = getPackageName();
            // A repeated start command replaces the session, so the previous one is released.
            delete_media_session();
            init_mediasession();
            init_mediaplayer();
            // Passes a media-button intent delivered with the start command to the new session's
            // callback; other intents are ignored.
            MediaButtonReceiver.handleIntent(media_session, intent);
        } catch ( SecurityException se ) {
            Log.e(TAG, "security exception");
            stopSelf();
            return START_STICKY;
        } catch (NullPointerException e) {
            Log.e(TAG, "Null point exception");
            stopSelf();
            return START_STICKY;
        }
        // The superclass returns START_STICKY.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Returns null when there is no connected device or the battery level is -1. Otherwise it
     * builds an ongoing low-priority notification with the battery percentage and the playable and
     * charging times computed by MainViewActivity.
     */
    private Notification make_notification () {
        XIAODeviceInfo g_xiao_device = XIAODeviceInfo.get_xiao_info();
        if ( g_xiao_device.get_connected_device() == null
                || g_xiao_device.get_battery_level() == -1 ) {
            Log.i(TAG,"prevent to show notification with invalid info.|"
                    + "connected_device:" + g_xiao_device.get_connected_device() + "|"
                    + "battery_level:" + g_xiao_device.get_battery_level());
            return null;
        }
        NotificationCompat.Builder notificationbuilder;
        NotificationManager notificationManager;

        PendingIntent MainIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainViewActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        int battery_level = XIAODeviceInfo.get_xiao_info().get_battery_level();
        String s_playable = MainViewActivity.get_playable_time(battery_level, getString(R.string.hour), getString(R.string.min));
        String s_chargable = MainViewActivity.get_charging_time(battery_level, getString(R.string.hour), getString(R.string.min));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notifChannel = new NotificationChannel(NOTI_CN_ID, NOTI_CN_NAME, NotificationManager.IMPORTANCE_LOW);
            notifChannel.setDescription("channel description");
            notifChannel.enableLights(true);
            notifChannel.enableVibration(false);
            notifChannel.setVibrationPattern(null);
            notifChannel.setLightColor(Color.GREEN);
            notifChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notifChannel);
        } else {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.dotdroid_icon);

        notificationbuilder = new NotificationCompat.Builder(this, NOTI_CN_ID);
        notificationbuilder
                .setContentTitle(getString(R.string.notification_context_battery) + battery_level + "%")
                .setContentText(getString(R.string.notification_context_calltime) + s_playable)
                .setStyle(new NotificationCompat.InboxStyle()
                        .addLine(getString(R.string.notification_context_calltime) + s_playable)
                        .addLine(getString(R.string.notification_context_fullcharging) + s_chargable))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(get_stat_batt_icon_resource(battery_level))
                .setLargeIcon(largeIcon)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setVibrate(null)
                .setOngoing(true)
                .setContentIntent(MainIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        return notificationbuilder.build();
    }
    /**
     * Only exact multiples of ten from 10 to 100 have their own icon. Any other value, for example
     * 85 or -1, falls to st_bar_icon_0.
     */
    private static int get_stat_batt_icon_resource(int battery_level) {
        switch (battery_level) {
            case 100:
                return R.drawable.st_bar_icon_100;
            case 90:
                return R.drawable.st_bar_icon_90;
            case 80:
                return R.drawable.st_bar_icon_80;
            case 70:
                return R.drawable.st_bar_icon_70;
            case 60:
                return R.drawable.st_bar_icon_60;
            case 50:
                return R.drawable.st_bar_icon_50;
            case 40:
                return R.drawable.st_bar_icon_40;
            case 30:
                return R.drawable.st_bar_icon_30;
            case 20:
                return R.drawable.st_bar_icon_20;
            case 10:
                return R.drawable.st_bar_icon_10;
            default:
                return R.drawable.st_bar_icon_0;
        }
    }
    /**
     * Marks the session paused, deactivates it, clears its flags and callback, then releases it
     * and sets it to null. A second call does nothing because the field is already null.
     */
    @SuppressLint("WrongConstant")
    private void delete_media_session() {
        if (media_session != null) {
            Log.e(TAG, "delete_media_session");

            media_session.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
                    .build());

            media_session.setActive(false);
            media_session.setFlags(0);
            media_session.setCallback(null);
            media_session.setPlaybackToLocal(AudioManager.STREAM_VOICE_CALL);
            media_session.release();
            media_session = null;
        }
    }

    /**
     * The TTS service is torn down first, then the session, the session listener and the
     * controller callbacks, and then the event thread is interrupted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "AudioService onDestroy");
        if ( null != mXIAOTTSService ) {
            mXIAOTTSService.destroyTTSService();
        }
        delete_media_session();

        if (media_session_manager != null) {
            media_session_manager.removeOnActiveSessionsChangedListener(this);
            media_session_manager = null;
        }
        // Uses the controllers created in add_active_session, the same instances the callback was
        // registered on.
        for (MediaController c : enrolled_controllers)
            c.unregisterCallback(media_controller_callback);
        if (custom_event_thread != null)
            custom_event_thread.interrupt();
        // stopForeground(false) leaves the notification in place. It is then cancelled and
        // replaced by the battery notification when make_notification returns one; otherwise no
        // notification remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(false);
            Notification ntf = make_notification();
            NotificationManager nmgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if ( null != nmgr ) {
                nmgr.cancel(NOTI_ID);
                if ( null != ntf ) {
                    nmgr.notify(NOTI_ID, ntf);
                    Log.e(TAG, "notify() after cancel in onDestroy()");
                }
            }
        }
    }

    private void putCommand(int command) {
    }

    /**
     * Acts only when the top session belongs to another app. It records that controller, fetches
     * the current sessions again, enrolls packages not seen before, and plays the clip.
     */
    private void add_active_session(List<MediaController> list) {
        int l = 0;
        for (MediaController m : list)
            Log.e(TAG, "[" + ++l + "]" + m.getPackageName());

        if (list.size() == 0) {
            Log.e(TAG, "???");
            return;
        }
        // The list from the session manager is ordered by priority, highest first, so index 0 is
        // the app that currently receives media buttons.
        String name = list.get(0).getPackageName();
        if (name.contains(package_name)) {
            Log.e(TAG, "Dotdroid already has highest priority");
            return;
        } else
            Log.e(TAG, name + " is highest");

        // g_custom_event receives the top controller before the session list is fetched again
        // below.
        g_custom_event.set_highest_media_controller(list.get(0));

        try {
            if (media_session_manager == null) {
                Log.e(TAG, "mediasessionmanager exception");
                return;
            }
            // The sessions are fetched again here instead of reusing the list passed in.
            active_session = media_session_manager.getActiveSessions(notification_listener);
            g_custom_event.set_active_session(active_session);
            for (MediaController m : active_session) {
                // Skips this app's own session, packages already enrolled, and names containing
                // "qcdroid".
                if (m.getPackageName().contains(package_name)
                        || already_enroll_session_list.contains(m.getPackageName()) == true
                        || m.getPackageName().contains("qcdroid")) {
                    Log.e(TAG, m.getPackageName() + " is already enrolled");
                    continue;
                }
                already_enroll_session_list.add(m.getPackageName());
                MediaSession.Token t = m.getSessionToken();
                // A new controller is built from the session token and kept in
                // enrolled_controllers, so onDestroy can unregister the callback from the same
                // instance.
                MediaController mediaController = new MediaController(getApplicationContext(), t);
                mediaController.registerCallback(media_controller_callback);
                enrolled_controllers.add(mediaController);
                Log.e(TAG, m.getPackageName() + " enroll and register callback");
            }
            init_mediaplayer();
        } catch (Exception e) {
            Log.e(TAG, "Null Exception audio");
            e.printStackTrace();
        }
    }

    @Override
    public void onActiveSessionsChanged(@Nullable List<MediaController> list) {
        add_active_session(list);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}

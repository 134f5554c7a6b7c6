/*
 * Drives earbud presses through the audio service's media session and checks what reaches another
 * app that is playing, with Robolectric shadows for that app's transport controls and for the
 * media controllers. connect saves a model and tap action, loads them into XIAODeviceInfo, then
 * queues and starts the audio service; playInAnotherApp makes another app's session active; press
 * hands a key event to the service's session as the system would. The tap actions run on the
 * service's custom_event_thread, so tests join that thread before asserting on commands, speech or
 * toasts.
 */
package com.belretia.android.belretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** Jobs 12 and 13: tap gestures on the earbuds and the notification listener they rely on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GestureTest.PlayingApp.class, GestureTest.Controllers.class})
public class GestureTest {

    /** The playing app's side of its media session: it notes the commands that reach it. */
    @Implements(MediaController.TransportControls.class)
    public static class PlayingApp {
        /**
         * Static, so every shadow instance Robolectric makes writes to one list; it outlives each
         * test, which is why setUp clears it.
         */
        static final List<String> commands = new ArrayList<>();

        @Implementation
        protected void play() {
            commands.add("play");
        }

        @Implementation
        protected void pause() {
            commands.add("pause");
        }

        @Implementation
        protected void skipToNext() {
            commands.add("next");
        }

        @Implementation
        protected void skipToPrevious() {
            commands.add("previous");
        }
    }

    /** The media controllers: which callbacks are still registered on them. */
    @Implements(MediaController.class)
    public static class Controllers extends ShadowMediaController {
        /**
         * Mirrors the callbacks still registered on controllers: register adds and unregister
         * removes one matching entry, so after the service ends the list holds any callback it
         * left behind.
         */
        static final List<MediaController.Callback> registered = new ArrayList<>();

        @Implementation
        @Override
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            super.registerCallback(callback, handler);
            registered.add(callback);
        }

        @Implementation
        @Override
        protected void unregisterCallback(MediaController.Callback callback) {
            super.unregisterCallback(callback);
            registered.remove(callback);
        }
    }

    @Before
    public void setUp() {
        Phone.reset();
        PlayingApp.commands.clear();
        Controllers.registered.clear();
        Phone.earbuds("Redmi AirDots", 80);
        Phone.allowNotificationAccess();
    }

    /** Chooses the model and a tap action (none for the defaults), connects the headset profile and starts the audio work. */
    private static XIAOAudioService connect(int model, String key, int action) throws Exception {
        Phone.savePref("xiao", model);
        if (key != null) {
            Phone.savePref(key, action);
        }
        // Loads the saved values into XIAODeviceInfo before the service starts; with key null
        // nothing extra is saved, so set_preference's defaults apply, e.g. 0 for the single and
        // double tap.
        MainViewActivity.set_preference(Phone.app().getSharedPreferences("pref", 0));
        XIAOAudioIntentService.enqueueWork(Phone.app(), new Intent(Phone.app(), XIAOAudioService.class));
        Phone.runQueuedWork();
        // The returned object is the service started from the queued work, which lets tests reach
        // its media_session and custom_event_thread fields.
        return Phone.startNextService(XIAOAudioService.class);
    }

    /** Another app starts playing: its session becomes the active one. */
    private static void playInAnotherApp() {
        // The session only supplies a token; the package name marks the controller as another
        // app's, and adding it to the MediaSessionManager makes it the active session the service
        // sends commands to.
        MediaController player = new MediaController(Phone.app(), new MediaSession(Phone.app(), "player").getSessionToken());
        shadowOf(player).setPackageName("com.example.player");
        shadowOf(Phone.app().getSystemService(MediaSessionManager.class)).addController(player);
    }

    /** The system hands a press of the earbuds to the audio service's media session. */
    private static void press(XIAOAudioService service, int keyCode) {
        MediaSession session = (MediaSession) service.media_session.getMediaSession();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // MediaSession offers no public way to inject a button, so onMediaButton is called on its
        // mCbStub field by reflection, giving com.android.bluetooth as the sending package.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), "onMediaButton",
                ClassParameter.from(String.class, "com.android.bluetooth"), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 1002), ClassParameter.from(Intent.class, button),
                ClassParameter.from(int.class, 0), ClassParameter.from(android.os.ResultReceiver.class, null));
        // The stub posts the button to the session's callback on the main looper; idling it makes
        // the press reach the service before press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSingleTapOnLyeSkipsToTheNextTrackOfThePlayingApp() throws Exception {
        XIAOAudioService service = connect(3, SettingActivity.KEY_MEDIA_SINGLE_TAB, 1);
        playInAnotherApp();
        press(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
        // Right after the press nothing has reached the playing app yet: the action waits on
        // custom_event_thread, which the join below lets finish.
        assertTrue(PlayingApp.commands.isEmpty());

        // join waits at most 5 seconds, so a thread that never ends fails the next assert instead
        // of hanging the test.
        service.custom_event_thread.join(5000);
        assertEquals("next", PlayingApp.commands.get(0));
    }

    @Test
    public void onAirDotsWithTheDefaultTapsOnePressPlaysAndTwoSkipToTheNextTrack() throws Exception {
        XIAOAudioService service = connect(1, null, 0);
        playInAnotherApp();
        press(service, KeyEvent.KEYCODE_MEDIA_PLAY);
        service.custom_event_thread.join(5000);
        assertEquals("play", PlayingApp.commands.get(0));

        // Two presses before the join count as one double tap; with both taps at the default 0,
        // one press ends as play and two as next.
        press(service, KeyEvent.KEYCODE_MEDIA_PLAY);
        press(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
        service.custom_event_thread.join(5000);
        assertEquals("next", PlayingApp.commands.get(1));
    }

    @Test
    public void speakTheTimeSpeaksItAndADuckMeanwhileLeavesTheMusicVolumeAsItWas() throws Exception {
        // Action 8 on a single tap speaks the time, checked below as text of the form 12:34.
        XIAOAudioService service = connect(3, SettingActivity.KEY_MEDIA_SINGLE_TAB, 8);
        playInAnotherApp();
        AudioManager audio = Phone.app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        press(service, KeyEvent.KEYCODE_MEDIA_PAUSE);

        // Polls every 50 ms for at most 5 seconds, because the focus request comes from
        // custom_event_thread, not from the test thread.
        for (int wait = 0; wait < 100 && shadowOf(audio).getLastAudioFocusRequest() == null; wait++) {
            Thread.sleep(50);
        }
        // A duckable transient loss arriving while the time is spoken must leave the music volume
        // at the 7 set above.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        service.custom_event_thread.join(8000);
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(tts).getLastSpokenText().matches("\\d\\d:\\d\\d"));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aTapWhoseActionCannotRunSaysSoInAToast() throws Exception {
        // Action 3 ends in the not-supported toast, checked by its exact text.
        XIAOAudioService service = connect(3, SettingActivity.KEY_MEDIA_SINGLE_TAB, 3);
        press(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
        service.custom_event_thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio Controll does not supported in this device", ShadowToast.getTextOfLatestToast());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // action 7, set straight in XIAODeviceInfo with no reconnect, takes its error path and
        // shows the GOOGLE ASSISTANT error toast.
        shadowOf(Phone.app()).checkActivities(true);
        XIAODeviceInfo.get_xiao_info().set_single_tab_event(7);
        press(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
        service.custom_event_thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GOOGLE ASSISTANT error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondStartReleasesTheFirstSessionAndTheEndUnregistersFromOtherApps() throws Exception {
        XIAOAudioService service = connect(3, SettingActivity.KEY_MEDIA_SINGLE_TAB, 1);
        playInAnotherApp();
        assertEquals(1, Controllers.registered.size());
        MediaSessionCompat first = service.media_session;
        // A second onStartCommand on the same service must deactivate the first MediaSessionCompat
        // and leave a new active one in media_session.
        service.onStartCommand(new Intent(), 0, 2);
        assertFalse(first.isActive());
        assertTrue(service.media_session.isActive());

        // onDestroy must unregister the callback put on the other app's controller, leaving
        // Controllers.registered empty.
        service.onDestroy();
        assertTrue(Controllers.registered.isEmpty());
    }

    @Test
    public void theNotificationListenerIsRegisteredAndWithoutItsAccessTheAudioServiceStops() throws Exception {
        List<ResolveInfo> listeners = Phone.app().getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(Phone.app().getPackageName()), 0);
        assertEquals(XIAONotificationListener.class.getName(), listeners.get(0).serviceInfo.name);
        assertEquals(android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, listeners.get(0).serviceInfo.permission);

        // An empty enabled_notification_listeners value removes the app's notification access; the
        // service then stops itself and media_session stays null.
        Settings.Secure.putString(Phone.app().getContentResolver(), "enabled_notification_listeners", "");
        XIAOAudioService service = connect(3, SettingActivity.KEY_MEDIA_SINGLE_TAB, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.media_session);

        // Granting access again and reconnecting yields a service whose session is active.
        Phone.allowNotificationAccess();
        service = connect(3, SettingActivity.KEY_MEDIA_SINGLE_TAB, 1);
        assertTrue(service.media_session.isActive());
    }
}

/*
 * Runs as a worker thread that waits, reads the tap count held by the shared AudioCustomEvent,
 * picks a target media session and turns the configured tap setting into a media action. run
 * sleeps and then takes one of two paths. A count above one goes to quad_process_event and a count
 * of one goes to double_process_event. Both read the stored key event and the model name from
 * XIAODeviceInfo and pass an integer command to operate_media_action. That method calls the play,
 * skip, seek, volume, assistant or spoken-time helper. At the end of run the count is reset and
 * the runnable flag set to 0, so this thread both reads and writes the shared AudioCustomEvent
 * state.
 */
package com.belretia.android.belretia;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.List;

public class CustomEventThread extends Thread {
    private static final int DEVICE_QY_PRO = 1;

    private static final String XIAO_TAG = "CustomEventThread";
    Context mContext;
    /**
     * Fetched when the thread object is created, but the methods below call
     * XIAODeviceInfo.get_xiao_info() directly instead of reading this field.
     */
    XIAODeviceInfo g_device_info = XIAODeviceInfo.get_xiao_info();
    AudioCustomEvent g_custom_event = AudioCustomEvent.get_custom_event();
    List<MediaController> active_session;
    /**
     * Set in the constructor and set again in speak_current_time; the audio-focus listener there
     * also reads it.
     */
    AudioManager am;
    private TextToSpeech mTTS;

    public CustomEventThread(Context context){
        mContext = context;
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }


    public void run(){

        // A count of zero skips the pause and any action, but the runnable flag is still cleared
        // at the end.
        if(g_custom_event.get_custom_event_cnt() > 0 ){

            //wait important!!!!!!!!!
            try {
                // The count is read again after this pause, so taps counted during it decide
                // between the double and quad path.
                Thread.sleep(1800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Example: a count of 2 or more goes to quad_process_event; a count of exactly 1 goes
            // to double_process_event.
            if(g_custom_event.get_custom_event_cnt() > 1){
                active_session = g_custom_event.get_active_session();
                quad_process_event(get_current_media_controller(active_session));
            }else {
                active_session = g_custom_event.get_active_session();
                double_process_event(get_current_media_controller(active_session));
            }
            // The reset comes only after the chosen action returns, so an action that blocks, such
            // as speak_current_time at about 2.8 s, delays it too.
            g_custom_event.initialize_custom_event_cnt();
        }

        //초기화
        g_custom_event.set_thread_runnable(0);
    }


    void play_volume_down(MediaController controller){
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    void play_volume_up(MediaController controller){
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_VOLUME_UP));

    }

    void play_volume_mute(MediaController controller){
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_VOLUME_MUTE));
    }

    /**
     * Chooses by the session's current playback state: playing sends pause, paused or stopped
     * sends play, each as a down/up key pair. Other states such as buffering send nothing, and a
     * null controller does nothing.
     */
    void play_pause_media(MediaController controller){

        if(controller != null){
            if(controller.getPlaybackState() != null ){
                if(controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING){
                    Log.e(XIAO_TAG,"PAUSE  Media");
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MEDIA_PAUSE));
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_MEDIA_PAUSE));
                }else if(controller.getPlaybackState().getState() == PlaybackState.STATE_PAUSED){
                    Log.e(XIAO_TAG,"PLAY Media");
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MEDIA_PLAY));
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_MEDIA_PLAY));

                }else if(controller.getPlaybackState().getState() == PlaybackState.STATE_STOPPED){
                    Log.e(XIAO_TAG,"PLAY Media");
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MEDIA_PLAY));
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_MEDIA_PLAY));
                }
            }else{
                // With no playback state reported, it falls back to the transport controls'
                // play().
                Log.e(XIAO_TAG,"Huh?");
                controller.getTransportControls().play();
            }
        }

    }

    /**
     * The controller is ignored. FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an
     * Activity. Any exception, such as no activity handling the action, becomes a toast.
     */
    void operate_voice_assistant(MediaController controller){
        Intent i;
        try {
            i = new Intent(Intent.ACTION_VOICE_COMMAND)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        }catch(Exception e){
            show_toast("GOOGLE ASSISTANT error");
        }
    }

    /**
     * After the skip it sends pause and then play, so the call always ends with a play request,
     * whatever the prior state. A null controller does nothing.
     */
    void play_next_media(MediaController controller){
        if(controller != null){
            controller.getTransportControls().skipToNext();
            controller.getTransportControls().pause();
            controller.getTransportControls().play();
        }
    }

    /**
     * Pauses before skipping back, then sends pause and play again. A null controller does
     * nothing.
     */
    void play_prev_media(MediaController controller){
        if(controller != null){
            controller.getTransportControls().pause();
            controller.getTransportControls().skipToPrevious();
            controller.getTransportControls().pause();
            controller.getTransportControls().play();
        }
    }

    /**
     * cmd_type 1 rewinds and any other value fast-forwards. Each sends a key down/up pair followed
     * by pause then play.
     */
    public void rewind_forward_control(MediaController controller,int cmd_type){

        if(controller != null){
            if(cmd_type == 1){
                controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MEDIA_REWIND));
                controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_MEDIA_REWIND));
            }else{
                controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
                controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
            }

            controller.getTransportControls().pause();
            controller.getTransportControls().play();
        }

    }

    /**
     * Takes transient focus that lets others duck, waits 1 s, and sends message 1 to the timer
     * handler from XIAODeviceInfo. It then waits 1.8 s more, abandons focus and restores any
     * volume the listener saved. The controller is not used, and the call blocks this thread for
     * about 2.8 s.
     */
    void speak_current_time(MediaController controller){
        // The music volume before a duck muted it, or -1; it is put back once the time is spoken.
        final int[] volume_before_duck = {-1};
        // volume_before_duck is a one-element array because this anonymous listener can only
        // capture effectively final locals, yet it must write the saved volume.
        AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.e(XIAO_TAG,"Focus on!");
                switch (focusChange) {

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Lost focus for a short time: mute the music stream
                        Log.e(XIAO_TAG,"AUDIO CHANGED");
                        if (am != null) {
                            // Only the first duck saves the volume. A repeated duck callback then
                            // keeps the original level instead of the muted 0.
                            if (volume_before_duck[0] < 0)
                                volume_before_duck[0] = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                        }
                        break;

                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        Log.e(XIAO_TAG,"DWLWMDL");
                        break;

                    default:
                        Log.e(XIAO_TAG,"DDD");
                        break;
                }
            }
        };

        // Replaces the value set in the constructor before focus is requested.
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        am.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus that lets others duck.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);


        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        Handler handler = XIAODeviceInfo.get_xiao_info().get_timer_handler();
        // If get_timer_handler returns null, no message is sent, but focus is still requested and
        // abandoned and both sleeps still run.
        if(handler != null){
            handler.sendEmptyMessage(1);
        }
        try {
            Thread.sleep(1800);
        } catch (InterruptedException e) {
        }

        // Focus is released first; the volume is restored only if a duck callback saved one, that
        // is, when the value is not -1.
        am.abandonAudioFocus(afChangeListener);
        if (volume_before_duck[0] >= 0) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, volume_before_duck[0], AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * cmd_type 1 raises STREAM_MUSIC by one step and any other value lowers it by one, with the
     * system volume UI shown. Example: a level of 7 becomes 8 for cmd_type 1 and 6 otherwise.
     * Pause then play is then sent. Any exception thrown inside, such as from a null controller,
     * becomes a toast.
     */
    void play_volume_control(MediaController controller,int cmd_type){
        try {
            if (cmd_type == 1) {
                AudioManager amanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if(amanager != null)
                    amanager.setStreamVolume(AudioManager.STREAM_MUSIC, amanager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                controller.getTransportControls().pause();
                controller.getTransportControls().play();

            } else {
                AudioManager amanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if(amanager != null)
                    amanager.setStreamVolume(AudioManager.STREAM_MUSIC, amanager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                controller.getTransportControls().pause();
                controller.getTransportControls().play();
            }
        }catch(Exception e){
            show_toast("Audio Controll does not supported in this device");
        }
    }

    // This thread has no looper, so the toast is shown from the main thread.
    private void show_toast(final String text){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(mContext.getApplicationContext(),text,Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Uses its own numbering: 1 previous, 2 next, 3 volume up, 4 volume down, 5 voice assistant.
     * Any other value does nothing.
     */
    private void operate_audio_action(int cmd_type,MediaController controller){

        switch(cmd_type){
            case 3:
                play_volume_control(controller,1);
                break;
            case 4:
                play_volume_control(controller,0);
                break;
            case 2:
                Log.e(XIAO_TAG,"next song");
                play_next_media(controller);
                break;
            case 1:
                play_prev_media(controller);
                break;
            case 5:
                operate_voice_assistant(controller);
                break;
        }


    }

    /**
     * Command codes: 0 play/pause, 1 next, 2 previous, 3 volume up, 4 volume down, 5 rewind, 6
     * fast-forward, 7 voice assistant, 8 speak time. Any other value matches no case and does
     * nothing.
     */
    void operate_media_action(int cmd_type,MediaController controller){
        Log.e(XIAO_TAG,"TAP_ACTIOn = " + cmd_type);
        // Returns early only when the code is above 8 and there is no controller. Codes 0 to 8
        // reach the switch even with a null controller: the helpers for 0, 1, 2, 5 and 6 check for
        // null, 3 and 4 catch the exception, and 7 and 8 do not use it.
        if(cmd_type > 8 && controller == null){
            if(controller == null){
                Log.e(XIAO_TAG,"controller is null");
            }else{
                Log.e(XIAO_TAG,"controller name = " + controller.getPackageName() + " state = " + controller.getPackageName());
            }
            return;
        }
        switch(cmd_type){
            case 0:
                play_pause_media(controller);
                break;
            case 1:
                play_next_media(controller);
                break;
            case 2:
                play_prev_media(controller);
                break;
            case 3:
                play_volume_control(controller,1);
                break;
            case 4:
                play_volume_control(controller,0);
                break;
            case 5:
                rewind_forward_control(controller,1);
                break;
            case 6:
                rewind_forward_control(controller,0);
                break;
            case 7:
                operate_voice_assistant(controller);
                break;
            case 8:
                speak_current_time(controller);
                break;

        }
    }


    /**
     * Handles a count of one. For model "LYE" it runs the single-tap setting whatever the key
     * code. For the three listed models it runs the left double-tap setting only when the stored
     * key is MEDIA_PLAY or MEDIA_PAUSE, and otherwise only logs. Other models get no action.
     */
    void double_process_event(MediaController controller){
        KeyEvent key_event = g_custom_event.get_key_event();
        // get_key_event must return non-null here, since its action and code are read for the log.
        Log.e(XIAO_TAG,"[DOUBLE] keyevent = " + key_event.getAction() + ", code = " + key_event.getKeyCode());

        if(XIAODeviceInfo.get_xiao_info().get_model_name().equals("LYE")){
            int cmd = XIAODeviceInfo.get_xiao_info().get_single_tab_event();
            Log.e(XIAO_TAG,"[XIAO] single event = " + cmd);
            operate_media_action(cmd,controller);
        }else{
            if(XIAODeviceInfo.get_xiao_info().get_model_name().equals("AIRDOT")
                || XIAODeviceInfo.get_xiao_info().get_model_name().equals("AIRDOT_PRO")
                || XIAODeviceInfo.get_xiao_info().get_model_name().equals("AIRDOTS_PRO2")){
                if((key_event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) || (key_event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
                    Log.e(XIAO_TAG, "[AIRDOT] single event = " + XIAODeviceInfo.get_xiao_info().get_left_double_tab_event());
                    operate_media_action(XIAODeviceInfo.get_xiao_info().get_left_double_tab_event(), controller);
                }else{
                    Log.e(XIAO_TAG, "[NOTAIRDOT] single event = " + XIAODeviceInfo.get_xiao_info().get_single_tab_event());
                }
            }
        }
    }


    /**
     * Handles a count above one. Only the three listed models with a MEDIA_PLAY or MEDIA_PAUSE key
     * run the left quad-tap setting; "LYE" and every other model get no action.
     */
    void quad_process_event(MediaController controller){
        KeyEvent key_event = g_custom_event.get_key_event();
        Log.e(XIAO_TAG,"[QUAD] keyevent = " + key_event.getAction() + ", code = " + key_event.getKeyCode());


        Log.e(XIAO_TAG,"[DOUBLE] keyevent = " + key_event.getAction() + ", code = " + key_event.getKeyCode());

        if(XIAODeviceInfo.get_xiao_info().get_model_name().equals("LYE")){

        }else{
            if(XIAODeviceInfo.get_xiao_info().get_model_name().equals("AIRDOT_PRO")
                    || XIAODeviceInfo.get_xiao_info().get_model_name().equals("AIRDOT")
                    || XIAODeviceInfo.get_xiao_info().get_model_name().equals("AIRDOTS_PRO2")){
                if((key_event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) || (key_event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
                    operate_media_action(XIAODeviceInfo.get_xiao_info().get_left_quad_tab_event(), controller);
                }
            }

        }



    }



    /**
     * Prefers get_highest_media_controller. When that is null, it returns the first session in
     * controllers whose package name does not contain "belretia", or null if none qualifies.
     * controllers is read only in that fallback. Example: sessions from com.belretia.x and
     * com.y.player return the second.
     */
    MediaController get_current_media_controller(List<MediaController> controllers){
        MediaController ret = g_custom_event.get_highest_media_controller();
        if(ret != null){
            Log.e(XIAO_TAG,"dispatch media app = " + ret.getPackageName());
        }else{
            Log.e(XIAO_TAG,"dispatch alternative case");
            for(MediaController iterator_controller : controllers){
                Log.e(XIAO_TAG,"--- iterator controller name = " + iterator_controller.getPackageName());
                if(!iterator_controller.getPackageName().contains("belretia")){
                    return iterator_controller;
                }
            }
        }
        return ret;
    }
}

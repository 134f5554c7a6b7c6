/*
 * Holds shared media-key state: one instance made when the class loads and returned by
 * get_custom_event, a count of recorded key events with the latest KeyEvent, an int runnable flag,
 * and a list of MediaControllers with one controller held apart as the highest. Callers record
 * events through set_custom_event_cnt, then read the count and event, and clear both with
 * initialize_custom_event_cnt.
 */
package com.belretia.android.belretia;

import android.media.session.MediaController;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class AudioCustomEvent {
    private int custom_event_cnt;
    private int is_thread_runnable;
    private KeyEvent key_event;

    /**
     * Made once when the class loads and returned by get_custom_event; the public constructor can
     * still create other, separate instances.
     */
    private static volatile AudioCustomEvent g_custom_event = new AudioCustomEvent();

    List<MediaController> active_session;
    MediaController highest_media_controller;

    public void set_highest_media_controller(MediaController c) {
        highest_media_controller = c;
    }

    public MediaController get_highest_media_controller() {
        return highest_media_controller;
    }

    /**
     * Each call adds one to the count and replaces the stored event, so after three calls the
     * count is 3 and only the third event is kept.
     */
    public void set_custom_event_cnt(KeyEvent event) {
        custom_event_cnt++;
        key_event = event;
    }

    public int get_custom_event_cnt() {
        return custom_event_cnt;
    }

    public void set_active_session(List<MediaController> list) {
        active_session = list;
    }

    public List<MediaController> get_active_session() {
        return active_session;
    }

    public KeyEvent get_key_event() {
        return key_event;
    }

    public int get_thread_runnable() {
        return is_thread_runnable;
    }

    public void set_thread_runnable(int runnable) {
        is_thread_runnable = runnable;
    }

    /**
     * Clears only the count and the event; the runnable flag, session list and highest controller
     * keep their values.
     */
    public void initialize_custom_event_cnt() {
        custom_event_cnt = 0;
        key_event = null;
    }

    public static AudioCustomEvent get_custom_event() {
        return g_custom_event;
    }

    public AudioCustomEvent() {
        custom_event_cnt = 0;
        is_thread_runnable = 0;

        active_session = new ArrayList<MediaController>();
        highest_media_controller = null;
    }
}

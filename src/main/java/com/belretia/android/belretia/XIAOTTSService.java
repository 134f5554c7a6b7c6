/*
 * Wraps a TextToSpeech engine that speaks the current time in Korean. The context constructor
 * creates the engine and sets pitch and rate at once; the language is set only when initialization
 * reports success. destroyTTSService stops and releases the engine. The no-argument constructor
 * leaves mTTS null.
 */
package com.belretia.android.belretia;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class XIAOTTSService {

    private TextToSpeech mTTS;
    private Context mContext;
    private final static String XIAO_TAG = "XIAOTTSService";

    public XIAOTTSService() {

    }

    public void destroyTTSService() {
        mTTS.stop();
        mTTS.shutdown();
        Log.d(XIAO_TAG, "TTS Destroyed");
    }

    public XIAOTTSService(Context context) {
        mTTS = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.ERROR) {
                    Log.e(XIAO_TAG, "Failed to create TextToSpeech.OnInitListener()");
                } else {
                    mTTS.setLanguage(Locale.KOREAN);
                }
            }
        });

        // Pitch and rate are applied right after construction and may run before onInit has been
        // called.
        mTTS.setPitch(1.0f);
        mTTS.setSpeechRate(1.0f);
    }

    public void speakCurrentTime() {
        long    now = System.currentTimeMillis();
        Date date = new Date(now);
        // "HH:mm" gives 24-hour time, for example "14:05" at five past two in the afternoon.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String currentTime = simpleDateFormat.format(date);
        Log.i(XIAO_TAG, currentTime);
        speakString(currentTime);
    }

    private void speakString(CharSequence charSequence) {
        // QUEUE_FLUSH drops any speech still queued, so only the newest time is spoken.
        mTTS.speak(charSequence, TextToSpeech.QUEUE_FLUSH, null, XIAO_TAG);
    }
}

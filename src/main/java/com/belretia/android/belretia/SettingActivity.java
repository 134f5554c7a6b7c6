/*
 * Hosts the settings fragment and reacts to every change in the default shared preferences.
 * setPreferenceSettingValue first copies each change into the private "pref" file as an int, and
 * the value is then pushed into the XIAODeviceInfo singleton. Some keys also start further work:
 * battery keys enqueue a job for the scanning service, and theme or language changes restart the
 * app at MainActivity in a fresh task. The listener is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.belretia.android.belretia;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public class SettingActivity extends PreferenceActivity{
    private final static String XIAO_TAG = "SettingActivity";
    /**
     * Static, so it outlives any one instance of this activity. It stays false until the first
     * quad-tap change in the process, which therefore never shows the warning toast.
     */
    public static boolean is_quad_touch_start = false;

    SharedPreferences prefs;
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    public static final String KEY_MEDIA_SINGLE_TAB = "key_media_single_tab";
    public static final String KEY_MEDIA_DOUBLE_TAB = "key_media_double_tab";
    public static final String KEY_MEDIA_QUAD_TAB = "key_media_quad_tab";

    public static final String KEY_ETC_BATTERY_INFO_SETTING = "key_battery_info_setting";
    public static final String KEY_ETC_BATTERY_UPDATE_SETTING = "key_battery_update_setting";
    public static final String KEY_ETC_THEME_SETTING = "key_theme_setting";
    public static final String KEY_LANG = "key_lang_setting";

    public static final String KEY_CONNECT_ALERT = "alert_connect_enable";
    public static final String KEY_PLAY_BEEP_SOUND = "key_play_beep_sound";

    public static final String KEY_PRO_VERSION = "key_pro_version";

    /**
     * Mirrors one setting into the private "pref" file and returns its int form. Switch keys
     * become 1 or 0, and list keys are parsed from their string values (for example "3" becomes
     * 3). The language key is stored as a string and returns -1. A key absent from the default
     * file yields the empty default, which Integer.parseInt rejects with NumberFormatException.
     */
    public int setPreferenceSettingValue(SharedPreferences sharedPreferences, String key) {
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        int get_val = -1;

        // These three keys hold booleans in the default file, so they are read with getBoolean
        // rather than as strings.
        if (key.equals(KEY_ETC_BATTERY_INFO_SETTING) || key.equals(KEY_PLAY_BEEP_SOUND) || key.equals(KEY_CONNECT_ALERT)) {
            Boolean ret_onoff = sharedPreferences.getBoolean(key, false);
            if(ret_onoff.equals(true)) {
                get_val = 1;
            }
            else {
                get_val = 0;
            }
        }
        else if (key.equals(KEY_LANG)) {
            String get_str = sharedPreferences.getString(key, "system");
            editor.putString(key, get_str);
            editor.apply();
            return -1;
        }
        else {
            String get_str = sharedPreferences.getString(key, "");
            if(get_str != null) {
                get_val = Integer.parseInt(get_str);
            }
        }
        editor.putInt(key, get_val);
        editor.apply();
        return get_val;
    }

    /**
     * Scans at most 200 running services, logging each class name, and returns true as soon as one
     * matches the audio service's class name.
     */
    public boolean getServiceRunning(){
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(200)){
            Log.e(XIAO_TAG, "Runing info = " + service.service.getClassName());

            if(service.service.getClassName().equals("com.belretia.android.belretia.XIAOAudioService")){
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment fills the activity's content area with the preference screens whose changes
        // the listener below observes.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingPreferenceFragment()).commit();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Runs first so that get_val holds the int form of the new value, which the cases
                // below pass to XIAODeviceInfo.
                int get_val = setPreferenceSettingValue(sharedPreferences, key);
                final XIAODeviceInfo xiao_info = XIAODeviceInfo.get_xiao_info();
                getServiceRunning();


                switch(key) {
                    case KEY_MEDIA_SINGLE_TAB:
                        xiao_info.set_single_tab_event(get_val);
                        break;
                    // Double-tap and quad-tap values are applied to the left and right sides
                    // alike; single tap has one setter.
                    case KEY_MEDIA_DOUBLE_TAB:
                        xiao_info.set_left_double_tab_event(get_val);
                        xiao_info.set_right_double_tab_event(get_val);
                        break;
                    case KEY_MEDIA_QUAD_TAB:
                        xiao_info.set_left_quad_tab_event(get_val);
                        xiao_info.set_right_quad_tab_event(get_val);

                        int c_model_num = XIAODeviceInfo.get_xiao_info().get_model();

                        // Only the second and later quad changes in a process show a toast, and
                        // only for model 1 or 2; other models get none.
                        if(SettingActivity.is_quad_touch_start){
                            if(c_model_num == 1) {
                                String get_msg = getString(R.string.key_airdot_two_touch_warning_toast);
                                Toast.makeText(getApplicationContext(), get_msg, Toast.LENGTH_LONG).show();
                            }
                            else if(c_model_num == 2) {
                                String get_msg = getString(R.string.left_quad_touch_toast);
                                Toast.makeText(getApplicationContext(), get_msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        is_quad_touch_start = true;
                        break;
                    case KEY_ETC_BATTERY_INFO_SETTING:
                        xiao_info.set_battery_info_setting_event(get_val);
                        // The intent names the scanning service class but is delivered through
                        // XIAOScanningIntentService.enqueueWork; FROM_SETTING marks that the
                        // request came from this screen.
                        Intent battery_info_intent = new Intent(getApplicationContext(), XIAOScanningService.class);
                        battery_info_intent.putExtra(XIAOScanningService.FROM_INTENT_PARCEL, XIAOScanningService.FROM_SETTING);
                        // SETTING_WHAT tells the two battery keys apart: SETTING_NOTI here,
                        // SETTING_PERIOD for the update setting.
                        battery_info_intent.putExtra(XIAOScanningService.SETTING_WHAT, XIAOScanningService.SETTING_NOTI);
                        XIAOScanningIntentService.enqueueWork(getApplicationContext(), battery_info_intent);
                        break;
                    case KEY_ETC_BATTERY_UPDATE_SETTING:
                        xiao_info.set_battery_update_setting_event(get_val);
                        Intent battery_update_intent = new Intent(getApplicationContext(), XIAOScanningService.class);
                        battery_update_intent.putExtra(XIAOScanningService.FROM_INTENT_PARCEL, XIAOScanningService.FROM_SETTING);
                        battery_update_intent.putExtra(XIAOScanningService.SETTING_WHAT, XIAOScanningService.SETTING_PERIOD);
                        XIAOScanningIntentService.enqueueWork(getApplicationContext(), battery_update_intent);
                        break;
                    case KEY_ETC_THEME_SETTING:
                        int pre_theme_val = xiao_info.get_theme_setting_event();

                        // A previous theme value of -1 means none was set yet, so the value is
                        // only recorded; any later change restarts the app so the new theme takes
                        // effect.
                        if(pre_theme_val == -1) {
                            xiao_info.set_theme_setting_event(get_val);
                            break;
                        }

                        xiao_info.set_theme_setting_event(get_val);
                        final Intent get_intent = new Intent(getApplicationContext(), MainActivity.class);
                        // NEW_TASK with CLEAR_TASK discards the current back stack, so
                        // MainActivity starts as the only activity in the task and this one is
                        // finished.
                        get_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(get_intent);
                        finish();

                        break;
                    case KEY_LANG:
                        String lang_get = sharedPreferences.getString(KEY_LANG, "system");
                        Locale loc_change;
                        String lang_now = XIAODeviceInfo.get_xiao_info().get_language_setting();
                        // A stored language of "none" marks the first change, which is only
                        // recorded, with no locale update or restart.
                        if(lang_now.equals("none")) {
                            //처음 한번만 실행됨
                            xiao_info.set_language_setting(lang_get);
                            Log.e(XIAO_TAG, "lang 최초 한번 루틴");
                            break;
                        }
                        Log.e(XIAO_TAG, "lang is changed:" + lang_get);
                        xiao_info.set_language_setting(lang_get);

                        // "system" maps to the device's primary locale (the first entry of the
                        // locale list on API 24+, the single locale field before that); any other
                        // value is used as a language code.
                        if(!lang_get.equals("system")) {
                            loc_change = new Locale(lang_get);
                        }
                        else {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                loc_change = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
                            }
                            else {
                                loc_change = getApplicationContext().getResources().getConfiguration().locale;
                            }
                        }

                        Resources resources = getResources();
                        DisplayMetrics dm = resources.getDisplayMetrics();
                        Configuration conf = resources.getConfiguration();
                        // Updating the resources' configuration changes which strings resolve from
                        // now on, and the restart that follows rebuilds the screens in the new
                        // locale.
                        conf.locale = loc_change;
                        resources.updateConfiguration(conf, dm);
                        final Intent intent_lang = new Intent(getApplicationContext(), MainActivity.class);
                        intent_lang.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent_lang);
                        finish();
                        break;
                    case KEY_PLAY_BEEP_SOUND:
                        xiao_info.set_play_beep(get_val);
                        break;
                    case KEY_CONNECT_ALERT:
                        xiao_info.set_alert_connect(get_val);
                        break;
                    default:
                        Log.e(XIAO_TAG, "other key : " + key);
                        break;
                }


                // Logs all five tap values after every change, whichever key changed.
                Log.e(XIAO_TAG, "[Setting] single : " + XIAODeviceInfo.get_xiao_info().get_single_tab_event() +
                        ", ldouble : " + XIAODeviceInfo.get_xiao_info().get_left_double_tab_event() +
                        ", rdouble : " + XIAODeviceInfo.get_xiao_info().get_right_double_tab_event() +
                        ", lquad  : " + XIAODeviceInfo.get_xiao_info().get_left_quad_tab_event() +
                        ", rquad : " + XIAODeviceInfo.get_xiao_info().get_right_quad_tab_event());
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the listener stops firing once the activity
        // is gone.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}

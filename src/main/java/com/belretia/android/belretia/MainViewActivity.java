package com.belretia.android.belretia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Main screen once a model is chosen: the model, its battery level with the playable and charging
 * times, and the way to the settings, get pro, the app version, the time tooltip and change model.
 */
public class MainViewActivity extends AppCompatActivity {
    private final static String XIAO_TAG = "MainViewActivity";
    // The earbuds' figures: a full charge plays 4 hours, a charge from empty takes 1.5 hours.
    private final static int FULL_PLAY_MINUTES = 240;
    private final static int FULL_CHARGE_MINUTES = 90;
    private final static int[] BATTERY_IMAGES = {
            R.drawable.bat_10_text, R.drawable.bat_20_text, R.drawable.bat_30_text,
            R.drawable.bat_40_text, R.drawable.bat_50_text, R.drawable.bat_60_text,
            R.drawable.bat_70_text, R.drawable.bat_80_text, R.drawable.bat_90_text,
            R.drawable.bat_100_text};

    public static Activity activity;
    public static Activity mainViewActivity;

    private ImageView model_image, battery_image;
    private TextView model_name, disconnected_text, playable_text, charging_text;

    /**
     * Loads the saved settings of "pref" into XIAODeviceInfo. A missing tap, beep or battery
     * notification key gives the default that the settings screens show, so that a new user's taps and
     * notification work before the settings are first opened. Any other missing key gives
     * XIAODeviceInfo's "not set" value: SettingActivity takes the first write of the theme and the
     * language, the one setDefaultValues makes, as a record only.
     */
    static void set_preference(SharedPreferences pref) {
        XIAODeviceInfo info = XIAODeviceInfo.get_xiao_info();
        info.set_model(pref.getInt("xiao", -1));
        info.set_single_tab_event(pref.getInt(SettingActivity.KEY_MEDIA_SINGLE_TAB, 0));
        info.set_left_double_tab_event(pref.getInt(SettingActivity.KEY_MEDIA_DOUBLE_TAB, 0));
        info.set_right_double_tab_event(pref.getInt(SettingActivity.KEY_MEDIA_DOUBLE_TAB, 0));
        info.set_left_quad_tab_event(pref.getInt(SettingActivity.KEY_MEDIA_QUAD_TAB, 1));
        info.set_right_quad_tab_event(pref.getInt(SettingActivity.KEY_MEDIA_QUAD_TAB, 1));
        info.set_battery_info_setting_event(pref.getInt(SettingActivity.KEY_ETC_BATTERY_INFO_SETTING, 1));
        info.set_battery_update_setting_event(pref.getInt(SettingActivity.KEY_ETC_BATTERY_UPDATE_SETTING, -1));
        info.set_theme_setting_event(pref.getInt(SettingActivity.KEY_ETC_THEME_SETTING, -1));
        info.set_language_setting(pref.getString(SettingActivity.KEY_LANG, "none"));
        info.set_play_beep(pref.getInt(SettingActivity.KEY_PLAY_BEEP_SOUND, 1));
        info.set_alert_connect(pref.getInt(SettingActivity.KEY_CONNECT_ALERT, -1));
        info.set_pro_version(pref.getInt(SettingActivity.KEY_PRO_VERSION, 0));
        info.set_alert_sound(CustomDialogSelectAlertSound.get_sound_res_id(
                pref.getInt(CustomDialogSelectAlertSound.KEY_SELECT_ALERT_SOUND, 0)));
    }

    /**
     * Playing time left at the given level in percent, e.g. 80 gives "3" + hour + " 12" + min.
     */
    static String get_playable_time(int battery_level, String hour, String min) {
        return get_time_string(battery_level * FULL_PLAY_MINUTES / 100, hour, min);
    }

    /**
     * Time to a full charge from the given level in percent, e.g. 80 gives "0" + hour + " 18" + min.
     */
    static String get_charging_time(int battery_level, String hour, String min) {
        return get_time_string((100 - battery_level) * FULL_CHARGE_MINUTES / 100, hour, min);
    }

    private static String get_time_string(int minutes, String hour, String min) {
        return (minutes / 60) + hour + " " + (minutes % 60) + min;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_view);
        activity = this;
        mainViewActivity = this;

        set_preference(getSharedPreferences("pref", MODE_PRIVATE));

        model_image = findViewById(R.id.main_view_model_image);
        model_name = findViewById(R.id.main_view_model_name);
        battery_image = findViewById(R.id.main_view_battery);
        disconnected_text = findViewById(R.id.main_view_disconnected);
        playable_text = findViewById(R.id.main_view_playable_time);
        charging_text = findViewById(R.id.main_view_charging_time);

        show_model();
        show_battery();

        findViewById(R.id.main_view_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainViewActivity.this, SettingActivity.class));
            }
        });
        findViewById(R.id.main_view_get_pro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainViewActivity.this, GetProActivity.class));
            }
        });
        findViewById(R.id.main_view_app_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CustomDialog(MainViewActivity.this).show();
            }
        });
        findViewById(R.id.main_view_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TooltipPopupView tooltip = new TooltipPopupView(MainViewActivity.this, view);
                tooltip.setTooltipText(getString(R.string.main_view_time_tooltip));
                tooltip.setTextLines(2);
                tooltip.makeTooltip();
                tooltip.show();
            }
        });
        findViewById(R.id.main_view_change_model).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity finishes this screen through activity and stays on the cover flow,
                // because "xiao" is gone.
                getSharedPreferences("pref", MODE_PRIVATE).edit().remove("xiao").apply();
                startActivity(new Intent(MainViewActivity.this, MainActivity.class));
            }
        });

        // The scanning service answers FROM_MAINVIEW with code 1 once it has read the level.
        Intent scanning_intent = new Intent(getApplicationContext(), XIAOScanningService.class);
        scanning_intent.putExtra(XIAOScanningService.FROM_INTENT_PARCEL, XIAOScanningService.FROM_MAINVIEW);
        scanning_intent.putExtra(XIAOScanningService.MAINVIEW_HANDLER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.i(XIAO_TAG, "battery level answered:" + resultCode);
                if (resultCode == 1) {
                    show_battery();
                }
            }
        });
        XIAOScanningIntentService.enqueueWork(getApplicationContext(), scanning_intent);
    }

    private void show_model() {
        switch (XIAODeviceInfo.get_xiao_info().get_model()) {
            case 1:
                model_image.setImageResource(R.drawable.airdot);
                model_name.setText(R.string.global_model_airdot);
                break;
            case 2:
                model_image.setImageResource(R.drawable.dot_pro01_black);
                model_name.setText(R.string.global_model_airdot_pro);
                break;
            case 3:
                model_image.setImageResource(R.drawable.lye);
                model_name.setText(R.string.global_model_youth_edition);
                break;
            case 4:
                model_image.setImageResource(R.drawable.dot_pro01_black);
                model_name.setText(R.string.global_model_airdot_pro2);
                break;
            default:
                model_name.setText(R.string.global_model_none);
                break;
        }
    }

    /**
     * A level of -1 is unknown: the disconnected text shows instead of the image and the times.
     */
    private void show_battery() {
        int level = XIAODeviceInfo.get_xiao_info().get_battery_level();
        if (level < 0) {
            battery_image.setVisibility(View.GONE);
            disconnected_text.setVisibility(View.VISIBLE);
            playable_text.setText("");
            charging_text.setText("");
            return;
        }
        battery_image.setImageResource(BATTERY_IMAGES[Math.min(9, Math.max(0, level / 10 - 1))]);
        battery_image.setVisibility(View.VISIBLE);
        disconnected_text.setVisibility(View.GONE);
        String hour = getString(R.string.hour), min = getString(R.string.min);
        playable_text.setText(getString(R.string.notification_context_calltime) + get_playable_time(level, hour, min));
        charging_text.setText(getString(R.string.notification_context_fullcharging) + get_charging_time(level, hour, min));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activity == this) {
            activity = null;
        }
        if (mainViewActivity == this) {
            mainViewActivity = null;
        }
    }
}

/*
 * Holds, in one process-wide instance, the settings and live state of the connected earbuds: model
 * number, tap actions per side, theme, language, battery options, alert sound, pro flag, battery
 * level and the connected device. The broadcast receiver writes the device and battery level.
 * XIAOWindowManager reads the model, theme, pro flag and battery level to build its overlay.
 * check_xiao_audio_valid reports whether the current model has any tap action set. Most fields
 * start at -1 for unset, and the receiver treats model -1 as "preferences not yet loaded". None of
 * the fields is synchronized.
 */
package com.belretia.android.belretia;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

public class XIAODeviceInfo implements audio_action{
    private final static String XIAO_TAG = "dotdroid";

    /**
     * -1 means no known level, both initially and after an ACL disconnect. XIAOWindowManager draws
     * an image only for exact multiples of 10 from 10 to 100.
     */
    private int battery_level = -1;
    private int model_num = -1;
    private int single_tab_event = -1;

    private int left_double_tab_event = -1;
    private int left_quad_tab_event = -1;
    private int right_double_tab_event = -1;
    private int right_quad_tab_event = -1;
    /**
     * Unlike the -1 fields, play_beep and pro_version start at Java's default of 0.
     */
    private int play_beep;

    private String language_setting = "none";
    private int theme_setting_event = -1;
    private int battery_update_setting_event = -1;
    private int battery_info_setting_event = -1;

    /**
     * XIAOWindowManager treats 0 as the free version, which gets a taller overlay and a loaded ad.
     */
    private int pro_version;

    /**
     * Holds a raw resource id and defaults to the bundled beep sound.
     */
    private int alert_sound = R.raw.beep;
    private int alert_connect = -1;

    private BluetoothDevice connectedDevice;
    /**
     * Created eagerly when the class loads. volatile only makes this reference visible across
     * threads; it does not order writes to the instance's fields.
     */
    private static volatile XIAODeviceInfo xiao_info = new XIAODeviceInfo();

    private Handler timer_handler;

    public static XIAOWindowManager windowManager = null;

    public static  XIAODeviceInfo get_xiao_info() {
        return xiao_info;
    }

    /**
     * Being private, the constructor leaves get_xiao_info() as the only way to obtain the
     * instance.
     */
    private XIAODeviceInfo() {

    }

    public void set_left_double_tab_event(int event){
        this.left_double_tab_event = event;
    }

    public void set_left_quad_tab_event(int event){
        this.left_quad_tab_event = event;
    }

    public void set_right_double_tab_event(int event){
        this.right_double_tab_event = event;
    }

    public void set_right_quad_tab_event(int event){
        this.right_quad_tab_event = event;
    }

    public void set_single_tab_event(int event){
        this.single_tab_event = event;
    }

    public void set_model(int model){
         this.model_num = model;
    }

    public void set_timer_handler(Handler handler)
    {
        this.timer_handler = handler;
    }

    public void set_language_setting(String language) {this.language_setting = language;}

    public void set_theme_setting_event(int int_val_from_theme_setting) {this.theme_setting_event = int_val_from_theme_setting; }

    public void set_battery_update_setting_event(int int_val_from_battery_update){ this.battery_update_setting_event = int_val_from_battery_update;}

    public void set_battery_info_setting_event(int int_val_from_battery_info){ this.battery_info_setting_event = int_val_from_battery_info;}

    public void set_pro_version(int pro_version) {this.pro_version = pro_version;}

    public void set_alert_sound(int int_res_sound) {this.alert_sound = int_res_sound;}

    public void set_alert_connect(int int_val_from_alert_connect) {this.alert_connect = int_val_from_alert_connect;}

    public void set_battery_level(int battery) {this.battery_level = battery;}

    public void set_connected_device(BluetoothDevice device) {this.connectedDevice = device;}

    public int get_left_double_tab_event(){
        return  this.left_double_tab_event;
    }

    public int get_left_quad_tab_event(){
        return  this.left_quad_tab_event;
    }

    public int get_right_double_tab_event(){
        return  this.right_double_tab_event;
    }

    public int get_right_quad_tab_event(){
        return  this.right_quad_tab_event;
    }

    public int get_single_tab_event(){
        return  this.single_tab_event;
    }

    public int get_model(){
        return model_num;
    }

    public Handler get_timer_handler() { return timer_handler; }

    public String get_language_setting() {return language_setting;}

    public int get_theme_setting_event() {return theme_setting_event;}

    public int get_battery_update_setting_event() {return battery_update_setting_event;}

    public int get_battery_info_setting_event() {return battery_info_setting_event;}

    public int get_pro_version() {return pro_version;}

    public int get_alert_sound() {return alert_sound;}

    public int get_alert_connect() {return alert_connect;}

    public int get_battery_level() {return battery_level;}

    public BluetoothDevice get_connected_device() {return connectedDevice;}

    /**
     * Maps models 1 to 4 to fixed identifiers; any other value, including the unset -1, gives
     * "NOT_CONFIGURES". XIAOWindowManager keeps its own localized mapping for the same numbers.
     */
    public String get_model_name() {
        switch (model_num) {
            case 1:
                return "AIRDOT";
            case 2:
                return "AIRDOT_PRO";
            case 3:
                return "LYE";
            case 4:
                return "AIRDOTS_PRO2";
            default:
                return "NOT_CONFIGURES";
        }
    }

    /**
     * Logs the model as its number, not its name.
     */
    public void printlog() {
        Log.e(XIAO_TAG,
                "----device info----\n"
                        + "model_name:" + this.model_num + "\n"
                        + "single_tab=" + this.single_tab_event + "\n"
                        + "l_double=" +this.left_double_tab_event + "\n"
                        + "r_double=" +  this.right_double_tab_event + "\n"
                        + "l_quad=" + this.left_quad_tab_event + "\n"
                        + "r_quad=" + this.right_quad_tab_event + "\n"
                        + "batt_update_time=" + this.battery_update_setting_event + "\n"
                        + "batt_info_setting=" + this.battery_info_setting_event + "\n"
                        + "play_beep=" + this.play_beep + "\n"
                        + "lang=" + this.language_setting);
    }

    public int get_play_beep() {return  play_beep;}

    public void set_play_beep(int play_beep) {this.play_beep = play_beep;}

    @Override
    public int check_xiao_audio_valid() {
        // Returns 1 if the current model has at least one nonzero tap action and 0 otherwise.
        // Models 1, 2 and 4 check the double and quad taps on both sides, while model 3 checks
        // only the single tap. Unset or unknown models return 0. The initial -1 counts as nonzero,
        // so a fresh instance set to model 1 already returns 1, whereas model 3 with
        // single_tab_event 0 returns 0 even when every double tap is set.
        int ret;

        switch(model_num) {
            case 1:
            case 2:
            case 4:
                if (right_double_tab_event != 0 || right_quad_tab_event != 0
                        || left_double_tab_event != 0 || left_quad_tab_event != 0)
                    ret = 1;
                else
                    ret = 0;
                break;

            case 3:
                if (single_tab_event != 0)
                    ret = 1;
                else
                    ret = 0;
                break;

            default:
                ret = 0;
                break;
        }

        return ret;
    }
}

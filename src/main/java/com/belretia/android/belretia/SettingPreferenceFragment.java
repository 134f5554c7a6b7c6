/*
 * Builds the settings screen from a model-specific XML, chosen by the model number stored under
 * "xiao", followed by the common settings. After loading, it fills the summaries of the
 * alert-sound and language entries from stored values and string arrays. It also enables the
 * connect-alert switch when the pro version is nonzero.
 */
package com.belretia.android.belretia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

public class SettingPreferenceFragment extends PreferenceFragment {
    int ret_val = 0;
    Context context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Preference clickPrefs, soundPrefs, langPrefs, connectPrefs;

    /**
     * Needs context set first, which onCreate does before calling this; with nothing stored, it
     * falls back to model 2.
     */
    public int getPreference() {
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        ret_val = pref.getInt("xiao", 2);
        return ret_val;
    }
    /**
     * Writes under "setting_go_to_model", a key separate from the "xiao" model number that
     * getPreference reads.
     */
    public void setPreference(int val) {
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putInt("setting_go_to_model", val);
        editor.apply();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getActivity();

        int remember_setting = getPreference();


        // Models 1 to 4 each load their own screen and seed its defaults; false means defaults are
        // written only the first time, never over values already set. Any other number loads only
        // the common screen.
        if(remember_setting == 1) {
            addPreferencesFromResource(R.xml.layout_airdot_setting);
            PreferenceManager.setDefaultValues(context, R.xml.layout_airdot_setting, false);
        } else if(remember_setting == 2) {
            addPreferencesFromResource(R.xml.layout_airdot_pro_setting);
            PreferenceManager.setDefaultValues(context, R.xml.layout_airdot_pro_setting, false);
        }
        else if(remember_setting == 3) {
            addPreferencesFromResource(R.xml.layout_lye_setting);
            PreferenceManager.setDefaultValues(context, R.xml.layout_lye_setting, false);
        }
        else if(remember_setting == 4) {
            addPreferencesFromResource(R.xml.layout_airdot_pro2_setting);
            PreferenceManager.setDefaultValues(context, R.xml.layout_airdot_pro2_setting, false);
        }

        addPreferencesFromResource(R.xml.layout_other_setting);

        soundPrefs = findPreference("alert_sound_select");
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The stored index picks the summary from touch_alert_sound, so it must stay within that
        // array's bounds; 0 is used when nothing is stored.
        int get_val = pref.getInt("key_select_alert_sound", 0);
        String touch_alert_sound[] = context.getResources().getStringArray(R.array.touch_alert_sound);
        soundPrefs.setSummary(touch_alert_sound[get_val]);

        soundPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CustomDialogSelectAlertSound custom_dialog = new CustomDialogSelectAlertSound(context, soundPrefs);
                custom_dialog.show();

                return true;
            }
        });

        langPrefs = findPreference("key_lang_setting");
        String get_lang = XIAODeviceInfo.get_xiao_info().get_language_setting();
        String langArr[] = context.getResources().getStringArray(R.array.supported_lang);
        String langValueArr[] = context.getResources().getStringArray(R.array.supported_lang_value);

        int val_pos;
        // Searches the value array for the stored language. If there is no match, val_pos ends
        // equal to the array length and the summary falls back to the first label; for example, a
        // stored "none" not present in the array shows langArr[0].
        for(val_pos=0 ; val_pos< langValueArr.length; val_pos++) {
            if(langValueArr[val_pos].equals(get_lang)) {
                break;
            }
        }
        if(val_pos >= langValueArr.length) {
            langPrefs.setSummary(langArr[0]);
        }
        else {
            langPrefs.setSummary(langArr[val_pos]);
        }

        int pro_version = XIAODeviceInfo.get_xiao_info().get_pro_version();
        // Only a nonzero pro version enables the connect-alert switch; the null check covers
        // screens that do not include it.
        if(pro_version != 0) {
            connectPrefs = findPreference("alert_connect_enable");
            if(connectPrefs != null) {
                connectPrefs.setEnabled(true);
            }
        }
    }
}

/*
 * A dialog for choosing the touch alert sound from a single-choice list of names read from a
 * string array. Tapping a row previews the sound and records it as the pending choice. OK saves
 * the row index in the "pref" preferences, hands the matching raw resource to XIAODeviceInfo and
 * shows the name as the summary of the owning Preference. Cancel writes nothing. get_sound_res_id
 * is the shared map from list index to sound resource.
 */
package com.belretia.android.belretia;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CustomDialogSelectAlertSound extends Dialog implements View.OnClickListener{

    private static final String TAG = "QCYSELECTSOUND";
    /**
     * The saved value is the list index, not a resource id, so the order of the sound array and of
     * get_sound_res_id must stay the same.
     */
    public static final String KEY_SELECT_ALERT_SOUND = "key_select_alert_sound";

    TextView txtview_ok;
    TextView txtview_cancel;
    ListView sound_list;
    String selected_sound = "Beep";
    /**
     * onCreate sets these to the saved sound, and a tapped row changes them. OK saves them.
     */
    int    selected_item = 1;
    Context context;
    Preference parent_pref;

    /**
     * parent_pref is the settings entry whose summary shows the sound name after OK.
     */
    public CustomDialogSelectAlertSound(Context context, Preference parent_pref) {
        super(context);
        this.context = context;
        this.parent_pref = parent_pref;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_select_alert_sound);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point dispSize = new Point();
        display.getSize(dispSize);

        Window window = getWindow();
        Log.d(TAG,String.format("width:%d, height:%d", dispSize.x, dispSize.y));
        // The dialog takes 80% of the screen width and 70% of its height, for example 864 by 1344
        // pixels on a 1080 by 1920 screen.
        window.setLayout((int)(dispSize.x * 0.8F), (int)(dispSize.y * 0.7F));

        txtview_cancel = findViewById(R.id.dialog_sound_cancel);
        txtview_cancel.setOnClickListener(this);

        txtview_ok = findViewById(R.id.dialog_sound_ok);
        txtview_ok.setOnClickListener(this);

        sound_list = findViewById(R.id.dialog_sound_list);
        // Row i of this array is the sound that get_sound_res_id(i) returns, for both preview and
        // saving.
        String[] sounds = context.getResources().getStringArray(R.array.touch_alert_sound);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, sounds);

        sound_list.setAdapter(adapter);
        sound_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        sound_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selected_item = i;
                selected_sound = (String) adapterView.getItemAtPosition(selected_item);
                Log.d(TAG,"seletected item:" + selected_item);
                // preview the chosen sound
                MediaPlayer mp = MediaPlayer.create(context, get_sound_res_id(i));
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                    }
                });
            }
        });


        SharedPreferences pref = context.getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE);
        // Pre-checks the saved index, or 0 when nothing is stored, and makes it the selection that
        // OK saves until a row is tapped.
        selected_item = pref.getInt(KEY_SELECT_ALERT_SOUND, 0);
        // The saved index must be a valid position in the sounds array, since it is used directly
        // as an array index.
        selected_sound = sounds[selected_item];
        sound_list.setItemChecked(selected_item,true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_sound_cancel:
                Log.d(TAG, "cancel was clicked");
                cancel();
                break;
            // Saves the pending index, applies its resource to the device info, updates the
            // summary shown in the owning settings entry, then closes.
            case R.id.dialog_sound_ok:
                Log.d(TAG, "ok was clicked");
                SharedPreferences pref_set = context.getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE);
                SharedPreferences.Editor editor_set = pref_set.edit();
                editor_set.putInt(KEY_SELECT_ALERT_SOUND,selected_item);
                editor_set.apply();
                XIAODeviceInfo.get_xiao_info().set_alert_sound(get_sound_res_id(selected_item));
                parent_pref.setSummary(selected_sound);
                cancel();
                break;
            default:
                Log.d(TAG, "id:" + view.getId());
                break;
        }
    }

    /**
     * Maps list indices 0 to 8 to raw sound resources, for example 3 to plucky_cut_up; any other
     * index falls back to beep.
     */
    public static int get_sound_res_id(int selected_idx) {
        int sound_res_id = R.raw.beep;

        if (selected_idx == 0) {
            // beep
            sound_res_id = R.raw.beep;
        } else if (selected_idx == 1) {
            sound_res_id = R.raw.arpeggio_cut_up;
        } else if (selected_idx == 2) {
            sound_res_id = R.raw.job_done_up;
        } else if (selected_idx == 3) {
            sound_res_id = R.raw.plucky_cut_up;
        } else if (selected_idx == 4) {
            sound_res_id = R.raw.slow_spring_board_cut_up;
        } else if (selected_idx == 5) {
            sound_res_id = R.raw.unconvinced_cut_up;
        } else if (selected_idx == 6) {
            sound_res_id = R.raw.come_on_cut_up;
        } else if (selected_idx == 7) {
            sound_res_id = R.raw.finger_snap_up;
        } else if (selected_idx == 8) {
            sound_res_id = R.raw.dog_bark_up;
        }

        return sound_res_id;
    }
}

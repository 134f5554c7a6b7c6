/*
 * Supplies a fixed set of four earphone-model cards to a list-style view, each with an image and a
 * localized name. Tapping a card writes a model number under "xiao" and resets
 * "setting_go_to_model" in the private "pref" preferences. It then starts MainViewActivity in a
 * fresh task. Views are recycled through a tagged ViewHolder, so getView rebinds image, text and
 * click listener on every call.
 */
package com.belretia.android.belretia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CoverFlowAdapter extends BaseAdapter {

    private static final String XIAO_TAG = "CoverFlowAdapter";

    private AppCompatActivity activity;
    private ArrayList<String> data;
    /**
     * Fixed item count: getCount returns it, and positions 0 to 3 are the only ones with their own
     * image, name, label and stored number.
     */
    private int model_num = 4;


    public CoverFlowAdapter(AppCompatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return model_num;
    }

    /**
     * Positions 1 and 2 show the same drawable and differ only in their name and label; any other
     * position returns the plain value 1 rather than a drawable constant.
     */
    private int getImageResource(int position) {

        int result;
        Log.e(XIAO_TAG, "position = " + position);

        switch (position) {
            case 0:
                result = R.drawable.airdot;
                break;
            case 1:
                result = R.drawable.dot_pro01_black;
                break;
            case 2:
                result = R.drawable.dot_pro01_black;
                break;
            case 3:
                result = R.drawable.lye;
                break;
            default:
                result = 1;
                break;
        }
        return result;
    }

    /**
     * Names come from string resources, so they follow the device locale, unlike the fixed English
     * labels returned by getItem.
     */
    private String getName(int position) {
        String result;

        switch (position){
            case 0:
                result = activity.getString(R.string.global_model_airdot);
                break;
            case 1:
                result = activity.getString(R.string.global_model_airdot_pro);
                break;
            case 2:
                result = activity.getString(R.string.global_model_airdot_pro2);
                break;
            case 3:
                result = activity.getString(R.string.global_model_youth_edition);
                break;
            default:
                result = activity.getString(R.string.global_model_none);
                break;
        }
        return result;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View v = convertView;

        // A null convertView means no view is being recycled, so one is inflated and its holder
        // stored as the tag; a recycled view reuses its tag, and both paths rebind all fields
        // below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_flow_view, null, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.qcyImage.setImageResource(getImageResource(position));
        holder.qcyName.setText(getName(position));
        // The listener is replaced on every bind so a recycled view reports its current position
        // and not the one it had before.
        v.setOnClickListener(onClickListener(position));

        Log.e(XIAO_TAG, "getView position:" + position);

        return v;
    }

    /**
     * Each helper opens its own editor on the "pref" file and applies it on its own, so call order
     * decides the final value of a key.
     */
    void InitPreferenceValue(){
        SharedPreferences pref_init = activity.getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor_init = pref_init.edit();
        editor_init.remove("xiao");
        editor_init.apply();
    }

    void SetModelNumValue(int v){
        SharedPreferences pref_set = activity.getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor_set = pref_set.edit();
        editor_set.putInt("xiao", v);
        editor_set.apply();
    }

    void SetSettingModelValue(int setting_v){
        SharedPreferences pref_set = activity.getSharedPreferences("pref", AppCompatActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor_set = pref_set.edit();
        editor_set.putInt("setting_go_to_model", setting_v);
        editor_set.apply();
    }


    private View.OnClickListener onClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e(XIAO_TAG, "Clicked:" + position);

                // The key is removed before the put below, so after the click only the newly
                // chosen number is stored.
                InitPreferenceValue();

                // Card positions do not map one-to-one to stored numbers: 0 stores 1, 1 stores 2,
                // 2 stores 4, 3 stores 3, and anything else stores 2.
                switch (position) {
                    case 0:
                        SetModelNumValue(1);
                        break;
                    case 1:
                        SetModelNumValue(2);
                        break;
                    case 2:
                        SetModelNumValue(4);
                        break;
                    case 3:
                        SetModelNumValue(3);
                        break;
                    default:
                        SetModelNumValue(2);
                        break;
                }

                Intent intent = new Intent(activity, MainViewActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the existing task's activities, so
                // MainViewActivity becomes the root of a new task and back does not return to this
                // list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Written before startActivity so the reset value is already in the preferences
                // when MainViewActivity starts.
                SetSettingModelValue(0);

                activity.startActivity(intent);

            }
        };
    }

    /**
     * Fixed English labels indexed like the cards; positions outside 0 to 3 get a placeholder
     * label.
     */
    @Override
    public String getItem(int position) {
        switch (position) {
            case 0:
                return "AIRDOTS";
            case 1:
                return "AIRDOTS PRO";
            case 2:
                return "AIRDOTS PRO2";
            case 3:
                return "LYE";
            default:
                return "NOT_CONFIGURES";
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    private static class ViewHolder {

        private ImageView qcyImage;
        private TextView qcyName;

        public ViewHolder(View v) {
            qcyImage = v.findViewById(R.id.image);
            qcyName = v.findViewById(R.id.name);
        }
    }
}

/*
 * Builds and shows a floating overlay with the connected earbuds' model name, an animated image
 * and the battery level, all read from the XIAODeviceInfo singleton. The context constructor
 * inflates the layout and fills it in makeWindowManager. show() then adds the view to the window
 * manager and finishes the main activity if it is still open. A touch on the overlay, or
 * QCYWindowManagerFree, destroys the ad, detaches the view and drops the window manager, so a
 * later show() adds nothing. The no-argument constructor leaves every field null.
 */
package com.belretia.android.belretia;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class XIAOWindowManager {
    private Context mContext;

    private final static String XIAO_TAG = "XIAOWindowManager";

    WindowManager wm = null;
    View mView = null;
    AdView  mAdView = null;
    WindowManager.LayoutParams params = null;
    AnimationDrawable drawable = null;

    ImageView iv;
    ImageView img_battery;
    TextView txt_device;
    TextView txt_discon_stat;

    public XIAOWindowManager() {

    }

    public XIAOWindowManager(Context context) {
        mContext = context;
        makeWindowManager();
    }

    /**
     * Runs the same teardown as the touch listener but keeps iv. A second call is harmless because
     * wm is already null by then.
     */
    public void QCYWindowManagerFree() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }

        if (wm != null) {
            // removeView throws for a view that is not attached, so attachment is checked first.
            if (mView != null && mView.isAttachedToWindow()) {
                Log.e(XIAO_TAG, "Touch");
                drawable = null;
                iv.setImageDrawable(null);
                iv.setBackground(null);
                wm.removeView(mView);
                mView = null;
            }

            wm = null;
        }

        System.gc();

    }

    /**
     * Returns false, so the touch is not consumed. Afterwards iv is null; a later
     * QCYWindowManagerFree skips the iv calls because wm is null too.
     */
    View.OnTouchListener mView_touch_listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (mAdView != null) {
                mAdView.destroy();
                mAdView = null;
            }

            if (wm != null) {
                if (mView != null && mView.isAttachedToWindow()) {
                    Log.e(XIAO_TAG, "Touch");

                    drawable = null;
                    iv.setImageDrawable(null);
                    iv.setBackground(null);
                    iv = null;
                    wm.removeView(mView);
                    mView = null;
                }

                wm = null;
            }

            System.gc();
            return false;
        }
    };

    private void makeWindowManager() {
        XIAODeviceInfo qcy_info = XIAODeviceInfo.get_xiao_info();
        int LayoutType;
        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            LayoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            LayoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        params = new WindowManager.LayoutParams(
                LayoutType,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);


        // The free version (pro_version 0), which also loads an ad, is 300dp tall; the pro version
        // is 260dp tall, and both are 340dp wide. applyDimension converts dp to pixels, so 300dp
        // at density 2.0 becomes 600px.
        if (qcy_info.get_pro_version() == 0) {
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, mContext.getResources().getDisplayMetrics());
        } else {
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, mContext.getResources().getDisplayMetrics());
        }

        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 340, mContext.getResources().getDisplayMetrics());
        params.gravity = Gravity.CENTER;
        params.windowAnimations = android.R.style.Animation_Toast;

        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // The view is inflated with no parent because show() attaches it through the window
        // manager instead.
        mView  = inflate.inflate(R.layout.activity_window, null);

        // The ad view is looked up for every version but loaded only for the free version.
        mAdView = mView.findViewById(R.id.adView);
        if (qcy_info.get_pro_version() == 0) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.e(XIAO_TAG, "LOADED");
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e(XIAO_TAG, "Failed = " + i);
                    super.onAdFailedToLoad(i);
                }
            });

        }

        mView.setOnTouchListener(mView_touch_listener);
        iv = mView.findViewById(R.id.qcy_image);
        img_battery = mView.findViewById(R.id.qcy_battery);
        txt_device = mView.findViewById(R.id.qcy_device_name);
        txt_discon_stat = mView.findViewById(R.id.qcy_wm_discon_view);

        // get_anim_res_id returns 0 for an unknown model. setImageResource(0) leaves no drawable,
        // so drawable stays null and the animation is not started.
        iv.setImageResource(get_anim_res_id(qcy_info.get_model()));
        drawable = (AnimationDrawable) iv.getDrawable();

        if (drawable != null) {
            drawable.start();
        } else {
            Log.e(XIAO_TAG, "Animation failed");
        }

        txt_device.setText(get_model_name(qcy_info.get_model()));
        // Returns 0 for any level without an image, which hides the battery icon and shows the
        // disconnected text.
        int img_id =  get_battery_level_id();
        if (img_id == 0) {
            img_battery.setVisibility(View.GONE);
            txt_discon_stat.setVisibility(View.VISIBLE);
        } else
            img_battery.setImageResource(img_id);
    }

    /**
     * Returns localized names for models 1 to 4; every other number, including -1, gets the
     * generic string.
     */
    private String get_model_name(int model_num) {
        Log.i(XIAO_TAG, "get_model_name("+model_num+") in WM");
        switch (model_num) {
            case 1:
                return mContext.getString(R.string.global_model_airdot);

            case 2:
                return mContext.getString(R.string.global_model_airdot_pro);

            case 3:
                return mContext.getString(R.string.global_model_youth_edition);

            case 4:
                return mContext.getString(R.string.global_model_airdot_pro2);

            default:
                return mContext.getString(R.string.global_model_etc);
        }
    }

    /**
     * Picks the white variant when theme is 2. Models 2 and 4 share the same animations, and any
     * other model returns 0.
     */
    private int get_anim_res_id(int model) {
        int theme = XIAODeviceInfo.get_xiao_info().get_theme_setting_event();
        // theme 2 selects the white animations
        switch (model) {
            case 1:
                if (theme == 2)
                    return R.drawable.dot_youth_anim_white;
                else
                    return R.drawable.dot_youth_anim;
            case 2:
                if (theme == 2)
                    return R.drawable.dot_pro_anim_white;
                else
                    return  R.drawable.dot_pro_anim;
            case 3:
                if (theme == 2)
                    return R.drawable.lye_anim_white;
                else
                    return R.drawable.lye_anim;

            case 4:
                if (theme == 2)
                    return R.drawable.dot_pro_anim_white;
                else
                    return R.drawable.dot_pro_anim;
        }

       return 0;
    }

    /**
     * The view is added only while wm, mView and params are all set, which is no longer true after
     * a touch or a teardown. Exceptions, such as a bad window token, are logged rather than
     * thrown.
     */
    public void show() {
        try {
            if (wm != null && mView != null && params != null) {
                wm.addView(mView, params);
            }

            // Finishes MainViewActivity if it exists and is not already finishing, so the overlay
            // is left showing on its own.
            Activity activity = MainViewActivity.mainViewActivity;
            if (activity != null && activity.isFinishing()) {
                Log.e(XIAO_TAG, "FINISHING");
            } else if (activity != null && !activity.isFinishing()) {
                Log.e(XIAO_TAG, "Not Finishing");
                activity.finish();
            }
        } catch(Exception e){
            Log.e(XIAO_TAG, "badtokenexception:"+e.getMessage());
        }
    }

    /**
     * Returns a drawable only for exact multiples of 10 from 10 to 100. Any other value returns 0;
     * for example, 55 gives 0, so the icon is hidden and the disconnected text is shown.
     */
    private int get_battery_level_id() {
        XIAODeviceInfo qcy_info = XIAODeviceInfo.get_xiao_info();
        switch (qcy_info.get_battery_level())
        {
            case 10:
                return R.drawable.bat_10_text;
            case 20:
                return R.drawable.bat_20_text;
            case 30:
                return R.drawable.bat_30_text;
            case 40:
                return R.drawable.bat_40_text;
            case 50:
                return R.drawable.bat_50_text;
            case 60:
                return R.drawable.bat_60_text;
            case 70:
                return R.drawable.bat_70_text;
            case 80:
                return R.drawable.bat_80_text;
            case 90:
                return R.drawable.bat_90_text;
            case 100:
                return R.drawable.bat_100_text;
            case -1:
            case 0:
                Log.e(XIAO_TAG, "Battery level is -1, which is status of DISCONNECTED");
                break;

             default:
                    break;
            }

            return 0;
    }
}

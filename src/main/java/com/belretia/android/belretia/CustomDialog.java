/*
 * Shows a dialog with no title and a transparent window background, using the developer layout.
 * The layout's version text is filled with the app's versionName from the package manager. If that
 * lookup fails the error is logged and the text keeps whatever the layout sets. If getWindow
 * returns null, no layout is set at all.
 */
package com.belretia.android.belretia;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

public class CustomDialog extends Dialog {
    private static final String XIAO_TAG = "CustomDialog";
    Window window;
    TextView textView_app_version;

    public CustomDialog(Context context){
        super(context);

        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window = getWindow();
        if (window != null){
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.activity_developer);

            textView_app_version = findViewById(R.id.view_textview_app_version);

            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                textView_app_version.setText(version);
            }catch (PackageManager.NameNotFoundException e){
                Log.e(XIAO_TAG, "error : " + e);
            }
        }
    }

}

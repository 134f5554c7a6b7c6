/*
 * A dialog with one OK control. It sizes itself to a fixed density-scaled box, or to a share of
 * the screen when that box does not fit. Any cancel, whether from OK or from the dialog's own
 * cancellation, calls back the DialogCallbackListener given through setCallbackListener.
 */
package com.belretia.android.belretia;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class CustomDialogAskRight extends Dialog implements View.OnClickListener{

    private static final String TAG = "QCYASKRIGHT";
    TextView txtview;
    /**
     * Must be set with setCallbackListener before the dialog can be cancelled, since cancel calls
     * it without checking for null.
     */
    DialogCallbackListener cbListener;


    public CustomDialogAskRight(Context context) {
        super(context);
    }

    public void setCallbackListener(DialogCallbackListener cbL){
        cbListener = cbL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ask_right);

        txtview = findViewById(R.id.dialog_ask_right_ok);
        txtview.setOnClickListener(this);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point dispSize = new Point();

        display.getSize(dispSize);

        Window window = getWindow();

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The preferred size is 350 by 500 scaled by scaledDensity; at a scaledDensity of 3 that
        // is 1050 by 1500 pixels, which fits a 1080 by 1920 screen unchanged.
        int dialog_w = (int)(350* dm.scaledDensity);
        int dialog_h = (int)(500* dm.scaledDensity);

        // fall back to a fraction of the screen when the preferred size does not fit
        if(dialog_w > dispSize.x || dialog_h > dispSize.y){
            // On a 720 by 1280 screen 1050 does not fit, so the size becomes 648 by 896 pixels.
            dialog_w = (int)(dispSize.x * 0.9F);
            dialog_h = (int)(dispSize.y * 0.7F);
        }

        window.setLayout(dialog_w, dialog_h);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.dialog_ask_right_ok:
                Log.d(TAG, "ok was clicked");
                cancel();
                break;
            default:
                Log.d(TAG, "id:" + view.getId());
                break;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        cbListener.onCanceled();
    }
}

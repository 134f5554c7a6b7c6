/*
 * Bridges broadcasts to scanning: the receiver enqueues work under job id 1001, and each work item
 * starts XIAOScanningService with a copy of the work intent's extras. From API 26 the service is
 * started as a foreground service, otherwise as a plain service.
 */
package com.belretia.android.belretia;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class XIAOScanningIntentService extends JobIntentService {

    private final static String XIAO_TAG = "XIAOScanningIntent";
    /**
     * Every enqueue uses this same id, so all scan requests share one job queue.
     */
    private final static int SCANNING_JOB_ID = 1001;
    private Intent scanning_intent = null;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, XIAOScanningIntentService.class, SCANNING_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.e(XIAO_TAG, "scanning handle work");
        scanning_intent = new Intent(this.getApplicationContext(), XIAOScanningService.class);

        if(intent != null)
            scanning_intent.putExtras(intent.getExtras());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            this.startForegroundService(scanning_intent);
        else
            this.startService(scanning_intent);

    }
}

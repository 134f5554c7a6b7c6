/*
 * Shows whether the pro version is unlocked and buys it through the in-app billing service, API
 * version 3. onCreate sets the button from the "key_pro_version" preference and binds to the
 * billing service. Once connected, the service connection scans owned in-app purchases. If a
 * product ID contains "dotdroid_pro", it stores 1 and marks the button active; otherwise it
 * requests a buy intent and launches it with request code 1001. onActivityResult handles that
 * code: a parseable result stores 1 and any failure stores 0. onDestroy unbinds only if a
 * connection exists.
 */
package com.belretia.android.belretia;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProActivity extends AppCompatActivity {
    private static final String XIAO_TAG = "GetProActivity";

    /**
     * Null until onServiceConnected runs, and null again after a disconnect or onDestroy;
     * onDestroy checks it to decide whether to unbind.
     */
    IInAppBillingService mService;

    // Passed as the developer payload of the purchase request.
    String key="YOUR_PLAY_LICENSE_KEY";
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {

            mService = IInAppBillingService.Stub.asInterface(service);


            //==========================
            // Check existing purchases
            //==========================

            Bundle ownedItems = null;

            try {
                // API version 3 and type "inapp" with no continuation token, so only the first
                // page of owned items is read.
                ownedItems = mService.getPurchases(3,getPackageName(),"inapp",null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                // A response code of 0 means success. Any other code skips the scan and goes
                // straight to the purchase request.
                if(response == 0){
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    String continuationToken =
                            ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    // The SKU list and the purchase-data list are read in parallel by the same
                    // index.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String ownedSku = ownedSkus.get(i);
                        Log.e(XIAO_TAG,ownedSku);

                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String token = jo.getString("purchaseToken");

                            // Uses contains rather than equals, so any product ID that includes
                            // dotdroid_pro counts as owned.
                            if(jo.getString("productId").contains("dotdroid_pro")){
                                Toast.makeText(getApplicationContext(),"already bought",Toast.LENGTH_LONG).show();
                                editor.putInt("key_pro_version",1);
                                editor.commit();
                                String pro_str = getString(R.string.pro_activate);
                                pro_button.setText(pro_str);
                                pro_button.setBackgroundResource(R.drawable.rounded_active);
                                // Returning here means an owned product never reaches the purchase
                                // request below.
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (RemoteException e) {
                // A remote failure is only logged; control still falls through to the purchase
                // request.
                e.printStackTrace();
            }



            //==========================
            // Request purchase of the pro product
            //==========================

            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add("dotdroid_pro");
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("dotdroid_pro",skuList);


            Bundle buyIntentBundle = null;
            try {
                // Requests the dotdroid_pro SKU of type "inapp", passing key as the developer
                // payload.
                buyIntentBundle = mService.getBuyIntent(
                        3, getPackageName(),
                        "dotdroid_pro", "inapp",key);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                // If the bundle holds no BUY_INTENT, nothing is launched and the screen stays as
                // it was.
                if(pendingIntent!=null) {
                    try {
                        // Request code 1001 must match the check in onActivityResult, or the
                        // result is ignored.
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    SharedPreferences sf;
    SharedPreferences.Editor editor;
    Button pro_button;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_pro);

        // The purchase paths write the same "pref" file and key_pro_version key. 0 is the default
        // when nothing is stored.
        sf = getSharedPreferences("pref",MODE_PRIVATE);
        editor = sf.edit();

        int pro_flag = sf.getInt("key_pro_version",0);

        pro_button = findViewById(R.id.pro_button);

        if(pro_flag == 1){
            String pro_str = getString(R.string.pro_activate);
            pro_button.setText(pro_str);
            pro_button.setBackgroundResource(R.drawable.rounded_active);
        }else{
            String pro_str = getString(R.string.pro_inactivate);
            pro_button.setText(pro_str);
            pro_button.setBackgroundResource(R.drawable.rounded_inactive);

        }




        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Bound only after sf, editor and pro_button are set, because onServiceConnected writes
        // through editor and updates pro_button.
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);



        Toolbar my_toolbar = findViewById(R.id.get_pro_toolbar);
        setSupportActionBar(my_toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the 1001 buy request is handled. A result other than RESULT_OK leaves the stored
        // flag and button unchanged.
        if (requestCode == 1001) {
            String purchaseData = null;
            String sku = null;
            if(data != null)
                purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == RESULT_OK) {
                try {
                    // A null purchaseData, as when no data Intent came back, makes this
                    // constructor throw, and a failure handler below catches it.
                    JSONObject jo = new JSONObject(purchaseData);

                    // getString throws JSONException when productId is missing, which sends
                    // control to the failure path instead of storing 1.
                    sku = jo.getString("productId");
                    Toast.makeText(getApplicationContext(),"bought complete",Toast.LENGTH_LONG).show();
                    editor.putInt("key_pro_version",1);
                    editor.commit();
                    String pro_str = getString(R.string.pro_activate);
                    pro_button.setText(pro_str);
                    pro_button.setBackgroundResource(R.drawable.rounded_active);

                } catch (JSONException e) {
                    // All three failure handlers do the same thing: show a toast, store 0 and show
                    // the inactive text and background.
                    Toast.makeText(getApplicationContext(),"bought failed",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    editor.putInt("key_pro_version",0);
                    editor.commit();
                    String pro_str = getString(R.string.pro_inactivate);
                    pro_button.setText(pro_str);
                    pro_button.setBackgroundResource(R.drawable.rounded_inactive);
                } catch (NullPointerException e1){
                    Toast.makeText(getApplicationContext(),"bought failed",Toast.LENGTH_LONG).show();
                    editor.putInt("key_pro_version",0);
                    editor.commit();
                    String pro_str = getString(R.string.pro_inactivate);
                    pro_button.setText(pro_str);
                    pro_button.setBackgroundResource(R.drawable.rounded_inactive);
                }
                catch(Exception e2){
                    Toast.makeText(getApplicationContext(),"bought failed",Toast.LENGTH_LONG).show();
                    editor.putInt("key_pro_version",0);
                    editor.commit();
                    String pro_str = getString(R.string.pro_inactivate);
                    pro_button.setText(pro_str);
                    pro_button.setBackgroundResource(R.drawable.rounded_inactive);
                }
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's Up button behaves like Back and returns true to mark it handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null mService means the service never connected or was already cleared, so unbinding
        // is skipped.
        if (mService != null) {
            unbindService(mServiceConn);
            mService = null;
        }
    }
}

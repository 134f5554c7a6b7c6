/*
 * Shows a cover flow for picking a model, after first gathering three grants: coarse location,
 * drawing over other apps, and notification-listener access. onCreate calls accept_permission,
 * which checks each grant. If any grant is missing, it shows a dialog whose cancel callback starts
 * the overlay, location and notification requests, in that order. The answers come back through
 * onActivityResult (codes 1001 and 1002) and onRequestPermissionsResult (code 122), and each one
 * closes the activity when its grant is still absent. A model number stored under "xiao" in the
 * private "pref" file decides whether the user goes straight on to MainViewActivity.
 */
package com.belretia.android.belretia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    private final static String XIAO_TAG = "MainActivity";
    /**
     * Holds the model number from the most recent GetModelNumValue call; each call overwrites it.
     */
    private int get_pref_model_num;
    private FeatureCoverFlow coverFlow;
    private CoverFlowAdapter adapter;

    private ImageButton btn_prev, btn_next;
    private int get_check_from_setting;
    public static Activity mainActivity;
    private static final int ASK_ACCESS_COARSE_LOCATION_CODE = 1;
    /**
     * Request code shared by request_permissions_location and onRequestPermissionsResult; the
     * switch there only handles this value, so the two must agree.
     */
    public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 122;
    private String getBySettingString = "";
    public static Activity activity;

    /**
     * Deletes the stored model number, so a later GetModelNumValue falls back to 0 and onCreate
     * stays on the cover flow instead of forwarding.
     */
    void InitPreferenceValue() {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        pref = getSharedPreferences("pref", MODE_PRIVATE);
        editor = pref.edit();
        editor.remove("xiao");
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a read right after this already sees the key as gone.
        editor.apply();
    }

    /**
     * Both callbacks only log; the prev and next buttons read the position straight from coverFlow
     * instead of relying on these events.
     */
    private FeatureCoverFlow.OnScrollPositionListener onScrollListener() {
        return new FeatureCoverFlow.OnScrollPositionListener() {
            @Override
            public void onScrolledToPosition(int position) {
                Log.v(XIAO_TAG, "position: " + position);
            }

            @Override
            public void onScrolling() {
                Log.i(XIAO_TAG, "scrolling");
            }
        };
    }

    /**
     * Stores the model under the same "xiao" key that GetModelNumValue reads here and that
     * SettingPreferenceFragment reads to pick its layout.
     */
    void SetPreferenceValue(int value) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        pref = getSharedPreferences("pref", MODE_PRIVATE);
        editor = pref.edit();
        editor.putInt("xiao", value);
        editor.apply();
    }

    /**
     * Returns 0 when nothing is stored; onCreate treats any value above 0 as a model already
     * chosen.
     */
    int GetModelNumValue() {
        SharedPreferences pref;

        pref = getSharedPreferences("pref", MODE_PRIVATE);
        get_pref_model_num = pref.getInt("xiao", 0);

        return get_pref_model_num;
    }

    /**
     * Reads "check_from_setting" from the same private file, defaulting to 0 when the key is
     * absent.
     */
    int CheckFromSetting() {
        SharedPreferences pref;
        pref = getSharedPreferences("pref", MODE_PRIVATE);
        get_check_from_setting = pref.getInt("check_from_setting", 0);
        return get_check_from_setting;
    }

    /**
     * Below API 23 (M), drawing over other apps needs no runtime grant, so this reports true
     * there.
     */
    private Boolean is_on_overlay () {
        boolean ret_val = true;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ret_val = Settings.canDrawOverlays(this);
        }
        return ret_val;
    }

    /**
     * Opens the system overlay-permission screen for this package only on API 23+ and only while
     * the grant is missing; the return arrives in onActivityResult as code 1001.
     */
    private void check_permission_overlay () {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) return;
            startActivityForResult (new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1001);
        }
    }

    /**
     * Access counts as granted when this package's name appears among the enabled
     * notification-listener packages; null entries are skipped so equals is never called on null.
     */
    private boolean isNotiPermissionAllowed() {
        Set<String> notiPermissionSet = NotificationManagerCompat.getEnabledListenerPackages(this);
        String myPackageName = getPackageName();

        for (String packageName : notiPermissionSet) {
            if (packageName == null) continue;
            if (packageName.equals(myPackageName)) {
                return true;
            }
        }

        return false;
    }

    private void notificationAccessPermission() {
        // If not allowed, show the notification permission dialog
        if (!isNotiPermissionAllowed()) {
            // Code 1002 routes the return from the listener settings screen to the matching branch
            // of onActivityResult.
            startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 1002);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch checks the grant again after the settings screen closes, because those
        // screens' resultCode is not used. A grant that is still missing shows a toast and closes
        // the activity.
        if (requestCode == 1001) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(MainActivity.this, getText(R.string.main_not_allowed_right), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else if (requestCode == 1002) {
            // Verify if the user has granted notification permission
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!isNotiPermissionAllowed()) {
                    Toast.makeText(MainActivity.this, getText(R.string.main_not_allowed_right), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }


    /**
     * When the permission is not granted, adds it to the list and returns false if no rationale is
     * due; a granted permission, or one that needs a rationale, returns true. Example: on a
     * first-time request the permission is not granted and no rationale is due yet, so the list
     * gains one entry and the result is false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        boolean shouldShowRequestPermissionRationale = false;
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(permission);
            if (!shouldShowRequestPermissionRationale) {
                return false;
            }
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Reads the location grant again rather than using grantResults, so the outcome
                // holds even when the results array comes back empty.
                if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    Log.e(XIAO_TAG, "Location Permission Denied:" + getString(R.string.main_not_allowed_right));
                    Toast.makeText(MainActivity.this, getString(R.string.main_not_allowed_right), Toast.LENGTH_LONG).show();
                    finish();
                }
                else {
                    Log.e(XIAO_TAG, "Location Permission Granted");
                }
                break;
        }
    }

    /**
     * Reports whether coarse location is granted. The list only gains an entry when the permission
     * is missing, so an empty list means granted, whatever addPermission returned.
     */
    private Boolean is_on_location() {
        List<String> permissionsNeeded = new ArrayList<String>();
        List<String> permissionsList = new ArrayList<String>();

        if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionsNeeded.add("Show Location");
            Log.e(XIAO_TAG, "we want location permission");
        }
        else {
            Log.e(XIAO_TAG, "Already has location permission");
        }

        if (permissionsList.size() > 0) {
            return false;
        }

        return true;
    }

    /**
     * Both paths send the same request with code 122, whether or not a rationale is due; nothing
     * is requested when the list is empty, meaning the permission is already held.
     */
    private void request_permissions_location() {
        List<String> permissionsNeeded = new ArrayList<String>();
        List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionsNeeded.add("Show Location");
            Log.e(XIAO_TAG, "we want location permission");
        }
        else {
            Log.e(XIAO_TAG, "Already has location permission");
        }

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = "App need access to " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
            return;
        }
    }

    private void accept_permission() {
        Boolean loc_permission, over_permission, noti_permission;

        loc_permission = is_on_location();
        over_permission = is_on_overlay();
        noti_permission = isNotiPermissionAllowed();

        // The dialog appears only when at least one of the three grants is missing; when all are
        // held, nothing is shown.
        if (loc_permission == false || over_permission == false || noti_permission == false) {
            CustomDialogAskRight custom_dialog = new CustomDialogAskRight(this);
            // Dismissing the dialog is what starts the requests: the overlay screen first, then
            // the location request, then the notification settings screen.
            custom_dialog.setCallbackListener(new DialogCallbackListener() {
                @Override
                public void onCanceled() {
                    check_permission_overlay();
                    request_permissions_location();
                    notificationAccessPermission();
                }
            });
            custom_dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Closes any MainViewActivity still referenced through its static field, so it is not left
        // open behind this screen.
        if(MainViewActivity.activity != null) {
            MainViewActivity.activity.finish();
        }

        // Runs before the model check, so the permission dialog is set up even when the activity
        // forwards right away.
        accept_permission();

        //현재 MainActivity를 보고 있는 화면은 0일 경우라 할 수 있다.

        Log.e(XIAO_TAG, "model: " + GetModelNumValue());

        // A stored model above 0 forwards to MainViewActivity. finish() only schedules the close,
        // so the rest of onCreate still runs and builds the cover flow.
        if(GetModelNumValue() > 0) {
            Intent intent = new Intent(MainActivity.this, MainViewActivity.class);
            startActivity(intent);
            finish();
        }

        coverFlow = findViewById(R.id.coverflow);
        adapter = new CoverFlowAdapter(this);
        coverFlow.setAdapter(adapter);
        coverFlow.setOnScrollPositionListener(onScrollListener());

        coverFlow.scrollToPosition(4);

        btn_prev = findViewById(R.id.btn_prev);
        btn_next = findViewById(R.id.btn_next);

        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int click_pos = coverFlow.getScrollPosition();
                Log.e(XIAO_TAG, "click position = " + click_pos);
                // Adds count minus one, one step short of a full cycle, instead of subtracting
                // one, so the requested position never goes negative; with 5 covers at position 0,
                // the target is 4.
                coverFlow.scrollToPosition(click_pos + (coverFlow.getCount()-1));
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int click_pos = coverFlow.getScrollPosition();
                Log.e(XIAO_TAG, "click position = " + click_pos);
                coverFlow.scrollToPosition(click_pos + 1);
            }
        });

        Log.e(XIAO_TAG, "HERE");

    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

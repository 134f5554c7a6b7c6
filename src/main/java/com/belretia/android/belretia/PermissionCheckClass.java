/*
 * Reports whether a given runtime permission is held. On API 23 and newer it checks through the
 * passed context; on older releases it returns true, since permissions there are granted at
 * install time.
 */
package com.belretia.android.belretia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionCheckClass {
    boolean result = false;
    Activity activity;
    Context mContext;
    String permission_str;


    /**
     * Copies all three arguments into fields before checking, though only the context and the
     * permission string decide the result.
     */
    public boolean is_check_permission(Activity activity_get, Context mContext_get, String icon_permission) {
        activity = activity_get;
        mContext = mContext_get;
        permission_str = icon_permission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (mContext.checkSelfPermission(permission_str) == PackageManager.PERMISSION_GRANTED) { //권한이 부여되어 있는지 확인. PERMISSION_GRANTED = 승인됨
                return true;

            } else {

                return false;
            }
        } else {
            return true;
        }
    }

}

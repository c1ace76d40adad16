/*
 * Checks that a context holds every runtime permission asked for, querying each through
 * ContextCompat and returning false at the first one not granted.
 */
package com.pay.billing.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class BiPermissionUtils {
    private static final String TAG = "BiPermissionUtils";

    public static boolean hasPermissions(Context context, String ... permissions) {
        // A null context, a null array or an empty permission list throws IllegalArgumentException
        // instead of counting as granted.
        if (context == null || permissions == null || permissions.length == 0)
            throw new IllegalArgumentException();

        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(context,
                    permission);


            if (!isGranted(result)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isGranted(int result){
        return result == PackageManager.PERMISSION_GRANTED;
    }

}

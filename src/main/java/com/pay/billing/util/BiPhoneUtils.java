/*
 * Returns the mobile country code as the first three digits of the subscriber ID, or 0 when
 * permission, the telephony service, the ID or parsing fails.
 */
package com.pay.billing.util;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

public class BiPhoneUtils {
    private static final String TAG = "BiPhoneUtils";

    public static int getMobileCountryCode(@NonNull Context context) {
        try {
            if (BiPermissionUtils.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    String imsi = telephonyManager.getSubscriberId();
                    // For example, an ID starting "123456" yields 123; an ID shorter than three
                    // characters skips parsing and falls through to 0.
                    if (imsi != null && imsi.length() >= 3) {
                        try {
                            return Integer.parseInt(imsi.substring(0, 3));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the permission check or the telephony calls ends up here, so
            // callers get 0 instead of an exception.
            e.printStackTrace();
        }
        return 0;
    }
}

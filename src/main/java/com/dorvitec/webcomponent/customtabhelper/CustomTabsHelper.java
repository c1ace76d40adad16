/*
 * Finds a browser package for custom tabs by querying every activity that can view an http link
 * and passing their package names to the custom tabs library, which makes the final choice.
 */
package com.dorvitec.webcomponent.customtabhelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

/** Finds the browser that shows custom tabs. */
public class CustomTabsHelper {

    /**
     * The default browser if it offers custom tabs, else the first browser that does; null when
     * none does.
     */
    public static String getPackageNameToUse(Context context) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        List<String> browsers = new ArrayList<>();
        // Flag 0 lists all matching activities, not only those in the default category.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(browse, 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        return CustomTabsClient.getPackageName(context, browsers);
    }
}

package com.dorvitec.webcomponent.customtabhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.torrevio.slice.cut.asmr.StringFog;
import com.dorvitec.webcomponent.ExtendsWebComponent;

import java.util.List;

public class CustomTabActivityHelper implements ServiceConnectionCallback {
    private static final String TAG = StringFog.decrypt("");

    private CustomTabsSession mCustomTabsSession;
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;
    private ConnectionCallback mConnectionCallback;
    private CustomTabsCallback mCustomTabsCallback;

    /**
     * Opens the URL on a Custom Tab if possible. Otherwise falls back to the given fallback,
     * or to opening it on a WebView.
     *
     * @param context      The host context.
     * @param uri      The URL to load.
     * @param fallback     A CustomTabFallback to be used if Custom Tabs is not available.
     */
    public static String openCustomTab(Context context, CustomTabsIntent customTabsIntent, Uri uri,
                                     @Nullable CustomTabFallback fallback, ExtendsWebComponent.IWebViewSetting wvs) {
        String packageName = CustomTabsHelper.getPackageNameToUse(context);

        //If we cant find a package name, it means there's no browser that supports
        //Chrome Custom Tabs installed. So, we fall back to the fallback or the webview
        if (packageName != null && null != customTabsIntent) {
            try {
                customTabsIntent.intent.setPackage(packageName);
                if (!(context instanceof Activity)) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(context, CustomTabsGateActivity.class);
                    intent.setData(uri);
                    intent.putExtras(customTabsIntent.intent);
                    context.startActivity(intent);
                } else {
                    customTabsIntent.intent.putExtra(StringFog.decrypt(""),
                            Uri.parse(StringFog.decrypt("") + context.getApplicationContext().getPackageName()));
                    if (uri != null) {
                        customTabsIntent.launchUrl(context, uri);
                    }
                }
                return StringFog.decrypt("") + packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != fallback) {
            fallback.openUri(context, uri);
            return StringFog.decrypt("");
        }
        ExtendsWebComponent.getInst().open(context, uri.toString(), wvs);
        return StringFog.decrypt("");
    }

    /**
     * A Callback for when the service is connected or disconnected.
     */
    public interface ConnectionCallback {
        /**
         * Called when the service is connected.
         */
        void onCustomTabsConnected();

        /**
         * Called when the service is disconnected.
         */
        void onCustomTabsDisconnected();
    }

    /**
     * To be used as a fallback to open the Uri when Custom Tabs is not available.
     */
    public interface CustomTabFallback {
        /**
         * @param context      The Context that wants to open the Uri.
         * @param uri      The Uri that needs to be opened.
         */
        void openUri(Context context, Uri uri);
    }

    /**
     * Unbinds the Activity from the Custom Tabs Service.
     *
     * @param activity the activity that is connected to the service.
     */
    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) return;
        activity.unbindService(mConnection);
        mClient = null;
        mCustomTabsSession = null;
        mConnection = null;
    }

    /**
     * Creates or retrieves an existing CustomTabsSession.
     *
     * @return a CustomTabsSession.
     */
    public CustomTabsSession getSession() {
        if (mClient == null) {
            mCustomTabsSession = null;
        } else if (mCustomTabsSession == null) {
            mCustomTabsSession = mClient.newSession(getCustomTabsCallback());
        }
        return mCustomTabsSession;
    }

    private CustomTabsCallback getCustomTabsCallback() {
        if (mCustomTabsCallback == null) {
            mCustomTabsCallback = new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    super.onNavigationEvent(navigationEvent, extras);
                    Log.i(StringFog.decrypt(""),
                            StringFog.decrypt("") + navigationEvent + StringFog.decrypt("") + extras);
                }
                @Override
                public void extraCallback(@NonNull String callbackName, @Nullable
                        Bundle args) {
                    super.extraCallback(callbackName, args);
                    Log.i(StringFog.decrypt(""),
                            StringFog.decrypt("") + callbackName + StringFog.decrypt("") + args);
                }
            };
        }
        return mCustomTabsCallback;
    }

    /**
     * Register a Callback to be called when connected or disconnected from the Custom Tabs Service.
     *
     * @param connectionCallback the callback to notify.
     */
    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.mConnectionCallback = connectionCallback;
    }

    /**
     * Binds the Activity to the Custom Tabs Service.
     *
     * @param activity the activity to be bound to the service.
     */
    public void bindCustomTabsService(Activity activity) {
        if (mClient != null) return;
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        if (packageName == null) return;
        mConnection = new ServiceConnection(this);
        // Initiate binding to the service via package name.
        CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection);
    }

    /**
     * Tells the browser that a URL may be launched soon.
     *
     * @param url               a possible url that may be opened in the near future.
     * @param extras            extras Bundle that may be used to contain a referrer URL.
     * @param otherLikelyBundle a list of possible additional URLs that may be opened.
     * @return false if there is no client or session, otherwise the session's result.
     */
    public boolean mayLaunchUrl(Uri url, Bundle extras, List<Bundle> otherLikelyBundle) {
        if (mClient == null) return false;
        CustomTabsSession session = getSession();
        if (session == null) return false;
        return session.mayLaunchUrl(url, extras, otherLikelyBundle);
    }

    // ServiceConnectionCallback
    @Override
    public void onServiceConnected(CustomTabsClient client) {
        mClient = client;
        mClient.warmup(0L);
        if (mConnectionCallback != null) mConnectionCallback.onCustomTabsConnected();
    }

    @Override
    public void onServiceDisconnected() {
        mClient = null;
        mCustomTabsSession = null;
        if (mConnectionCallback != null) mConnectionCallback.onCustomTabsDisconnected();
    }

}

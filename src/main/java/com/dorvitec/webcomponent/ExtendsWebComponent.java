package com.dorvitec.webcomponent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.dorvitec.webcomponent.customtabhelper.CustomTabActivityHelper;
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity;
import com.dorvitec.webcomponent.defaultwebview.ExtendsWebComponentCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens web pages: in a custom tab where a browser offers one, else in the in-app browser
 * ({@link DefaultWebviewActivity}), which reads the setting of the last page opened.
 */
public class ExtendsWebComponent {

    private static final ExtendsWebComponent sInst = new ExtendsWebComponent();

    private IWebViewSetting mWebviewSetting;
    private final List<OnTokenUpdatedListener> mOnTokenUpdatedListeners = new CopyOnWriteArrayList<>();

    public static ExtendsWebComponent getInst() {
        return sInst;
    }

    public void open(Context context, CustomTabsIntent customTabsIntent, Uri uri,
                     @Nullable CustomTabActivityHelper.CustomTabFallback fallback, @Nullable IWebViewSetting setting) {
        mWebviewSetting = setting;
        CustomTabActivityHelper.openCustomTab(context, customTabsIntent, uri, fallback, setting);
    }

    /** Opens [url] in the in-app browser. */
    public void open(Context context, String url, @Nullable IWebViewSetting setting) {
        mWebviewSetting = setting;
        Intent intent = new Intent(context, DefaultWebviewActivity.class);
        intent.putExtra(DefaultWebviewActivity.EXTRA_STRING_URL, Uri.encode(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public IWebViewSetting getWebviewSetting() {
        return mWebviewSetting;
    }

    public void registOnTokenUpdateListeners(OnTokenUpdatedListener listener) {
        mOnTokenUpdatedListeners.add(listener);
    }

    public void unRegistOnTokenUpdateListeners(OnTokenUpdatedListener listener) {
        mOnTokenUpdatedListeners.remove(listener);
    }

    /** What the page opened gets: the user's token and the callback of its web view's life. */
    public interface IWebViewSetting {
        String getToken();

        ExtendsWebComponentCallBack getCallback();
    }

    public interface OnTokenUpdatedListener {
        void onTokenUpdated(String newToken);
    }
}

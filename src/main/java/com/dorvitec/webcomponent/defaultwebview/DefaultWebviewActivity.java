/*
 * Shows a full-screen web page in an ExtendsWebView, loading the URL passed by intent and
 * optionally adding a user token to that URL and to a cookie. onCreate builds the toolbar and
 * reads the shared ExtendsWebComponent setting and callback. It then creates the web view, parses
 * the intent, and attaches the view, a top progress bar and the chrome client before loading.
 * Token changes arrive through OnTokenUpdatedListener and reload the page with the new token.
 * Lifecycle events go to the optional callback, and back presses step through web history before
 * the activity closes.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrevio.slice.cut.asmr.StringFog;
import com.dorvitec.webcomponent.BaseActivity;
import com.dorvitec.webcomponent.DefaultConfig;
import com.dorvitec.webcomponent.ExtendsWebComponent;
import com.dorvitec.webcomponent.R;

public class DefaultWebviewActivity extends BaseActivity implements ExtendsWebComponent.OnTokenUpdatedListener {

    private static final String TAG = StringFog.decrypt("");

    /**
     * Keys for intent extras; parseIntent reads the URL, title, show-progress and request-token
     * keys.
     */
    public static final String EXTRA_STRING_TOAST_ID = StringFog.decrypt("");

    public static final String EXTRA_STRING_URL = StringFog.decrypt("");

    public static final String EXTRA_STRING_PKGNAME = StringFog.decrypt("");

    public static final String EXTRA_INT_ACTION_TYPE = StringFog.decrypt("");

    public static final String EXTRA_BOOL_REQUEST_TOKEN = StringFog.decrypt("");
    public static final String EXTRA_BOOL_SHOW_PROGRESS = StringFog.decrypt("");

    public static final String EXTRA_STRING_ACTION_CONFIRM_TEXT = StringFog.decrypt("");
    public static final String EXTRA_STRING_TITLE = StringFog.decrypt("");
    public static final String EXTRA_STRING_APP_NAME = StringFog.decrypt("");
    public static final String EXTRA_BOOL_NEED_INSTALL = StringFog.decrypt("");
    public static final String EXTRA_BOOL_AUTO_INSTALL = StringFog.decrypt("");
    public static final String EXTRA_BOOL_DOWNLOAD_CONFIRM = StringFog.decrypt("");
    public static final String EXTRA_BOOL_NON_WIFI_REMINDER = StringFog.decrypt("");
    public static final String ACTION_DELETE_NOTIFICATION = StringFog.decrypt("");
    public static final String ACTION_CLICK_NOTIFICATION = StringFog.decrypt("");
    private Context mContext;
    private String mTitle;
    private String mUrl;
    /**
     * First URL seen by setupToken, kept so that each new token replaces the earlier one instead
     * of being appended after it.
     */
    private String mUrlWithoutToken;
    private String mCookie;
    private boolean mRequestToken;
    /**
     * Cleared when the page asks to keep its mask until modules load, so onPageFinished then
     * leaves the progress visible.
     */
    private boolean mDismissProgressWhenFinished = true;
    private boolean mShowProgress = true;
    private RelativeLayout mLayout;
    private View mProcessBar;
    private int mScreenWidth;
    ExtendsWebView mWebView;
    private ExtendsWebComponent.IWebViewSetting mWebSetting;
    private boolean mTokenExist;
    private ExtendsWebComponentCallBack mExtendsWebComponentCallBack;

    /**
     * Makes the onLoaded callback fire once per activity, even if progress reaches 100 again on
     * later navigations or reloads.
     */
    private boolean mLoadedMsgSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initView();
        mWebSetting = ExtendsWebComponent.getInst().getWebviewSetting();
        updateTpWebComponentCallback();
        ExtendsWebComponent.getInst().registOnTokenUpdateListeners(this);
        // The web view must exist before parseIntent runs, because parseIntent installs its
        // WebViewClient.
        mWebView = new ExtendsWebView(this, ExtendsWebComponent.getInst().getWebviewSetting());
        // Exposes this activity to page scripts; on API 17 and above only @JavascriptInterface
        // methods, here destoryWebView, can be called from JavaScript.
        mWebView.addJavascriptInterface(this, StringFog.decrypt(""));
        mWebView.setWebPageStatusListener(new ExtendsWebView.WebPageStatusListener() {
            @Override
            public void onModulesLoaded() {
                mWebView.hideProgress();
            }

            @Override
            public void dismissMaskUntilModulesLoaded() {
                mDismissProgressWhenFinished = false;
            }
        });
        // Remote debugging of page content is turned on only for debuggable builds on KitKat and
        // newer, where this API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            mWebView.setWebContentsDebuggingEnabled(true);
        }
        // Runs after mWebSetting is read, since the token check in parseIntent depends on it.
        parseIntent();
        callOnCreate(this, mWebView);
        setContentView(R.layout.default_webview_layout);
        mLayout = findViewById(R.id.layout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mLayout.addView(mWebView, layoutParams);
        // With no stored token, a broadcast asks the app for one and the page first loads without
        // it; a later onTokenUpdated reloads it with the token. Otherwise the token is added
        // before the first loadUrl.
        if (mRequestToken) {
            String token = null;
            if (mWebSetting != null) {
                token = mWebSetting.getToken();
            }
            if (TextUtils.isEmpty(token)) {
                sendNeedTokenBroadcast();
            } else {
                setupToken(token);
            }
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title passed by intent takes priority; the page's own title is shown only when
                // none was given.
                if (TextUtils.isEmpty(mTitle)) {
                    setToolbarTitle(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mShowProgress) {
                    ViewGroup.LayoutParams layoutParams = mProcessBar.getLayoutParams();
                    // Scales the bar to the screen width: at 1080 px and progress 45, the width is
                    // 1080 * 45 / 100 = 486 px. Multiplying before dividing keeps integer division
                    // from giving zero.
                    layoutParams.width = mScreenWidth * newProgress / 100;
                    mProcessBar.setLayoutParams(layoutParams);
                    if (newProgress == 100) {
                        mLayout.removeView(mProcessBar);
                    }
                }
                if (newProgress == 100 && !mLoadedMsgSent) {
                    callOnLoaded();
                    mLoadedMsgSent = true;
                }
                super.onProgressChanged(view, newProgress);
            }

        });
        // Created after the chrome client is set but before loadUrl, so mProcessBar exists when
        // the first progress callback arrives.
        initProgressBar();
        mWebView.loadUrl(mUrl);
    }

    private void sendNeedTokenBroadcast() {
        Intent intent = new Intent();
        intent.setAction(StringFog.decrypt(""));
        // Limiting the intent to this app's package keeps the token request from reaching other
        // apps.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void callOnCreate(DefaultWebviewActivity defaultWebviewActivity, WebView webView) {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onOpened(defaultWebviewActivity, webView);
        }
    }

    private void callOnLoaded() {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onLoaded();
        }
    }

    private void callOnPaused() {
        if (null != mExtendsWebComponentCallBack) {
            mExtendsWebComponentCallBack.onWebviewPaused();
        }
    }

    private void callOnResume() {
        if (null != mExtendsWebComponentCallBack) {
            mExtendsWebComponentCallBack.onWebviewResume();
        }
    }

    private void callOnDestroyed() {
        if (null != mExtendsWebComponentCallBack) {
            mExtendsWebComponentCallBack.onWebviewDestroyed();
        }
    }

    private void initView() {
        setActionBarTitle("");
        setOnClickNavigateListener(new BackClickListener(this));
        ImageButton btn = toolbar.findViewById(R.id.reload_web_btn);
        btn.setOnClickListener(new ReloadClickListener(this));
    }

    public void setToolbarTitle(String title) {
        TextView textView = findViewById(R.id.webview_title);
        textView.setText(title);
    }

    private void initProgressBar() {
        mProcessBar = new View(this);
        mProcessBar.setBackgroundColor(getResources().getColor(R.color.default_webview_process_bar_color));
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        barParams.height = getResources().getDimensionPixelOffset(R.dimen.default_webview_process_bar_height);
        // Starts at zero width; onProgressChanged widens it as the page loads.
        barParams.width = 0;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mLayout.addView(mProcessBar, barParams);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        // The URL extra is stored URL-decoded. An empty result calls finish(), which only
        // schedules closing, so the rest of setup still runs.
        mUrl = Uri.decode(intent.getStringExtra(EXTRA_STRING_URL));
        if (TextUtils.isEmpty(mUrl)) {
            finish();
        }
        String title = intent.getStringExtra(EXTRA_STRING_TITLE);
        if (!TextUtils.isEmpty(title)) {
            mTitle = title;
            setToolbarTitle(title);
        }

        mShowProgress = intent.getBooleanExtra(EXTRA_BOOL_SHOW_PROGRESS, true);
        mRequestToken = intent.getBooleanExtra(EXTRA_BOOL_REQUEST_TOKEN, false);
        // mTokenExist is true unless a token was requested and the setting holds none.
        if (mRequestToken && mWebSetting != null) {
            mTokenExist = !TextUtils.isEmpty(mWebSetting.getToken());
        } else {
            mTokenExist = true;
        }
        ExtendsWebViewClientDelegate webViewClientDelegate = new ExtendsWebViewClientDelegate();
        mWebView.setWebViewClient(mWebView.new IWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mDismissProgressWhenFinished && mWebView != null) {
                    mWebView.hideProgress();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webViewClientDelegate.shouldOverrideUrlLoading(view, url, mContext);
            }

        });
    }

    /**
     * Does nothing when the URL is empty; otherwise it sets the token cookie and rebuilds mUrl
     * from mUrlWithoutToken. It does not load the page; callers do that.
     */
    private void setupToken(String token) {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        // 1. 同步token到cookie
        syncCookies(this, mUrl, getCookie(token));
        // 2. the URL as opened, with the user's current token in place of an earlier one
        if (mUrlWithoutToken == null) {
            mUrlWithoutToken = mUrl;
        }
        // Picks one of two joining strings depending on whether the base URL already contains a
        // given substring, then appends the token.
        if (mUrlWithoutToken.contains(StringFog.decrypt(""))) {
            mUrl = mUrlWithoutToken + StringFog.decrypt("") + token;
        } else {
            mUrl = mUrlWithoutToken + StringFog.decrypt("") + token;
        }
    }

    /**
     * Builds the cookie from the token and caches it in mCookie. For an empty token it returns the
     * last cached cookie, or null if none was built.
     */
    private String getCookie(String appToken) {
        if (!TextUtils.isEmpty(appToken)) {
            mCookie = StringFog.decrypt("") + appToken + StringFog.decrypt("");
        }
        return mCookie;
    }

    private void syncCookies(Context context, String url, String cookies) {
        // createInstance must run before the CookieSyncManager.getInstance call at the end, which
        // otherwise throws.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // the cookie carries the token, so only its presence is logged
        if (DefaultConfig.sDebuggable) {
            Log.d(StringFog.decrypt(""), StringFog.decrypt("") + !TextUtils.isEmpty(cookies));
        }
        cookieManager.setCookie(url, cookies);
        if (DefaultConfig.sDebuggable) {
            Log.d(StringFog.decrypt(""), StringFog.decrypt("") + !TextUtils.isEmpty(cookieManager.getCookie(url)));
        }
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            // pauseTimers affects every WebView in the process, not only this one; resumeTimers in
            // onResume undoes it.
            mWebView.pauseTimers();
        }
        callOnPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.handleOnResume();
            mWebView.resumeTimers();
        }
        callOnResume();
    }

    @Override
    public void onBackPressed() {
        doOnBackPressed();
    }

    final void doOnBackPressed() {
        // The web view's own back handling runs first. Next, history is used only when it exists
        // and the current URL differs from the original URL WebView reports for the page.
        // Otherwise the activity finishes. After onDestroy, mWebView is null and nothing happens.
        if (mWebView != null) {
            if (mWebView.handleBackpress()) {
                return;
            }
            if (mWebView.canGoBack() && !TextUtils.equals(mWebView.getUrl(), mWebView.getOriginalUrl())) {
                mWebView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Detaches the web view before destroying it; removeAllViews on the parent also drops
            // its other children, such as the progress bar.
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeAllViews();
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            // Set to null so later null checks, as in the reload listener and onTokenUpdated, skip
            // the destroyed view.
            mWebView = null;
        }
        ExtendsWebComponent.getInst().unRegistOnTokenUpdateListeners(this);
        callOnDestroyed();
        System.gc();
    }

    /**
     * Re-reads the callback from the current setting; the callback stays unchanged when no setting
     * exists.
     */
    public void updateTpWebComponentCallback() {
        if (mWebSetting != null) {
            mExtendsWebComponentCallBack = mWebSetting.getCallback();
        }
    }

    public WebView getWebview() {
        return mWebView;
    }

    /**
     * Called from page JavaScript to close the activity.
     */
    @JavascriptInterface
    public void destoryWebView() {
        finish();
    }

    @Override
    public void onTokenUpdated(String newToken) {
        // Rebuilds mUrl with the new token and reloads it; when mUrl is empty, setupToken changes
        // nothing and the old URL is loaded.
        setupToken(newToken);
        if (mWebView != null)
            mWebView.loadUrl(mUrl);
    }

}

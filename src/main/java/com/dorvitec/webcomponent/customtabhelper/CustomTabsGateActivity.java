package com.dorvitec.webcomponent.customtabhelper;

import android.app.Activity;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dorvitec.webcomponent.ExtendsWebComponent;

/**
 * Opens from an activity the custom tab that a caller without one asked for: the URL is the
 * intent's data, the tab's look its extras. Then it closes.
 */
public class CustomTabsGateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.putExtras(getIntent());
        CustomTabActivityHelper.openCustomTab(this, customTabsIntent, getIntent().getData(), null,
                ExtendsWebComponent.getInst().getWebviewSetting());
        finish();
    }
}

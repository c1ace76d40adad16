package com.dorvitec.webcomponent;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity whose action bar is {@link #toolbar}: a back button, the title and the
 * subclass's own buttons, there from onCreate on.
 */
public class BaseActivity extends AppCompatActivity {

    protected View toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar = getLayoutInflater().inflate(R.layout.default_webview_toolbar, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(toolbar, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setActionBarTitle(String title) {
        TextView titleView = toolbar.findViewById(R.id.webview_title);
        titleView.setText(title);
    }

    public void setOnClickNavigateListener(View.OnClickListener listener) {
        toolbar.findViewById(R.id.navigate_btn).setOnClickListener(listener);
    }
}

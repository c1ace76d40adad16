/*
 * Turns on the exit and enter materials for the main screen through base-class flags, and enables
 * the resume material once the base activity is created.
 */
package com.torrevio.slice.cut.asmr;

import android.os.Bundle;

import com.dorvitec.business.base.WKBaseMainBaseActivity;
import com.dorvitec.business.wwkk;

/**
 * The app's main screen: the enter material over it, the exit material on back, the resume
 * material when the app comes back to it.
 */
public class MainActivity extends WKBaseMainBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including when the activity is recreated after a configuration
        // change.
        wwkk.INSTANCE.material().resume().setEnable(true);
    }

    @Override
    public boolean isExitMaterialEnable() {
        return true;
    }

    @Override
    public boolean isEnterMaterialEnable() {
        return true;
    }
}

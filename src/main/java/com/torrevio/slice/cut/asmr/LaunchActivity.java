/*
 * Runs the launch screen on top of the base launch activity, with both the enter material and the
 * enter-skip material enabled. Right after the base setup, the activity's intent is passed to the
 * push helper. Every outcome the base class reports, whether success, failure, minimum timeout or
 * skip finished, ends in the same toMain call.
 */
package com.torrevio.slice.cut.asmr;

import android.content.Intent;
import android.os.Bundle;

import com.dorvitec.business.base.WKBaseLaunchActivity;
import com.dorvitec.business.func.firebase.push.FPushUtil;

/**
 * The app's splash: the enter and enter-skip materials, then the main screen.
 */
public class LaunchActivity extends WKBaseLaunchActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FPushUtil.INSTANCE.handleIntent(this, getIntent());
    }

    @Override
    public boolean isEnterMaterialMaterialEnable() {
        return true;
    }

    @Override
    public boolean isEnterSkipMaterialEnable() {
        return true;
    }

    @Override
    public void enterMaterialRequestSuccess() {
        toMain();
    }

    @Override
    public void enterMaterialRequestFail() {
        toMain();
    }

    @Override
    public void enterMaterialDisableMinTimeOut() {
        toMain();
    }

    @Override
    public void onEnterSkipFinish() {
        toMain();
    }

    /**
     * Finishing after starting the main screen removes the launch screen from the back stack, so
     * going back from main does not return to it.
     */
    private void toMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

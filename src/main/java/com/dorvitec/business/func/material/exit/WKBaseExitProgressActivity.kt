/*
 * Started from an activity, it shows a bare ProgressBar and hooks itself to the shared exit
 * material's close listener and show callback. It then asks the material to check and show, and
 * finishes on a close or a failed show; onDestroy unhooks both.
 */
package com.dorvitec.business.func.material.exit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.OnMaterialCloseListener

/**
 * Shows a progress while the exit material comes up, and goes when it closes or fails to show.
 */
class WKBaseExitProgressActivity : WKBaseActivity() {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, WKBaseExitProgressActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(this))
        val exit = wwkk.material().exit()
        // Both hooks are set before checkAndShowMaterial, so they are in place for whatever that
        // call reports.
        exit.setCloseListener(OnMaterialCloseListener { finish() })
        exit.setShowCallback(object : AbstractWKBaseMaterial.SimpleCallback {
            override fun onSuccess() {}

            override fun onFail() {
                finish()
            }
        })
        exit.checkAndShowMaterial()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The exit material is shared through wwkk.material(), so clearing both hooks stops a
        // later show from finishing this destroyed activity or keeping it reachable.
        wwkk.material().exit().setCloseListener(null)
        wwkk.material().exit().setShowCallback(null)
    }
}

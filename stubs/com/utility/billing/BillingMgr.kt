// Stands in for the billing library: billing is not rebuilt. Nothing in this build asks it for a
// purchase, so starting it does nothing and nothing is ever paid through it.
package com.utility.billing

import android.content.Context

object BillingMgr {

    fun init(context: Context) {
    }
}

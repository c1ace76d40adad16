/*
 * Builds a VIEW intent for the URI and starts it only when resolveActivity finds a match, so a
 * link that nothing handles is dropped instead of throwing ActivityNotFoundException.
 */
package com.dorvitec.business.func.firebase.dynamiclink

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a deep link in the app: the activity of this package that handles the link. */
class DeepLinkHandler {

    fun handleDeepLink(context: Context, uri: Uri) {
        // NEW_TASK lets this start an activity from a non-Activity Context, such as the one the
        // push handler passes.
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }
}

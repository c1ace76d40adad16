/*
 * Passes each incoming message straight to FPushUtil.handleMessage, with this service as the
 * Context. The service keeps no state of its own.
 */
package com.dorvitec.business.func.firebase.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** The app's Firebase messaging service: FPushUtil shows each message. */
class WKBaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        FPushUtil.handleMessage(this, message)
    }
}

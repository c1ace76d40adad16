/*
 * Holds one optional assist, set by the app, that push code calls to rewrite a notification's
 * click intent and to record a message's data. While it is null there is nothing to call.
 */
package com.dorvitec.business.func.firebase.push

import android.content.Intent

/** Firebase push (wwkk.fpush()): the app's hooks into the notifications that FPushUtil posts. */
class FirebasePushManager {

    var firebasePushAssist: FirebasePushAssist? = null

    interface FirebasePushAssist {
        /** The intent that a click on the notification starts, from the launch intent with the data. */
        fun modifyNotificationIntent(intent: Intent): Intent

        fun recordNotificationShowOnForeground(data: Map<String, String>)
    }
}

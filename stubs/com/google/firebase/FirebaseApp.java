// Stands in for Firebase's core (not rebuilt; nothing goes to a network): the app that the other
// Firebase stand-ins belong to.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The default app, of the running application. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // No options are read here; the SDK reads them from resources and returns null without
        // them.
        if (sDefault == null || sDefault.mContext != context.getApplicationContext()) {
            sDefault = new FirebaseApp(context);
        }
        return sDefault;
    }

    /** Throws IllegalStateException before initializeApp. */
    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}

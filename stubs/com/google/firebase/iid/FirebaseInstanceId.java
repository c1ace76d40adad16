// Stands in for Firebase Instance ID (the API before its removal; not rebuilt, nothing goes to a
// network): the app instance's push token, made on the device and kept for the install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences mPrefs;

    private FirebaseInstanceId(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Throws IllegalStateException before FirebaseApp.initializeApp. */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    /**
     * Never null here, since a first call makes and stores a token at once, unlike Firebase
     * Instance ID, which may return null until a token has been fetched.
     */
    public synchronized String getToken() {
        String token = mPrefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}

// Stand-in for Firebase's push registration service com.google.firebase.iid.FirebaseInstanceId:
// a token made once per install (kept in the app's preferences).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.mitenia.aylasdk.MiteNia;

import java.security.SecureRandom;

/**
 * Hands out this install's push registration token.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String PREFERENCES = "com.google.firebase.iid.stand-in";
    private static final String KEY_TOKEN = "token";

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = MiteNia.sharedInstance().getContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        // The token is made at random once and kept in preferences, unlike Firebase, which gets it
        // from its servers; the task returns already complete.
        if (token == null) {
            StringBuilder sb = new StringBuilder();
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 152; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            token = sb.toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        final String result = token;
        return Tasks.forResult(() -> result);
    }
}

// Stand-in for Firebase crash reporting (com.google.firebase.crashlytics), not a rebuild of it:
// the keys a crash report would carry go to Logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String userId) {
        Log.i(TAG, "User id: " + userId);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + ": " + value);
    }
}

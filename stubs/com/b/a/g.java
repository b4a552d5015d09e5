// Stand-in under an outside name: the crash reporter; it only logs.
package com.b.a;

import android.util.Log;

public class g {
    private static final String TAG = "CrashReporter";

    public static void a(String userId) {
        Log.i(TAG, "user id: " + userId);
    }

    public static void b(String userName) {
        Log.i(TAG, "user name: " + userName);
    }

    public static void c(String userEmail) {
        Log.i(TAG, "user e-mail: " + userEmail);
    }

    public static void a(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }
}

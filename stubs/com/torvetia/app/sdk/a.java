// Stand-in for the SDK's logger: writes a formatted message to the Android log at the given level (V, D, I, W, E).
package com.torvetia.app.sdk;

import android.util.Log;

public class a {
    static final String TAG = "sdk";

    public void a(char level, String format, Object[] args) {
        Log.println("VDIWE".indexOf(level) + 2, TAG, String.format(format, args));
    }

    public void a(Exception ex, char level, String format, Object[] args) {
        Log.println("VDIWE".indexOf(level) + 2, TAG, String.format(format, args) + "\n" + Log.getStackTraceString(ex));
    }
}

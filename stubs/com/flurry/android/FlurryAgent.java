// Stand-in for the Flurry analytics SDK: events and errors are written to the local log only;
// nothing leaves the machine.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        /**
         * Ignores its argument; the Flurry SDK's builder would have uncaught exceptions reported.
         */
        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public void build(Context context, String apiKey) {
            if (logEnabled) {
                Log.i(TAG, "session started for key " + apiKey);
            }
        }
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.e(TAG, errorId + " " + message, throwable);
    }
}

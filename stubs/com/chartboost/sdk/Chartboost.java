// Stand-in for the Chartboost ads SDK: it is told each lifecycle step and shows nothing, so it
// never consumes the back key.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {

    /**
     * Does nothing here, unlike the SDK's lifecycle hook.
     */
    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static boolean onBackPressed() {
        return false;
    }
}

/*
 * Starts Flurry analytics for the process, with logging and uncaught-exception capture, using the
 * value DeviceUtils.getMetaData returns for FLURRY_KEY.
 */
package com.fenraro.jigzle.common;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class Jigzle extends Application {

	@Override
    public void onCreate() {
        super.onCreate();
        String flurryKey = DeviceUtils.getMetaData(this, "FLURRY_KEY");
        new FlurryAgent.Builder().withLogEnabled(true)
                .withCaptureUncaughtExceptions(true).build(this, flurryKey);
	}		
}

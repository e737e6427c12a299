/*
 * Resolves the main launcher activity through the package manager and builds it, lets the main
 * looper and clock run for two seconds, then draws the decor view into a bitmap and writes it as a
 * PNG. Other tests call settle after starting work that finishes later.
 */
package com.fenraro.jigzle.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on this machine (README): Robolectric launches the launcher activity that
 * the manifest names and saves its screen as target/screens/start.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the activity that the manifest's launcher entry names. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // If the manifest names no launcher activity in this package, resolveActivity gives null
        // and the next line fails with a NullPointerException; asSubclass throws
        // ClassCastException for a class that is not an Activity.
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, main).setup();
    }

    /**
     * Lets background loaders run while the main thread's clock moves on a frame at a time, so
     * that runnables which post themselves again until an animation ends see it end.
     */
    static void settle(long millis) throws InterruptedException {
        ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        // Steps of 16 ms, so settle(1500) takes 94 steps, about 1504 ms. Each step sleeps in real
        // time so other threads can run, moves the main clock on by as much and runs at most 50
        // tasks, so a runnable that reposts itself with no delay cannot loop forever.
        for (long waited = 0; waited < millis; waited += 16) {
            Thread.sleep(16);
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int task = 0; task < 50 && !main.isIdle(); task++) {
                main.runOneTask();
            }
        }
    }

    static File saveScreen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: with a width or height of 0, createBitmap
        // throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and PNG ignores the quality of 100.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        settle(2000);
        System.out.println("Saved " + saveScreen(activity, "start").getAbsolutePath());
    }
}

/*
 * Static helpers that read display metrics, the heap limit and manifest metadata from a Context,
 * plus a constant naming the store build. Nothing is cached, so each call reads the current
 * values.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class DeviceUtils {

    public enum StoreType {
        AMAZON,
        PLAY,
        SAMSUNG,
        OTHER
    }

    /**
     * Fixed at compile time; switching store builds means editing this value.
     */
    public static final StoreType store = StoreType.PLAY;

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static int getLargerDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getSmallerDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Determine whether the device is considered a tablet
     * @param context Context
     * @return true if the screen diagonal is at least 6.5 inches and the heap is at least 48 MB
     */
    public static boolean isTablet(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch gives each side in inches. For example, 1080x1920 at 480
        // dpi gives 2.25 and 4, a diagonal near 4.59, so it is not a tablet. 1600x2560 at 320 dpi
        // gives 5 and 8, a diagonal of about 9.43.
        double x = (double) metrics.widthPixels/metrics.densityDpi;
        double y = (double) metrics.heightPixels/metrics.densityDpi;
        double screenInches = Math.sqrt(y*y+x*x);
        // Integer division truncates to whole megabytes, so a heap just under 48 MB counts as 47
        // and fails the check.
        int max_heap_size = (int) (Runtime.getRuntime().maxMemory() / 1048576L);
        return screenInches >= 6.5 && max_heap_size >= 48;
    }

    /**
     * Returns the same value as getDensity.
     */
    public static float getDensityFactor(Context context) {
        return getDensity(context);
    }

    public static String getMetaData(Context context, String metaDataName) {
        String value = null;
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        try {
            // Yields null when the manifest has no metadata, the key is absent, or its value isn't
            // a string. An unknown package also gives null, through the catch.
            Bundle metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                value = metaData.getString(metaDataName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // return null
        }
        return value;
    }

    /**
     * Determine whether the maximum heap size is at least 32 MB.
     */
    public static boolean isHeapAtLeast32Mb() {
        int max_heap_size = (int) (Runtime.getRuntime().maxMemory() / 1048576L);
        // Same truncation as in isTablet: the heap must reach 32 full megabytes.
        return max_heap_size >= 32;
    }

    /**
     * Determine whether the maximum heap size is at least 40 MB.
     */
    public static boolean isHeapAtLeast40Mb() {
        int max_heap_size = (int) (Runtime.getRuntime().maxMemory() / 1048576L);
        return max_heap_size >= 40;
    }
}

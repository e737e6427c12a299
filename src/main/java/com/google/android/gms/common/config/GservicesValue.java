/*
 * Reads typed named settings from a content provider through one static Reader. init must run
 * before any get(), because the factories' subclasses call the reader directly and a null reader
 * throws NullPointerException. Only the first init builds the reader; later calls keep it, with
 * the resolver and context of that first call. Each value(...) factory returns a subclass whose
 * retrieve goes to the matching typed getter, and get() wraps that in one retry on
 * SecurityException.
 */
package com.google.android.gms.common.config;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

public abstract class GservicesValue<T> {

    protected final String name;
    protected final T defaultValue;

    private T override = null;
    /**
     * Shared by every value and set once, under lock, by the first init.
     */
    private static Reader reader = null;
    private static int initCount = 0;
    private static final Object lock = new Object();
    private static String readPermission = "com.google.android.providers.gsf.permission.READ_GSERVICES";

    /**
     * Sets up the reading of named values from the Google services settings provider. Without
     * its read permission, or where a value is absent or not of the asked type, a read gives
     * the default; a SecurityException from the provider reaches the caller of get().
     */
    public static void init(Context context)
    {
        synchronized (lock)
        {
            // Checked under the lock, so two concurrent inits still build one reader.
            if (reader == null)
            {
                final ContentResolver resolver = context.getContentResolver();
                // Only the application context is captured, so the static reader keeps no
                // reference to a passed-in activity.
                final Context application = context.getApplicationContext();
                reader = new Reader() {
                    private String read(String name)
                    {
                        // checkCallingOrSelfPermission passes when either the current IPC caller
                        // or this process holds the permission.
                        if (application.checkCallingOrSelfPermission(readPermission) != PackageManager.PERMISSION_GRANTED)
                        {
                            return null;
                        }
                        // The name is the only selection argument, and the value is taken from
                        // column 1 of the first row.
                        Cursor cursor = resolver.query(Uri.parse("content://com.google.android.gsf.gservices"),
                                null, null, new String[] { name }, null);
                        if (cursor == null)
                        {
                            return null;
                        }
                        try
                        {
                            // An empty result counts as absent; the cursor is closed in finally on
                            // both paths.
                            return cursor.moveToFirst() ? cursor.getString(1) : null;
                        }
                        finally
                        {
                            cursor.close();
                        }
                    }

                    @Override
                    public Integer getInteger(String name, Integer defaultValue)
                    {
                        Long value = getLong(name, null);
                        // Reads as a long, then keeps it only if narrowing to int loses nothing:
                        // "35" gives 35, while 3000000000 narrows to -1294967296, which differs,
                        // so the default comes back.
                        return value == null || value.intValue() != value ? defaultValue : Integer.valueOf(value.intValue());
                    }

                    @Override
                    public Long getLong(String name, Long defaultValue)
                    {
                        String value = read(name);
                        try
                        {
                            // Long.valueOf takes an optional sign and decimal digits, so text such
                            // as "many" throws and falls back to the default.
                            return value == null ? defaultValue : Long.valueOf(value);
                        }
                        catch (NumberFormatException ex)
                        {
                            return defaultValue;
                        }
                    }

                    @Override
                    public String getString(String name, String defaultValue)
                    {
                        String value = read(name);
                        return value == null ? defaultValue : value;
                    }
                };
            }
            // counts the set-ups
            initCount++;
        }
    }

    protected GservicesValue(String name, T defaultValue)
    {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * Each factory's subclass forwards name and default to the matching getter of the reader.
     */
    public static GservicesValue<Integer> value(String name, Integer defaultValue)
    {
        return new GservicesValue<Integer>(name, defaultValue) {
            @Override
            protected Integer retrieve(String key)
            {
                return readValue(key);
            }

            protected Integer readValue(String key)
            {
                // Reads this.name, the same string get() passes as key.
                return reader.getInteger(this.name, this.defaultValue);
            }

        };
    }

    public static GservicesValue<Long> value(String name, Long defaultValue)
    {
        return new GservicesValue<Long>(name, defaultValue) {
            @Override
            protected Long retrieve(String key)
            {
                return readValue(key);
            }

            protected Long readValue(String key)
            {
                return reader.getLong(this.name, this.defaultValue);
            }

        };
    }

    public static GservicesValue<String> value(String name, String defaultValue)
    {
        return new GservicesValue<String>(name, defaultValue) {
            @Override
            protected String retrieve(String key)
            {
                return readValue(key);
            }

            protected String readValue(String key)
            {
                return reader.getString(this.name, this.defaultValue);
            }

        };
    }

    /**
     * Returns the current value or the default; a SecurityException thrown here is what get()
     * retries.
     */
    protected abstract T retrieve(String key);

    /**
     * Reads the value for name. If that throws SecurityException, the read is retried once with
     * the Binder calling identity cleared, so it runs as this process rather than the IPC caller.
     * A second SecurityException propagates.
     */
    public final T get()
    {
        T value;
        try
        {
            value = retrieve(name);
        }
        catch (SecurityException ex)
        {
            // Retry with the caller's identity cleared
            long clearedId = Binder.clearCallingIdentity();
            try
            {
                value = retrieve(name);
            }
            finally
            {
                // Restored in finally so the caller's identity comes back even when the retry
                // throws.
                Binder.restoreCallingIdentity(clearedId);
            }
        }
        return value;
    }

    /**
     * Each getter gives its default when the value is absent or not of its type.
     */
    private interface Reader
    {
        public Integer getInteger(String name, Integer defaultValue);

        public Long getLong(String name, Long defaultValue);

        public String getString(String name, String defaultValue);
    }

}

package com.google.android.gms.b;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

public abstract class nf<T> {

    protected final String a;
    protected final T b;

    private T g = null;
    private static a d = null;
    private static int e = 0;
    private static final Object c = new Object();
    private static String f = "com.google.android.providers.gsf.permission.READ_GSERVICES";

    /**
     * Sets up the reading of named values from the Google services settings provider. Without
     * its read permission f, or where a value is absent or not of the asked type, a read gives
     * the default; a SecurityException from the provider reaches the caller of a().
     */
    public static void a(Context context)
    {
        synchronized (c)
        {
            if (d == null)
            {
                final ContentResolver resolver = context.getContentResolver();
                final Context application = context.getApplicationContext();
                d = new a() {
                    private String read(String name)
                    {
                        if (application.checkCallingOrSelfPermission(f) != PackageManager.PERMISSION_GRANTED)
                        {
                            return null;
                        }
                        Cursor cursor = resolver.query(Uri.parse("content://com.google.android.gsf.gservices"),
                                null, null, new String[] { name }, null);
                        if (cursor == null)
                        {
                            return null;
                        }
                        try
                        {
                            return cursor.moveToFirst() ? cursor.getString(1) : null;
                        }
                        finally
                        {
                            cursor.close();
                        }
                    }

                    @Override
                    public Integer a(String s, Integer defaultValue)
                    {
                        Long value = a(s, (Long) null);
                        return value == null || value.intValue() != value ? defaultValue : Integer.valueOf(value.intValue());
                    }

                    @Override
                    public Long a(String s, Long defaultValue)
                    {
                        String value = read(s);
                        try
                        {
                            return value == null ? defaultValue : Long.valueOf(value);
                        }
                        catch (NumberFormatException ex)
                        {
                            return defaultValue;
                        }
                    }

                    @Override
                    public String a(String s, String defaultValue)
                    {
                        String value = read(s);
                        return value == null ? defaultValue : value;
                    }
                };
            }
            // counts the set-ups
            e++;
        }
    }

    protected nf(String name, T defaultValue)
    {
        this.a = name;
        this.b = defaultValue;
    }

    /**
     * Each factory's subclass forwards name and default to the matching overload on d.
     */
    public static nf<Integer> a(String name, Integer defaultValue)
    {
        return new nf<Integer>(name, defaultValue) {
            @Override
            protected Integer a(String key)
            {
                return b(key);
            }

            protected Integer b(String key)
            {
                return d.a(a, b);
            }

        };
    }

    public static nf<Long> a(String name, Long defaultValue)
    {
        return new nf<Long>(name, defaultValue) {
            @Override
            protected Long a(String key)
            {
                return b(key);
            }

            protected Long b(String key)
            {
                return d.a(a, b);
            }

        };
    }

    public static nf<String> a(String name, String defaultValue)
    {
        return new nf<String>(name, defaultValue) {
            @Override
            protected String a(String key)
            {
                return b(key);
            }

            protected String b(String key)
            {
                return d.a(a, b);
            }

        };
    }

    protected abstract T a(String s);

    /**
     * Reads the value for name. If that throws SecurityException, the read is retried once with
     * the Binder calling identity cleared, so it runs as this process rather than the IPC caller.
     * A second SecurityException propagates.
     */
    public final T a()
    {
        Object obj;
        try
        {
            obj = a(a);
        }
        catch (SecurityException ex)
        {
            // Retry with the caller's identity cleared
            long clearedId;
            clearedId = Binder.clearCallingIdentity();
            try
            {
                obj = a(a);
            }
            finally
            {
                // Restored in finally so the caller's identity comes back even when the retry
                // throws.
                Binder.restoreCallingIdentity(clearedId);
            }
        }
        return (T)obj;
    }

    private interface a
    {
        public Integer a(String s, Integer defaultValue);

        public Long a(String s, Long defaultValue);

        public String a(String s, String defaultValue);
    }

}

package com.google.android.gms.b;

import android.os.Binder;

public abstract class nf<T> {

    protected final String a;
    protected final T b;

    private T g = null;
    private static a d = null;
    private static int e = 0;
    private static final Object c = new Object();
    private static String f = "com.google.android.providers.gsf.permission.READ_GSERVICES";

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

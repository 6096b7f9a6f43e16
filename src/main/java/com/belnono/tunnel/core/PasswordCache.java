package com.belnono.tunnel.core;

import android.content.Context;

/** The app's one password cache, made on the first call of init. */
public class PasswordCache {
    private static PasswordCache sInstance;

    private PasswordCache() {
    }

    public static synchronized PasswordCache init(Context context) {
        if (sInstance == null)
            sInstance = new PasswordCache();
        return sInstance;
    }
}

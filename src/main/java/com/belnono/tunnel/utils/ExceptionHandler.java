package com.belnono.tunnel.utils;

import android.app.Activity;
import android.util.Log;

/** Logs an uncaught exception's trace, then passes it on to the handler installed before. */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mPrevious;

    public ExceptionHandler(Activity activity) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Each onCreate installs one: chain to the original handler, not to an earlier ExceptionHandler.
        this.mPrevious = previous instanceof ExceptionHandler ? ((ExceptionHandler) previous).mPrevious : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("ExceptionHandler", Log.getStackTraceString(e));
        // With no earlier handler, the trace is only logged.
        if (this.mPrevious != null)
            this.mPrevious.uncaughtException(thread, e);
    }
}

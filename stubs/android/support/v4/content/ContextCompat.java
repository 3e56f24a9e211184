package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the support library's ContextCompat: only startForegroundService, handed on to
 * the framework's {@link Context#startForegroundService}.
 */
public class ContextCompat {

    public static void startForegroundService(Context context, Intent intent) {
        // Unlike the support class, there is no startService fallback below API 26.
        context.startForegroundService(intent);
    }
}

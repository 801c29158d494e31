package gr.garlanix.signage.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backstop for crashes of the player process. This class does two things:
 *
 *  - installs a default uncaught-exception handler that logs the crash to logcat and
 *    schedules a relaunch of the player after {@value #RELAUNCH_DELAY_MS} ms, then
 *    hands the crash on to the previous handler (or exits);
 *  - persists the last incident (crash or recorded action) in a small preferences
 *    file and returns it from {@link #last}.
 */
final class CrashGuard {
    private static final String TAG = "maiPlayer";
    private static final String FILE = "mai-player-crash";
    private static final String KEY_AT = "at";
    private static final String KEY_WHAT = "what";

    private static final long RELAUNCH_DELAY_MS = 3000;

    /**
     * Guarded by the class lock; a second install would otherwise wrap the first handler and
     * schedule two relaunches per crash.
     */
    private static boolean installed = false;

    private CrashGuard() {}

    /** Install the relaunching uncaught-exception handler (idempotent). */
    static synchronized void install(final Context app) {
        if (installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    Log.e(TAG, "uncaught on " + thread.getName() + ", relaunching", ex);
                    record(app, ex);
                    // Scheduled before the process goes down, so the relaunch outlives it.
                    Relaunch.schedule(app, RELAUNCH_DELAY_MS);
                } catch (RuntimeException ignored) {
                    // Best-effort: never let the guard itself mask the crash.
                }
                // The previous handler still runs, so normal crash handling happens too; with
                // none, exit status 2 ends the process.
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                } else {
                    System.exit(2);
                }
            }
        });
    }

    /** Persist an incident line. */
    static void record(Context app, String what) {
        try {
            // commit() rather than apply(): the write completes before returning, which matters
            // when the process is about to die.
            app.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_AT, System.currentTimeMillis())
                    .putString(KEY_WHAT, what)
                    .commit();
        } catch (RuntimeException ignored) {
        }
    }

    private static void record(Context app, Throwable ex) {
        String what = ex.getClass().getSimpleName();
        String msg = ex.getMessage();
        if (msg != null) {
            what += ": " + msg;
        }
        StackTraceElement[] stack = ex.getStackTrace();
        if (stack != null && stack.length > 0) {
            what += " @" + stack[0];
        }
        // Keeps the stored line to at most 500 characters.
        if (what.length() > 500) {
            what = what.substring(0, 500);
        }
        record(app, what);
    }

    /** The last recorded incident as `{at, what}`, or null when none. */
    static JSONObject last(Context app) {
        try {
            SharedPreferences prefs = app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
            long at = prefs.getLong(KEY_AT, 0);
            // at 0 means nothing was ever recorded.
            if (at == 0) {
                return null;
            }
            JSONObject out = new JSONObject();
            out.put(KEY_AT, at);
            out.put(KEY_WHAT, prefs.getString(KEY_WHAT, ""));
            return out;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }
}

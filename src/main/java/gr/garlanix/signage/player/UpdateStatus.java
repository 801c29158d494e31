package gr.garlanix.signage.player;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last self-update state (downloading, installing, installed, failed,
 * pending_confirmation), with the version it concerns, an operator message and the time,
 * kept in a small preferences file.
 */
final class UpdateStatus {
    private static final String FILE = "mai-player-update";
    private static final String KEY_VERSION = "version";
    private static final String KEY_STATE = "state";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_AT = "at";

    private UpdateStatus() {}

    /** Replace the stored state; commit() so it survives the process going down for the update. */
    static void set(Context context, String version, String state, String message) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString(KEY_VERSION, version)
                .putString(KEY_STATE, state)
                .putString(KEY_MESSAGE, message)
                .putLong(KEY_AT, System.currentTimeMillis())
                .commit();
    }

    /** The stored state as `{version, state, message, at}`, or null when none was set. */
    static JSONObject get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        long at = prefs.getLong(KEY_AT, 0);
        if (at == 0) {
            return null;
        }
        try {
            JSONObject out = new JSONObject();
            out.put(KEY_VERSION, prefs.getString(KEY_VERSION, null));
            out.put(KEY_STATE, prefs.getString(KEY_STATE, null));
            out.put(KEY_MESSAGE, prefs.getString(KEY_MESSAGE, null));
            out.put(KEY_AT, at);
            return out;
        } catch (JSONException e) {
            return null;
        }
    }
}

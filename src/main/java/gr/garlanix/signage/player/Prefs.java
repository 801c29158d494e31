package gr.garlanix.signage.player;

import android.content.Context;
import android.content.SharedPreferences;

/** The player's settings: the player backend URL, whose saving makes the device configured. */
final class Prefs {
    private static final String FILE = "mai-player-prefs";
    private static final String KEY_PLAYER_URL = "player_url";

    private Prefs() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The saved player URL, else the build's default. */
    static String playerUrl(Context context) {
        return prefs(context).getString(KEY_PLAYER_URL, BuildConfig.DEFAULT_PLAYER_URL);
    }

    static void setPlayerUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_PLAYER_URL, url).commit();
    }

    /** True once a player URL has been saved. */
    static boolean isConfigured(Context context) {
        return prefs(context).contains(KEY_PLAYER_URL);
    }
}

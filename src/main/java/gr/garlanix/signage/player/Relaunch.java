package gr.garlanix.signage.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Brings the player back after a delay, through an alarm that outlives this process. */
final class Relaunch {

    private Relaunch() {}

    /** One alarm (a later call replaces it) that starts PlayerActivity after delayMs. */
    static void schedule(Context context, long delayMs) {
        Intent player = new Intent(context, PlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent start = PendingIntent.getActivity(context, 0, player,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, start);
    }
}

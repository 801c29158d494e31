package gr.garlanix.signage.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/// Brings the player back after a reboot or a package update.
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        // Recorded even on an unconfigured device, before the early return below.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // The package update has finished; record the now-running version.
            UpdateStatus.set(context, BuildConfig.VERSION_NAME, "installed", null);
        }
        if (!Prefs.isConfigured(context)) return;
        // Only launch when no player is alive in this process.
        if (PlayerActivity.alive) return;
        Intent launch = new Intent(context, PlayerActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Launch failures are ignored. On API 29+, where background activity starts are
        // restricted, Relaunch is also scheduled 3000 ms later.
        try { context.startActivity(launch); } catch (RuntimeException ignored) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Relaunch.schedule(context, 3000L);
    }
}

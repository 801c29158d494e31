package gr.garlanix.signage.player;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/// Device admin component for the kiosk player.
public class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onDisabled(Context context, Intent intent) {
        // Admin rights were revoked: hand the screen back to the factory player.
        Kiosk.restoreFactoryPlayer(context);
        // Restore runs before returning, because once this callback returns the admin-only
        // DevicePolicyManager calls are no longer allowed.
        super.onDisabled(context, intent);
    }
}

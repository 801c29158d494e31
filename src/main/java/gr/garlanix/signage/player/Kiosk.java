package gr.garlanix.signage.player;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

/**
 * Device-owner configuration.
 *
 * <p>Everything here only takes effect when Android reports this app as the device owner.
 */
final class Kiosk {

    private Kiosk() {}

    private static final String TAG = "maiPlayer";

    // Preinstalled factory players that compete with ours; hidden while we are device owner.
    private static final String[] FACTORY_PLAYERS = {
            "cn.huidu.lcd.player",
    };

    /**
     * Long enough for the caller to report back before the device goes down.
     */
    private static final long REBOOT_DELAY_MS = 4000;

    /** Whether this app is the device owner; {@code false} on any error. */
    static boolean isDeviceOwner(Context context) {
        try {
            DevicePolicyManager dpm =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The service can be null, which counts as not device owner.
            return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Register OUR home activity as the preferred HOME activity, so a tap on the Home key opens the
     * player instead of whichever launcher is installed.
     *
     * <p>A no-op without device-owner status.
     */
    static void claimHome(Context context) {
        if (!isDeviceOwner(context)) return;
        try {
            DevicePolicyManager dpm =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(context, AdminReceiver.class);
            ComponentName home = new ComponentName(context, HomeActivity.class);

            // MAIN with HOME and DEFAULT is what the Home key resolves, so this filter captures
            // it.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // A persistent preferred activity outranks the user's launcher choice and stays until
            // the admin clears it.
            dpm.addPersistentPreferredActivity(admin, filter, home);

            // Lock-task packages are whitelisted as well, so lock task mode can be entered silently.
            dpm.setLockTaskPackages(admin, new String[]{context.getPackageName()});
        } catch (RuntimeException e) {
            Log.w(TAG, "device owner, but could not claim home: " + e);
        }
    }

    /**
     * Take the factory player out of the running by hiding it.
     *
     * <p>Idempotent and a no-op without device-owner status.
     */
    static void quietFactoryPlayer(Context context) {
        if (!isDeviceOwner(context)) return;
        DevicePolicyManager dpm = dpm(context);
        ComponentName admin = admin(context);
        for (String pkg : FACTORY_PLAYERS) {
            try {
                // Already hidden packages are skipped, so repeated calls neither re-hide nor log
                // again.
                if (dpm.isApplicationHidden(admin, pkg)) continue;
                // A false result means nothing was hidden, so only real changes are logged.
                if (dpm.setApplicationHidden(admin, pkg, true)) {
                    Log.i(TAG, "device owner: hid factory player " + pkg);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "could not hide " + pkg + ": " + e);
            }
        }
    }

    /** Hand the factory player back. */
    static void restoreFactoryPlayer(Context context) {
        // Not gated on device ownership; without it the policy calls throw and each package is
        // only logged.
        DevicePolicyManager dpm = dpm(context);
        ComponentName admin = admin(context);
        for (String pkg : FACTORY_PLAYERS) {
            try {
                if (dpm.isApplicationHidden(admin, pkg)) {
                    dpm.setApplicationHidden(admin, pkg, false);
                    Log.i(TAG, "restored factory player " + pkg);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "could not restore " + pkg + ": " + e);
            }
        }
    }

    private static DevicePolicyManager dpm(Context ctx) {
        return (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private static ComponentName admin(Context ctx) {
        return new ComponentName(ctx, AdminReceiver.class);
    }

    /** Grant ourselves location — silently and without asking. Device owner only. */
    static boolean grantLocation(Context context) {
        if (!isDeviceOwner(context)) return false;
        try {
            DevicePolicyManager dpm = dpm(context);
            ComponentName admin = admin(context);
            String pkg = context.getPackageName();
            // A false return means the platform refused the grant; no exception is thrown for
            // that.
            boolean coarse = dpm.setPermissionGrantState(admin, pkg,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            boolean fine = dpm.setPermissionGrantState(admin, pkg,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            // Do not assert success that the OS did not confirm
            if (!coarse || !fine) {
                Log.w(TAG, "device owner, but the platform refused the location grant"
                        + " (coarse=" + coarse + ", fine=" + fine + ")");
            }
            // grants do not turn the master location setting on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // setLocationEnabled exists from API 30; on older releases the master switch is
                // left as is.
                dpm.setLocationEnabled(admin, true);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "device owner, but could not grant location: " + e);
        }
        // True means the device-owner path was taken, not that both grants held.
        return true;
    }

    /** Grant ourselves the camera silently. Device owner only. */
    static void grantCamera(Context context) {
        if (!isDeviceOwner(context)) return;
        try {
            dpm(context).setPermissionGrantState(admin(context), context.getPackageName(),
                    Manifest.permission.CAMERA,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (RuntimeException e) {
            Log.w(TAG, "device owner, but could not grant camera: " + e);
        }
    }

    /**
     * Grant ourselves read access to media silently: the media permissions on Android 13+,
     * external storage before that. Device owner only.
     */
    static void grantStorage(Context context) {
        if (!isDeviceOwner(context)) return;
        // Android 13 (API 33) split storage into per-media permissions, so the older one no longer
        // covers images and video.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{"android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_VIDEO"}
                : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        for (String permission : permissions) {
            try {
                dpm(context).setPermissionGrantState(admin(context), context.getPackageName(),
                        permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            } catch (RuntimeException e) {
                Log.w(TAG, "device owner, but could not grant " + permission + ": " + e);
            }
        }
    }

    /** Reboot the whole device. Device owner only. */
    static boolean reboot(Context context) {
        // Without device ownership nothing is scheduled and the caller gets false.
        if (!isDeviceOwner(context)) return false;
        // Delayed, on the main thread, so the caller can finish before the device goes down.
        DevicePolicyManager dpm = dpm(context);
        ComponentName admin = admin(context);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dpm.reboot(admin);
                } catch (RuntimeException e) {
                    Log.w(TAG, "device owner, but reboot refused: " + e);
                }
            }
        }, REBOOT_DELAY_MS);
        // True means the reboot is scheduled; a refusal surfaces only in the log four seconds
        // later.
        return true;
    }

    /**
     * Set the system screen brightness to a percentage.
     *
     * <p>Uses the device-owner system-setting path on Android 9+, otherwise the WRITE_SETTINGS
     * path when that has been granted.
     *
     * @return {@code true} when the value was pushed; {@code false} when no path was available.
     */
    static boolean setSystemBrightness(Context context, int percent) {
        // Percent maps onto 0..255 and is clamped, e.g. 50 gives 127.5, rounded to 128; 150 gives
        // 255; -10 gives 0.
        int raw = Math.max(0, Math.min(255, Math.round(percent * 255f / 100f)));
        try {
            // setSystemSetting needs API 28 and device ownership; otherwise the WRITE_SETTINGS
            // path is tried.
            if (isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DevicePolicyManager dpm = dpm(context);
                ComponentName admin = admin(context);
                // switch to manual mode first or automatic brightness overrides the raw value
                dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        String.valueOf(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
                dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS, String.valueOf(raw));
                return true;
            }
            // Same two writes in the same order, through the user-granted settings permission.
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, raw);
                return true;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "could not set system brightness: " + e);
        }
        // Reached when neither path is available or either write threw.
        return false;
    }
}

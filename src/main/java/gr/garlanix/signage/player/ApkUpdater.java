package gr.garlanix.signage.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/// Self-update over the air.
///
/// [start] downloads an APK into the app cache, verifies its sha256, and hands
/// it to the OS installer. Once the package is replaced, [BootReceiver] records
/// the installed version and brings the player back up — so this is a
/// fire-and-forget call.
final class ApkUpdater {
    private static final String TAG = "maiPlayer";

    private ApkUpdater() {}

    /// Download + verify + stage [url] for install. Status transitions run on a
    /// background thread: downloading -> installing -> installed (next launch)
    /// or failed. Returns immediately.
    static boolean start(Context ctx, String url, String sha256, String version) {
        // Set before the worker starts, so a caller reading UpdateStatus right after start always
        // sees "downloading".
        UpdateStatus.set(ctx, version, "downloading", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File apk = download(ctx, url, sha256);
                    // Null means only a hash mismatch; network, HTTP and file errors throw into
                    // the catch below instead.
                    if (apk == null) { // sha256 mismatch
                        UpdateStatus.set(ctx, version, "failed",
                                "Το αρχείο που κατέβηκε δεν ταιριάζει με το sha256 — απορρίφθηκε.");
                        return;
                    }
                    Log.i(TAG, "update " + version + " downloaded and verified; installing");
                    UpdateStatus.set(ctx, version, "installing", null);
                    install(ctx, apk, version);
                } catch (Exception e) {
                    Log.e(TAG, "update failed: " + e);
                    UpdateStatus.set(ctx, version, "failed", "Η λήψη ή η εγκατάσταση απέτυχε: " + e.getMessage());
                }
            }
        }, "mai-apk-update").start();
        // Always true. The outcome is reported only through UpdateStatus.
        return true;
    }

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /// Stream the APK to cache, hashing as it goes; returns null (and deletes
    /// the file) when the hash doesn't match. Throws on I/O / HTTP errors.
    private static File download(Context ctx, String url, String expectedSha256) throws Exception {
        // Fixed name, so each download overwrites the previous one in the cache.
        File out = new File(ctx.getCacheDir(), "mai-update.apk");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setInstanceFollowRedirects(true);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
                os.write(buf, 0, n);
            }
        } finally {
            c.disconnect();
        }
        // hex yields lowercase. The comparison ignores case and trims whitespace around the
        // expected value. A null expected hash throws here and ends up as "failed".
        String got = hex(md.digest());
        if (!got.equalsIgnoreCase(expectedSha256.trim())) {
            Log.e(TAG, "update rejected: sha256 " + got + " != expected " + expectedSha256);
            out.delete();
            return null;
        }
        return out;
    }

    /// Hand the verified APK to PackageInstaller; the install result is
    /// delivered to PlayerActivity.
    private static void install(Context ctx, File apk, String version) throws Exception {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request an install without user confirmation where the OS allows it.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream os = session.openWrite("mai-player.apk", 0, apk.length())) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                session.fsync(os);
            } catch (Exception e) {
                // Drop the staged session and its data; closing alone would leave them behind.
                session.abandon();
                throw e;
            }
            // FLAG_MUTABLE is required from API 31 because the installer adds its result extras to
            // this intent when it fires.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Request code 0 with FLAG_UPDATE_CURRENT means a later update reuses this
            // PendingIntent and replaces its VERSION extra.
            PendingIntent status = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, PlayerActivity.class)
                            .setAction(InstallReceiver.ACTION_INSTALL_STATUS)
                            .setPackage(ctx.getPackageName())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(InstallReceiver.EXTRA_VERSION, version),
                    flags);
            // commit returns at once. Success or failure reaches PlayerActivity through the
            // INSTALL_STATUS intent.
            session.commit(status.getIntentSender());
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xf after the shift drops sign extension. For example, byte 0xF0 (-16) >> 4 is
            // -1, masked to 15, giving "f0".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}

package gr.garlanix.signage.player;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// On-device player-bundle updater (the second OTA path, independent of the
/// native APK updater).
///
/// It compares the active bundle's bundle.json `builtAt` against the server's.
/// When the server copy is newer it downloads every file into a fresh version
/// directory under filesDir, verifies each file's sha256, flips the `active`
/// marker, and prunes the old version.
///
/// Failures are non-fatal: the marker only flips once every file verified, and
/// the player carries on with whatever bundle it had.
final class BundleUpdater {
    private static final String TAG = "maiPlayer";

    /// Marker file naming the active version directory.
    private static final String MARKER = "active";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long MAX_FILE_BYTES = 32L * 1024 * 1024; // safety cap

    interface Listener {
        void onBundleActivated(String version);
    }

    private final Context context;
    private final File root; // filesDir/player-bundle/

    BundleUpdater(Context context) {
        this.context = context.getApplicationContext();
        this.root = new File(context.getFilesDir(), "player-bundle");
    }

    /// Version of the currently-active bundle (bundle.json `version`), or null
    /// when it can't be read.
    static String activeVersion(Context ctx) {
        try {
            File active = activeDir(ctx);
            String manifest;
            if (active != null) {
                manifest = readFile(new File(active, "bundle.json"));
            } else {
                try (InputStream in = ctx.getAssets().open("bundle.json")) {
                    manifest = new String(readAll(in), StandardCharsets.UTF_8);
                }
            }
            // A manifest without "version" yields null, the same as an unreadable one.
            return manifest == null ? null : new JSONObject(manifest).optString("version", null);
        } catch (IOException | RuntimeException | JSONException ignored) {
            return null;
        }
    }

    /// Directory of the currently-active version, or null to use the APK asset.
    static File activeDir(Context ctx) {
        File root = new File(ctx.getFilesDir(), "player-bundle");
        String active = readFile(new File(root, MARKER));
        // A missing or empty marker falls back to the bundle packaged in the APK assets.
        if (active == null || active.isEmpty()) return null;
        File dir = new File(root, active.trim());
        // A marker naming a directory without index.html also counts as no bundle, so a partly
        // written version is never served.
        return new File(dir, "index.html").isFile() ? dir : null;
    }

    /// Check whether a newer bundle is available and, if so, download + activate
    /// it. When a newer bundle is activated, [listener] is invoked with its
    /// version. Runs off the caller's thread; never throws.
    void check(String baseUrl, Listener listener) {
        if (baseUrl == null || baseUrl.isEmpty()) return;
        new Thread(() -> {
            try {
                runCheck(baseUrl, listener);
            } catch (Exception e) { // network down, manifest bad, hash mismatch…
                Log.w(TAG, "bundle check failed: " + e);
            }
        }, "mai-bundle-update").start();
    }

    private void runCheck(String baseUrl, Listener listener) throws Exception {
        String prefix = baseUrl.replaceAll("/+$", "") + "/player/";

        // 1. Fetch the server manifest.
        byte[] manifestBytes = fetch(prefix + "bundle.json");
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        String version = manifest.getString("version");
        // A missing builtAt reads as 0, so such a manifest is skipped whenever the current builtAt
        // is 0 or more.
        long serverBuiltAt = manifest.optLong("builtAt", 0);

        // 2. Skip if we already run this build (or newer).
        long currentBuiltAt = currentBuiltAt();
        // Only builtAt decides. The version string is never compared, and an equal timestamp is
        // skipped.
        if (serverBuiltAt <= currentBuiltAt) return;

        // 3. Download every file into a version dir, verifying sha256.
        File versionDir = safeChild(root, version);
        // safeChild alone would accept "a/b". The parent check also requires the version to be a
        // direct child of root, so a version of "." or "" is rejected.
        if (versionDir == null
                || !root.getCanonicalFile().equals(versionDir.getCanonicalFile().getParentFile())) {
            throw new IOException("unsafe version in bundle: " + version);
        }
        // A newer build that keeps the active version's name goes to a directory of its own, so
        // the live bundle is neither overwritten nor deleted on a hash mismatch.
        File active = activeDir(context);
        String dirName = version;
        if (active != null && active.getCanonicalFile().equals(versionDir.getCanonicalFile())) {
            dirName = versionDir.getName() + "-" + serverBuiltAt;
            versionDir = new File(root, dirName);
        }
        versionDir.mkdirs();
        JSONArray files = manifest.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            String path = f.getString("path");
            File out = safeChild(versionDir, path);
            if (out == null) throw new IOException("unsafe path in bundle: " + path);
            byte[] data = fetch(prefix + path);
            // A file entry without "sha256" or "path" throws JSONException, which check logs.
            if (!sha256(data).equalsIgnoreCase(f.getString("sha256"))) {
                // Any other failure leaves a partial directory. The marker never points at it, and
                // prune removes it after the next successful activation.
                deleteRecursively(versionDir); // leave no half-good copy behind
                throw new IOException("sha mismatch for " + path);
            }
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(data);
            }
        }
        // Stash the manifest beside the files, then flip the marker.
        try (OutputStream os = new FileOutputStream(new File(versionDir, "bundle.json"))) {
            os.write(manifestBytes);
        }
        File marker = new File(root, MARKER);
        // Flipped last: activeDir switches only after every file and the manifest are on disk.
        try (OutputStream os = new FileOutputStream(marker)) {
            os.write(dirName.getBytes(StandardCharsets.UTF_8));
        }
        // Deletes every other directory, including the previously active one, so at most one
        // version remains.
        prune(dirName);
        Log.i(TAG, "player bundle " + version + " active (" + files.length() + " files)");
        // Runs on the mai-bundle-update thread, not the caller's.
        listener.onBundleActivated(version);
    }

    private long currentBuiltAt() {
        File active = activeDir(context);
        if (active != null) {
            String m = readFile(new File(active, "bundle.json"));
            if (m != null) {
                // A corrupt active manifest falls through to the asset's builtAt.
                try { return new JSONObject(m).optLong("builtAt", 0); } catch (Exception ignored) {}
            }
        }
        try (InputStream in = context.getAssets().open("bundle.json")) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).optLong("builtAt", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    private void prune(String keep) {
        File[] dirs = root.listFiles();
        if (dirs == null) return;
        for (File d : dirs) {
            if (d.isDirectory() && !d.getName().equals(keep)) deleteRecursively(d);
        }
    }

    private byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setInstanceFollowRedirects(true);
        try (InputStream in = c.getInputStream()) {
            return readAll(in);
        } finally {
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(chunk)) > 0) {
            total += n;
            // The cap applies per stream (32 MiB = 33,554,432 bytes): each fetched file, the
            // manifest, and every local readFile.
            if (total > MAX_FILE_BYTES) throw new IOException("bundle file too large");
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /// Resolve `path` under `dir`, refusing anything that escapes it (zip-slip
    /// style guard against a hostile manifest).
    private static File safeChild(File dir, String path) throws IOException {
        File out = new File(dir, path);
        String base = dir.getCanonicalPath() + File.separator;
        // The trailing separator stops a sibling such as "player-bundle2" from passing as inside
        // "player-bundle". It also rejects a path that resolves to dir itself.
        return out.getCanonicalPath().startsWith(base) ? out : null;
    }

    private static String readFile(File f) {
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file gives null, which callers treat as "no bundle".
            return null;
        }
    }

    private static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        // listFiles returns null for a plain file, which ends the recursion.
        if (kids != null) for (File k : kids) deleteRecursively(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    private static String sha256(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder(64);
            for (byte b : md.digest(bytes)) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // Every Java platform must support SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Drives the page bridge `maiPlayer` end to end on Robolectric: each test starts a player, pulls
 * the Bridge back out of its WebView and checks the JSON or boolean the page would see, changing
 * the host (camera, storage volumes, device owner, app ops, installer) between calls. Replies are
 * parsed with JSONObject, so key order never matters except where a whole array string is
 * compared. Persistent state such as UpdateStatus and CrashGuard is read back straight from the
 * application context after each call.
 */
package gr.garlanix.signage.player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String LICENCE = "{\"screen\":\"lobby\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The WebView keeps the object passed to addJavascriptInterface, so the shadow returns the
     * very Bridge the page would call.
     */
    static Bridge bridgeOf(PlayerActivity player) {
        return (Bridge) shadowOf(PlayerBasicsTest.webOf(player)).getJavascriptInterface("maiPlayer");
    }

    /**
     * Throws if no update state has been set, since get returns null then.
     */
    private String updateState() throws Exception {
        return UpdateStatus.get(app).getString("state");
    }

    /** A stand-in MediaStore: a stick with two images, a video and a licence file. */
    public static class Media extends ContentProvider {
        /**
         * Columns are id, display name, mime type and kind; the kind picks which query path
         * segment a row answers to, and "file" rows are found by name instead.
         */
        static final String[][] ROWS = {{"1", "a.jpg", "image/jpeg", "images"},
                {"2", "b.png", "image/png", "images"}, {"3", "c.mp4", "video/mp4", "video"},
                {"4", "mai-screen-licence.json", "application/json", "file"}};

        /**
         * Licence rows hold LICENCE, every other row holds its own file name, so "c.mp4" is 5
         * bytes long and the size the listing reports is 5.
         */
        static byte[] data(String[] row) {
            return (row[3].equals("file") ? LICENCE : row[1]).getBytes(UTF_8);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The cursor takes whatever columns the caller asked for, in that order.
            MatrixCursor cursor = new MatrixCursor(columns);
            String kind = uri.getPathSegments().get(1);
            for (String[] row : ROWS) {
                // For kind "file" a row must have the display name given as the first selection
                // argument; otherwise its kind column must equal the path segment, so an "images"
                // query yields rows 1 and 2 only.
                if (kind.equals("file") ? !row[1].equals(args[0]) : !kind.equals(row[3])) continue;
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // _id, _display_name and mime_type map to row positions 0 to 2; any other
                    // column requested gets the byte length of the row's data.
                    int at = java.util.List.of("_id", "_display_name", "mime_type").indexOf(columns[i]);
                    values[i] = at < 0 ? data(row).length : row[at];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            for (String[] row : ROWS) {
                // Rows are matched on the id at the end of the content URI; an id no row has, such
                // as 9, falls through to the FileNotFoundException below.
                if (!row[0].equals(String.valueOf(ContentUris.parseId(uri)))) continue;
                try {
                    // The content goes into a fresh temp file each time, because a
                    // ParcelFileDescriptor needs a real file to open.
                    File file = File.createTempFile("media", row[1]);
                    Files.write(file.toPath(), data(row));
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (java.io.IOException e) {
                    throw new FileNotFoundException(e.toString());
                }
            }
            throw new FileNotFoundException(uri.toString());
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
    }

    @Test
    public void statusReportsVersionsConfigurationUpdateAndIncident() throws Exception {
        Bridge bridge = bridgeOf(StartupTest.start());
        JSONObject status = new JSONObject(bridge.status());
        assertEquals(BuildConfig.VERSION_NAME, status.getString("version"));
        assertEquals("0.0.0-apk", status.getString("bundle"));
        assertFalse(status.getBoolean("configured"));
        assertFalse(status.getBoolean("deviceOwner"));
        assertFalse(status.has("update") || status.has("incident"));

        bridge.setPlayerUrl("http://127.0.0.1:1");
        UpdateStatus.set(app, "0.4.24", "downloading", null);
        CrashGuard.record(app, "boom");
        status = new JSONObject(bridge.status());
        assertTrue(status.getBoolean("configured"));
        assertEquals("downloading", status.getJSONObject("update").getString("state"));
        assertEquals("boom", status.getJSONObject("incident").getString("what"));
    }

    /** A camera whose onOpened waits for the test, so it can arrive after the caller gave up. */
    @Implements(CameraManager.class)
    public static class LateCamera extends ShadowCameraManager {
        /**
         * Held shut until the test releases it, so onOpened can be delayed past the moment the
         * snapshot caller gives up.
         */
        static final CountDownLatch late = new CountDownLatch(1);
        static CameraDevice opened;

        @Implementation
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String id, CameraDevice.StateCallback callback,
                Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
            // The callbacks after onOpened (onClosed) run at once: the camera thread has quit.
            return opened = super.openCameraDeviceUserAsync(id, callback, call -> {
                // opened is assigned only after super returns, so a callback delivered during the
                // open call (onOpened) sees null and is parked on the real executor behind the
                // latch, while later callbacks run inline.
                if (opened != null) call.run();
                else executor.execute(() -> {
                    try {
                        late.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    call.run();
                });
            }, uid, oomScoreOffset, rotationOverride);
        }
    }

    @Test
    @Config(shadows = LateCamera.class)
    public void snapshotTellsAMissingCameraFromAMissingGrant() throws Exception {
        Bridge bridge = bridgeOf(StartupTest.start());
        // The device reports no camera feature yet, so capture fails before any permission check.
        assertEquals("no_camera", new JSONObject(bridge.snapshot("back", 640, 80)).getString("error"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        JSONObject answer = new JSONObject(bridge.snapshot("back", 640, 80));
        // With the feature on but CAMERA ungranted, the code and message are reported separately
        // in the error JSON.
        assertEquals("permission_pending", answer.getString("error"));
        assertEquals("CAMERA not granted", answer.getString("message"));

        // The caller gives up (interrupted, as at the deadline) before the camera opens: the
        // camera is closed once it has opened.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Setting the interrupt flag before the call makes the capture stop waiting at once, while
        // the camera's onOpened is still held by the latch.
        Thread.currentThread().interrupt();
        assertEquals("interrupted", new JSONObject(bridge.snapshot("back", 640, 80)).getString("message"));
        // Thread.interrupted both checks that the flag was left set and clears it, so the later
        // join is not interrupted in turn.
        assertTrue(Thread.interrupted());
        LateCamera.late.countDown();
        StartupTest.join("mai-camera");
        // The camera opened after the caller had gone must have been closed, so building a request
        // on it throws.
        assertThrows(IllegalStateException.class,
                () -> LateCamera.opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    @Test
    public void usbStickFilesAreListedAndStreamedToThePage() throws Exception {
        PlayerActivity player = StartupTest.start();
        Bridge bridge = bridgeOf(player);
        // With no removable volume mounted, the state is just the present flag.
        assertEquals("{\"present\":false}", bridge.usbState());

        File root = app.getCacheDir();
        // A removable, mounted volume rooted at the cache directory; the positional arguments
        // follow the StorageVolume constructor.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("stick",
                root, root, "USB", false, true, false, false, false, 0, Process.myUserHandle(), null,
                "1234-ABCD", Environment.MEDIA_MOUNTED));
        // Registers Media under the authority "media", so resolver queries for that authority
        // reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        JSONObject state = new JSONObject(bridge.usbState());
        // Only the two images and the video are listed; the licence row is reported separately
        // through the licence key. The escaped slashes come from JSONObject quoting.
        assertEquals("[{\"id\":1,\"name\":\"a.jpg\",\"mime\":\"image\\/jpeg\",\"bytes\":5,\"video\":false},"
                + "{\"id\":2,\"name\":\"b.png\",\"mime\":\"image\\/png\",\"bytes\":5,\"video\":false},"
                + "{\"id\":3,\"name\":\"c.mp4\",\"mime\":\"video\\/mp4\",\"bytes\":5,\"video\":true}]",
                state.getJSONArray("files").toString());
        assertEquals(LICENCE, state.getString("licence"));

        WebView web = PlayerBasicsTest.webOf(player);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Video 3's stream carries Media's data for that row, the bytes of its name.
        assertArrayEquals("c.mp4".getBytes(UTF_8), client.shouldInterceptRequest(web,
                request("https://usb.invalid/video/3")).getData().readAllBytes());
        // Id 9 exists in no row, and the interceptor answers null, leaving the request to the
        // WebView.
        assertNull(client.shouldInterceptRequest(web, request("https://usb.invalid/image/9")));
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the Uri; PlayerActivity's interceptor only calls
        // getUrl, so no other method's return type matters.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void rebootIsTheDeviceOwnersAndRecorded() throws Exception {
        Bridge bridge = bridgeOf(StartupTest.start());
        // Without device ownership no reboot is scheduled and, as Bridge.reboot shows, nothing is
        // recorded.
        assertFalse(bridge.reboot());
        assertNull(CrashGuard.last(app));
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        assertTrue(bridge.reboot());
        assertEquals("reboot requested", CrashGuard.last(app).getString("what"));
    }

    @Test
    public void brightnessIsSetInPercentWhereSettingsMayBeWritten() throws Exception {
        Bridge bridge = bridgeOf(StartupTest.start());
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for WRITE_SETTINGS stands for a package that may not write system settings.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertFalse(bridge.setBrightness(50));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        assertTrue(bridge.setBrightness(50));
        ContentResolver settings = app.getContentResolver();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // 50 percent becomes 128 on the 0–255 brightness scale, half of 255 rounded up.
        assertEquals(128, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void anApkUpdateIsDownloadedVerifiedAndInstalled() throws Exception {
        byte[] apk = "an APK".getBytes(UTF_8);
        // The server is built but not yet started, so the download cannot finish before the
        // downloading state is checked.
        HttpServer server = StartupTest.serve(Map.of("/p.apk", apk), new ArrayList<>());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.apk";
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
        Bridge bridge = bridgeOf(player.get());
        // The expected hash is computed from the same bytes the server will send.
        assertTrue(bridge.updateApk(url, StartupTest.sha256(apk), "0.4.24"));
        assertEquals("downloading", updateState());
        server.start();
        StartupTest.join("mai-apk-update");
        assertEquals("installing", updateState());

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Robolectric's installer succeeds only for a session it is told to; the update is
        // expected to have opened exactly one.
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        // Robolectric's installer sends the status intent without the verdict that a device's
        // installer fills in; the test adds it.
        player.newIntent(shadowOf(app).getNextStartedActivity()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("installed", updateState());
        assertEquals("0.4.24", UpdateStatus.get(app).getString("version"));

        // A hash that cannot match the download makes the updater reject the file after
        // downloading it.
        bridge.updateApk(url, "00", "0.4.25");
        StartupTest.join("mai-apk-update");
        // Stopped only after the second download's thread has been joined.
        server.stop(0);
        assertEquals("failed", updateState());
        // The failure message stored for the operator, expected verbatim.
        assertEquals("Το αρχείο που κατέβηκε δεν ταιριάζει με το sha256 — απορρίφθηκε.",
                UpdateStatus.get(app).getString("message"));
    }
}

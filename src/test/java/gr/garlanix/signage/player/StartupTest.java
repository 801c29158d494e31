/*
 * Tests player startup under Robolectric: bundle updates fetched from a local HTTP server,
 * device-owner kiosk lockdown, handing the factory player back, crash recording with a relaunch
 * alarm, and the location probe. The static helpers are shared with other tests; SerialTest calls
 * start() for its Bridge. start() builds PlayerActivity, waits for its "mai-bundle-update" threads
 * and idles the main looper, so each call reruns the bundle check against whatever backend() last
 * set up. backend() starts one server per test on first use, points the player URL at it and
 * replaces the manifest. stopServer() stops that server after each test.
 */
package gr.garlanix.signage.player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Versions unpack into subdirectories here, such as 7/index.html, and the file "active" names
     * the live version.
     */
    private final File bundles = new File(app.getFilesDir(), "player-bundle");
    /**
     * Keyed by request path. The handler looks it up on each request, so a test can change a file
     * between two starts.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private final List<String> requested = new ArrayList<>();
    private HttpServer server;

    /** A server on 127.0.0.1, not yet started, that serves files and notes each path asked for. */
    static HttpServer serve(Map<String, byte[]> files, List<String> requested) throws Exception {
        // Port 0 lets the system pick a free port, which backend() reads back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body; otherwise the exact length is declared
            // before the bytes are written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        return server;
    }

    static String sha256(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %064x pads with zeros. A digest whose first byte
        // is 0x00 still gives 64 hex digits, matching a full hex hash.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    static String lastUrl(PlayerActivity player) {
        // The last URL loaded into the view returned by PlayerBasicsTest.webOf, which shows
        // whether the asset page or a bundle is live.
        return shadowOf(PlayerBasicsTest.webOf(player)).getLastLoadedUrl();
    }

    /** Starts the player and waits for its bundle check to end and its reload to run. */
    static PlayerActivity start() throws Exception {
        // setup() takes the activity through create, start and resume, which starts the bundle
        // check.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        join("mai-bundle-update");
        return player;
    }

    /** Waits for the player's worker threads of that name, then runs what they posted. */
    static void join(String name) throws Exception {
        // Each thread with that name is joined for up to 10 seconds. If none exists, for example
        // because it has already ended, the loop waits for nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) t.join(10_000);
        }
        // Runs what the workers posted to the main thread, such as the reload, so the asserts
        // after start() see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a private static boolean by reflection. The tests use it to set CrashGuard.installed
     * and LocationProbe.scheduled to false before starting the player, since static fields keep
     * values from earlier tests.
     */
    static void setStatic(Class<?> owner, String name, boolean value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    /**
     * For example, backend("7", 5, sha) serves a manifest for version 7, built at 5, listing
     * index.html with that hash. Files themselves go into served separately.
     */
    private void backend(String version, long builtAt, String sha) throws Exception {
        if (server == null) {
            server = serve(served, requested);
            server.start();
        }
        Prefs.setPlayerUrl(app, "http://127.0.0.1:" + server.getAddress().getPort());
        served.put("/player/bundle.json", ("{\"version\":\"" + version + "\",\"builtAt\":" + builtAt
                + ",\"files\":[{\"path\":\"index.html\",\"sha256\":\"" + sha + "\"}]}").getBytes(UTF_8));
        // Each start() then logs only its own requests, which the stale-bundle check compares
        // against.
        requested.clear();
    }

    /** The device owner takes over from a factory player that is installed. */
    private ComponentName owner() {
        // Installs the factory player's package so the device owner has something to hide and
        // later restore.
        PackageInfo factory = new PackageInfo();
        factory.packageName = "cn.huidu.lcd.player";
        shadowOf(app.getPackageManager()).installPackage(factory);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // Makes AdminReceiver the device owner, which the lockdown and hand-back tests rely on.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        return admin;
    }

    @After
    public void stopServer() {
        // stop(0) closes at once, without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    @Test
    public void aNewerBundleIsDownloadedActivatedAndShown() throws Exception {
        byte[] page = "<h1>bundle 7</h1>".getBytes(UTF_8);
        served.put("/player/index.html", page);
        // The hash matches page, so the download passes its check and version 7 becomes active.
        backend("7", 5, sha256(page));
        PlayerActivity player = start();
        File index = new File(bundles, "7/index.html");
        assertArrayEquals(page, Files.readAllBytes(index.toPath()));
        assertEquals("7", Files.readString(new File(bundles, "active").toPath()));
        assertEquals(Uri.fromFile(index).toString(), lastUrl(player));
        assertEquals("7", BundleUpdater.activeVersion(app));

        // A newer build under the same version: one that fails its hash leaves the live bundle
        // whole, a good one is shown.
        backend("7", 6, sha256("something else".getBytes(UTF_8)));
        // Same version with a later builtAt but a hash that fails. The next assert shows the live
        // index.html is unchanged.
        start();
        assertArrayEquals(page, Files.readAllBytes(index.toPath()));
        byte[] rebuilt = "<h1>bundle 7, rebuilt</h1>".getBytes(UTF_8);
        served.put("/player/index.html", rebuilt);
        backend("7", 6, sha256(rebuilt));
        player = start();
        // The path comes from activeDir(), not 7/index.html, so the test does not assume where the
        // rebuilt bundle is stored.
        index = new File(BundleUpdater.activeDir(app), "index.html");
        assertEquals(Uri.fromFile(index).toString(), lastUrl(player));
        assertArrayEquals(rebuilt, Files.readAllBytes(index.toPath()));
        assertEquals("7", BundleUpdater.activeVersion(app));
    }

    @Test
    public void badOrStaleBundlesAreNotActivated() throws Exception {
        byte[] page = "<h1>bundle 7</h1>".getBytes(UTF_8);
        served.put("/player/index.html", page);
        // A hash mismatch leaves the player on the packaged asset page and leaves no version
        // directory behind.
        backend("7", 5, sha256("something else".getBytes(UTF_8)));
        assertEquals("file:///android_asset/index.html", lastUrl(start()));
        assertFalse(new File(bundles, "7").exists());

        // As a path, "../x" would resolve to filesDir/x. It is not created, and the active version
        // stays the APK default "0.0.0-apk".
        backend("../x", 5, sha256(page));
        start();
        assertFalse(new File(app.getFilesDir(), "x").exists());
        assertEquals("0.0.0-apk", BundleUpdater.activeVersion(app));

        // With builtAt 0, only the manifest path is requested, so no file download is attempted
        // and no version directory appears.
        backend("7", 0, sha256(page));
        start();
        assertEquals(List.of("/player/bundle.json"), requested);
        assertFalse(new File(bundles, "7").exists());
    }

    @Test
    public void asDeviceOwnerThePlayerLocksTheKioskDown() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        String pkg = app.getPackageName();
        // Before any device owner exists, there is no persistent home, no lock task, no hidden
        // package and no granted camera permission.
        PlayerActivity player = start();
        List<ComponentName> homes = new ArrayList<>();
        // Fills homes with the activities registered as persistent preferred for this package.
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(new ArrayList<>(), homes, pkg);
        assertTrue(homes.isEmpty());
        assertFalse(shadowOf(player).isLockTask());
        assertFalse(shadowOf(dpm).wasPackageEverHidden("cn.huidu.lcd.player"));
        assertFalse(shadowOf(dpm).isPermissionGranted(pkg, Manifest.permission.CAMERA));

        owner();
        // Rerunning startup as device owner must hide the factory player, make HomeActivity the
        // home, permit and enter lock task, and grant the camera and fine-location permissions.
        player = start();
        assertTrue(dpm.isApplicationHidden(admin, "cn.huidu.lcd.player"));
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(new ArrayList<>(), homes, pkg);
        assertEquals(List.of(new ComponentName(app, HomeActivity.class)), homes);
        assertTrue(dpm.isLockTaskPermitted(pkg));
        assertTrue(shadowOf(player).isLockTask());
        assertTrue(shadowOf(dpm).isPermissionGranted(pkg, Manifest.permission.CAMERA));
        assertTrue(shadowOf(dpm).isPermissionGranted(pkg, Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void revokingAdminRightsHandsTheFactoryPlayerBack() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = owner();
        start();
        assertTrue(dpm.isApplicationHidden(admin, "cn.huidu.lcd.player"));
        // onDisabled with an empty Intent is enough to unhide the factory player.
        new AdminReceiver().onDisabled(app, new Intent());
        assertFalse(dpm.isApplicationHidden(admin, "cn.huidu.lcd.player"));
    }

    @Test
    public void aCrashIsRecordedAndThePlayerRelaunchedIn3s() throws Exception {
        // A harmless handler for CrashGuard to hand on to: with none it ends the JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {});
        // Cleared so this start() installs the guard over the handler set just above.
        setStatic(CrashGuard.class, "installed", false);
        start();
        // Calling the current default handler stands in for an uncaught crash on this thread.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(CrashGuard.last(app).getString("what").startsWith("IllegalStateException: boom @"));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The shadowed clock stands still between the crash and this check, so the alarm must be
        // exactly 3000 ms past now.
        assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.triggerAtTime);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theLocationProbeKeepsTheFixAProviderDelivers() throws Exception {
        // Cleared so the probe's scheduling runs again in this test.
        setStatic(LocationProbe.class, "scheduled", false);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        // Without fine-location permission, no GPS request is registered even though the provider
        // is enabled.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        assertFalse(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.98);
        fix.setLongitude(23.72);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the listeners registered for GPS, including the probe's.
        shadowOf(lm).simulateLocation(fix);
        // With the provider off, best() has only the fix that the probe kept.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A delta of 0 demands the exact latitude that was delivered.
        assertEquals(37.98, LocationProbe.best(app).getLatitude(), 0);
    }
}

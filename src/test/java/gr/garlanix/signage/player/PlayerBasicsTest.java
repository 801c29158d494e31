/*
 * Covers the player's start-up paths outside the bridge: the home activity handing over to the
 * player, the boot and package-replaced broadcasts, the first page load and installer status
 * intents arriving at the player. Broadcasts are delivered by idling the main looper, and the
 * results are read from UpdateStatus, the shadow application's started activities and the alarm
 * manager.
 */
package gr.garlanix.signage.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerBasicsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static WebView webOf(PlayerActivity activity) {
        // setContentView placed the WebView as the only child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void homeKeyStartsThePlayerAndFinishes() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Only the two required flags are compared; any others the intent carries are masked off.
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(home.isFinishing());
    }

    @Test
    public void bootRecordsTheUpdateAndBringsAConfiguredPlayerBack() throws Exception {
        // After a package replacement the new VERSION_NAME is recorded as installed, and no
        // activity is started.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject update = UpdateStatus.get(app);
        assertEquals("installed", update.getString("state"));
        assertEquals(BuildConfig.VERSION_NAME, update.getString("version"));
        assertNull(shadowOf(app).getNextStartedActivity());

        Prefs.setPlayerUrl(app, "http://127.0.0.1:1");
        // Cleared by hand because an earlier test in the same process may have left it true; the
        // boot path checks it before starting the player.
        PlayerActivity.alive = false;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Besides starting the player at once, boot schedules an alarm whose PendingIntent also
        // targets PlayerActivity.
        assertEquals(PlayerActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startShowsTheAssetBundle() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertTrue(PlayerActivity.alive);
        // With no downloaded bundle, load falls back to the page packed in the APK.
        assertEquals("file:///android_asset/index.html", shadowOf(webOf(player)).getLastLoadedUrl());
    }

    @Test
    public void installerVerdictsReachingThePlayerBecomeTheUpdateStatus() throws Exception {
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
        player.newIntent(status(PackageInstaller.STATUS_SUCCESS));
        assertEquals("installed", UpdateStatus.get(app).getString("state"));

        player.newIntent(status(PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full"));
        JSONObject failed = UpdateStatus.get(app);
        assertEquals("failed", failed.getString("state"));
        // The failure message is a stored text for the operator with the installer's own message
        // appended in brackets.
        assertEquals("Δεν υπάρχει αρκετός χώρος στη συσκευή. [disk full]", failed.getString("message"));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        player.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("pending_confirmation", UpdateStatus.get(app).getString("state"));
        // On pending user action the confirmation intent from EXTRA_INTENT is started as an
        // activity.
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    private Intent status(int status) {
        // Built like the installer's status intent: aimed at PlayerActivity with the
        // install-status action and the version the update concerns.
        return new Intent(app, PlayerActivity.class).setAction(InstallReceiver.ACTION_INSTALL_STATUS)
                .putExtra(InstallReceiver.EXTRA_VERSION, "0.4.24")
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }
}

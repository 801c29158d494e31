package gr.garlanix.signage.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/** The player: one full-screen WebView showing the active bundle's index.html. */
public class PlayerActivity extends Activity {

    /** True while a player activity lives in this process (read by BootReceiver). */
    static volatile boolean alive;

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alive = true;
        CrashGuard.install(getApplicationContext());
        // Device-owner kiosk set-up; each call is a no-op without device ownership.
        Kiosk.claimHome(this);
        Kiosk.quietFactoryPlayer(this);
        Kiosk.grantCamera(this);
        Kiosk.grantStorage(this);
        Kiosk.grantLocation(this);
        // claimHome allow-listed this package, so lock task starts without asking.
        if (Kiosk.isDeviceOwner(this)) startLockTask();
        LocationProbe.start(this, new Handler(Looper.getMainLooper()));
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.addJavascriptInterface(new Bridge(this), "maiPlayer");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return usbFile(request.getUrl());
            }
        });
        setContentView(web);
        load();
        // onBundleActivated runs on the updater's thread; the reload opens the new active bundle.
        new BundleUpdater(this).check(Prefs.playerUrl(this), version -> runOnUiThread(this::load));
        // ApkUpdater's installer-status PendingIntent targets this activity.
        InstallReceiver.handle(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        InstallReceiver.handle(this, intent);
    }

    @Override
    protected void onDestroy() {
        alive = false;
        web.destroy();
        super.onDestroy();
    }

    /** https://usb.invalid/image/<id> and .../video/<id>: a USB stick file as usbState lists it. */
    private WebResourceResponse usbFile(Uri url) {
        List<String> path = url.getPathSegments();
        if (!"https".equals(url.getScheme()) || !"usb.invalid".equals(url.getHost())
                || path.size() != 2 || !path.get(0).matches("image|video")) {
            return null;
        }
        InputStream in;
        try {
            in = UsbMedia.open(this, Long.parseLong(path.get(1)), path.get(0).equals("video"));
        } catch (NumberFormatException e) {
            return null;
        }
        return in == null ? null : new WebResourceResponse(null, null, in);
    }

    /** The downloaded bundle's index.html when there is one, else the one in the APK. */
    private void load() {
        File dir = BundleUpdater.activeDir(this);
        web.loadUrl(dir != null
                ? Uri.fromFile(new File(dir, "index.html")).toString()
                : "file:///android_asset/index.html");
    }
}

package gr.garlanix.signage.player;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.webkit.JavascriptInterface;

import gr.garlanix.signage.player.lab.FtdiSerial;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's way into the player, added to the WebView as {@code maiPlayer}. Every call
 * answers; errors come back as JSON {@code {"error": ...}}, never as a throw.
 */
final class Bridge {
    /** An Activity, not just a Context: CameraSnapshot reads the display rotation from it. */
    private final Activity activity;
    /** The lab serial adapter; one port at a time. */
    private final FtdiSerial serial;

    Bridge(Activity activity) {
        this.activity = activity;
        this.serial = new FtdiSerial(activity);
    }

    private static String json(String key, String value) {
        return "{" + JSONObject.quote(key) + ":" + JSONObject.quote(value) + "}";
    }

    private static String error(Object what) {
        return json("error", String.valueOf(what));
    }

    /** Versions, configuration, ownership, update state, last incident and location. */
    @JavascriptInterface
    public String status() {
        try {
            JSONObject out = new JSONObject();
            out.put("version", BuildConfig.VERSION_NAME);
            // put() drops a key whose value is null.
            out.put("bundle", BundleUpdater.activeVersion(activity));
            out.put("configured", Prefs.isConfigured(activity));
            out.put("deviceOwner", Kiosk.isDeviceOwner(activity));
            out.put("update", UpdateStatus.get(activity));
            out.put("incident", CrashGuard.last(activity));
            Location fix = LocationProbe.best(activity);
            if (fix != null) {
                out.put("location", new JSONObject()
                        .put("lat", fix.getLatitude())
                        .put("lon", fix.getLongitude())
                        .put("accuracy", fix.getAccuracy())
                        .put("at", fix.getTime()));
            }
            return out.toString();
        } catch (JSONException | RuntimeException e) {
            return error(e.getMessage());
        }
    }

    /** Saves the player backend URL; the device then counts as configured. */
    @JavascriptInterface
    public void setPlayerUrl(String url) {
        Prefs.setPlayerUrl(activity, url);
    }

    /** {@code {"image": <base64 JPEG>}}, or the failure's code and message. */
    @JavascriptInterface
    public String snapshot(String facing, int width, int quality) {
        try {
            return json("image", CameraSnapshot.capture(activity, facing, width, quality));
        } catch (CameraSnapshot.Failure e) {
            return "{\"error\":" + JSONObject.quote(e.code)
                    + ",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (RuntimeException e) {
            return error(e.getMessage());
        }
    }

    @JavascriptInterface
    public String usbState() {
        return UsbMedia.state(activity);
    }

    /** Reboots as device owner; the reboot, seconds later, is kept as the last incident. */
    @JavascriptInterface
    public boolean reboot() {
        boolean scheduled = Kiosk.reboot(activity);
        if (scheduled) CrashGuard.record(activity, "reboot requested");
        return scheduled;
    }

    @JavascriptInterface
    public boolean setBrightness(int percent) {
        return Kiosk.setSystemBrightness(activity, percent);
    }

    /** Starts an APK self-update; its progress shows in status().update. */
    @JavascriptInterface
    public boolean updateApk(String url, String sha256, String version) {
        return ApkUpdater.start(activity, url, sha256, version);
    }

    /** {@code {"devices": <every attached USB device, described>}}. */
    @JavascriptInterface
    public String serialDevices() {
        return json("devices", serial.describeAttached());
    }

    /**
     * Opens the FTDI adapter at baud, closing a port still open; without permission the
     * request is made and open's own error comes back.
     */
    @JavascriptInterface
    public String serialOpen(int baud) {
        UsbDevice device = serial.find();
        if (device == null) return error("no FTDI adapter attached");
        if (serial.isOpen()) serial.close();
        if (!serial.hasPermission(device)) serial.requestPermission(activity, device);
        try {
            serial.open(device, baud);
            return json("open", serial.description());
        } catch (FtdiSerial.SerialException e) {
            return error(e.getMessage());
        }
    }

    /** Sends data, one byte a character (ISO-8859-1), after dropping stale response bytes. */
    @JavascriptInterface
    public String serialWrite(String data) {
        try {
            serial.drain();
            serial.write(data.getBytes(StandardCharsets.ISO_8859_1));
            return "{}";
        } catch (FtdiSerial.SerialException e) {
            return error(e.getMessage());
        }
    }

    /** {@code {"data": <what arrived within millis, one character a byte>}}. */
    @JavascriptInterface
    public String serialRead(int maxBytes, int millis) {
        try {
            return json("data", new String(serial.read(maxBytes, millis), StandardCharsets.ISO_8859_1));
        } catch (FtdiSerial.SerialException e) {
            return error(e.getMessage());
        }
    }

    @JavascriptInterface
    public void serialClose() {
        serial.close();
    }
}

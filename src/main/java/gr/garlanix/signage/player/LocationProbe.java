package gr.garlanix.signage.player;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the appliance is: a periodic single location fix, pulled from the
 * available providers one at a time.
 */
final class LocationProbe {

    private static final String TAG = "maiPlayer";

    /** One fix every six hours, not a stream. */
    private static final long REFRESH_MS = 6 * 3600_000L;

    /** The newest fix any provider has handed back. */
    private static volatile Location latest;

    /**
     * Guarded by the class lock that start() holds.
     */
    private static boolean scheduled;

    private LocationProbe() {
    }

    /** Starts the periodic fix request once, and only when location is granted. */
    static synchronized void start(Context context, Handler handler) {
        // At most one schedule per process; the flag is set only after the permission check, so a
        // call after a later grant still starts it.
        if (scheduled) return;
        if (!granted(context)) return;
        scheduled = true;
        // The runnable reposts itself indefinitely, so it holds the application context rather
        // than the caller's.
        Context app = context.getApplicationContext();
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestFix(app);
                // Rescheduled when the request is issued, not when a fix arrives.
                handler.postDelayed(this, REFRESH_MS);
            }
        });
    }

    /** Whether coarse or fine location has been granted; on a provisioned
     *  appliance the device owner grants it via {@code Kiosk.grantLocation}. */
    static boolean granted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Most recent fix across providers, or only the cached fix without permission.
     *  Never throws. */
    static Location best(Context context) {
        Location best = latest;
        if (!granted(context)) return best;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return best;
            for (String provider : lm.getProviders(true)) {
                Location fix = lm.getLastKnownLocation(provider);
                // Newest by timestamp wins, regardless of accuracy.
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (RuntimeException e) {
            // the cached fix stays
            Log.w(TAG, "last known location unavailable: " + e);
        }
        return best;
    }

    private static void requestFix(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        // Fused first, then the network provider, GNSS last.
        List<String> providers = new ArrayList<>();
        try {
            // FUSED_PROVIDER exists only from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && lm.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                providers.add(LocationManager.FUSED_PROVIDER);
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "location providers unavailable: " + e);
            return;
        }
        if (providers.isEmpty()) {
            Log.i(TAG, "location: no provider enabled");
            return;
        }
        tryNext(context, lm, providers, 0);
    }

    /** Works down the provider list instead of asking them all, moving on when
     *  a provider fails or gives no fix. */
    private static void tryNext(Context context, LocationManager lm, List<String> providers, int index) {
        if (index >= providers.size()) {
            Log.i(TAG, "location: no provider answered");
            return;
        }
        String provider = providers.get(index);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // getCurrentLocation (API 30+) delivers null when the provider has no fix, which
                // moves on to the next provider.
                lm.getCurrentLocation(provider, null, context.getMainExecutor(),
                        new java.util.function.Consumer<Location>() {
                            @Override
                            public void accept(Location fix) {
                                if (fix != null) {
                                    accepted(provider, fix);
                                } else {
                                    tryNext(context, lm, providers, index + 1);
                                }
                            }
                        });
            } else {
                Handler onMain = new Handler(Looper.getMainLooper());
                // Shared by the listener and the timeout so only whichever fires first counts;
                // both run on the main looper.
                final boolean[] taken = {false};
                LocationListener oneShot = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location fix) {
                        if (taken[0]) return;
                        taken[0] = true;
                        accepted(provider, fix);
                    }

                    @Override
                    public void onProviderEnabled(String p) {
                    }

                    @Override
                    public void onProviderDisabled(String p) {
                    }

                    @Override
                    public void onStatusChanged(String p, int status, Bundle extras) {
                    }
                };
                lm.requestSingleUpdate(provider, oneShot, Looper.getMainLooper());
                // single updates have no timeout of their own
                onMain.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (taken[0]) return;
                        taken[0] = true;
                        try {
                            lm.removeUpdates(oneShot);
                        } catch (RuntimeException ignored) {
                            // fine either way: the listener answers only once
                        }
                        tryNext(context, lm, providers, index + 1);
                    }
                }, 90_000);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "location request via " + provider + " failed: " + e);
            // A request that throws immediately also moves on instead of ending the search.
            tryNext(context, lm, providers, index + 1);
        }
    }

    private static void accepted(String provider, Location fix) {
        Location current = latest;
        // An equal timestamp replaces the cached fix; an older one is logged but not kept.
        if (current == null || fix.getTime() >= current.getTime()) {
            latest = fix;
        }
        Log.i(TAG, "location: fix via " + provider + " ±" + Math.round(fix.getAccuracy()) + "m");
    }
}

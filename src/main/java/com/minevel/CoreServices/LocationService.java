package com.minevel.CoreServices;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Blocking location lookup for requests that send the device position ("lat"/"long").
 * It must run off the main thread (DataSource calls it from its worker), since it waits up to
 * FIX_TIMEOUT_MS for a fix.
 */
public class LocationService {

    /** A last known location younger than this is used without asking for a new fix. */
    private static final long RECENT_FIX_MS = 2 * 60 * 1000;
    /** Longest wait for a new fix. */
    private static final long FIX_TIMEOUT_MS = 10 * 1000;
    /** A fine request accepts a recent fix only when it is at least this accurate (metres). */
    private static final float FINE_ACCURACY_METRES = 100;

    private final LocationManager locationManager;

    public LocationService() {
        Context context = ACoreServices.getContext();
        locationManager = context != null ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
    }

    /**
     * The device position for the given accuracy (Criteria.ACCURACY_FINE or ACCURACY_COARSE):
     * a recent last known location, else one new fix from the best enabled provider (waiting at
     * most FIX_TIMEOUT_MS), else the newest last known location of any age. Empty coordinates
     * (0, 0) when there is none, no provider is enabled or the app may not use the location.
     */
    public Coordinates getGPS(int accuracy) {
        if (locationManager == null) {
            return new Coordinates();
        }
        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(accuracy == Criteria.ACCURACY_FINE ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
            String provider = locationManager.getBestProvider(criteria, true);

            Location last = newestLastKnown(true);
            if (last != null && isRecent(last) && (accuracy != Criteria.ACCURACY_FINE || (last.hasAccuracy() && last.getAccuracy() <= FINE_ACCURACY_METRES))) {
                return toCoordinates(last);
            }

            if (provider != null) {
                Location fix = waitForFix(provider);
                if (fix != null) {
                    return toCoordinates(fix);
                }
            }

            last = newestLastKnown(false);
            if (last != null) {
                return toCoordinates(last);
            }
        } catch (SecurityException e) {
            DebugClass.Log("Location permission missing: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            DebugClass.Log("Location provider unavailable: " + e.getMessage());
        }
        return new Coordinates();
    }

    /**
     * One update from the provider, delivered on a private looper thread while this thread
     * waits; null when none came in time.
     */
    private Location waitForFix(String provider) {
        final Location[] result = new Location[1];
        final CountDownLatch latch = new CountDownLatch(1);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                result[0] = location;
                latch.countDown();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                latch.countDown();
            }
        };

        HandlerThread thread = new HandlerThread("location-fix");
        thread.start();
        try {
            locationManager.requestSingleUpdate(provider, listener, thread.getLooper());
            if (!latch.await(FIX_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                DebugClass.Log("No location fix from " + provider + " in time");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            locationManager.removeUpdates(listener);
            thread.quit();
        }
        return result[0];
    }

    /**
     * The newest last known location over the providers (only the enabled ones when asked).
     */
    private Location newestLastKnown(boolean enabledOnly) {
        List<String> providers = locationManager.getProviders(enabledOnly);
        Location newest = null;
        if (providers == null) {
            return null;
        }
        for (String name : providers) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(name);
            } catch (SecurityException e) {
                // A provider the app has no permission for (e.g. GPS with coarse permission only).
                continue;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private static boolean isRecent(Location location) {
        return System.currentTimeMillis() - location.getTime() < RECENT_FIX_MS;
    }

    private static Coordinates toCoordinates(Location location) {
        return new Coordinates(location.getLatitude(), location.getLongitude());
    }
}

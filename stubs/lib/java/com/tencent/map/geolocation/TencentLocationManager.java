/*
 * Stand-in for the location SDK's com.tencent.map.geolocation.TencentLocationManager (the SDK is
 * served by no registry). Only the members the app calls. It reports the fix that Android's
 * LocationManager already has (the newest last known location of the enabled providers), with
 * the place names android.location.Geocoder finds for it.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers each location request once, on the thread that asked (the main thread when that one
 * has no looper). A listener removed before the answer is ready gets nothing.
 */
public class TencentLocationManager {

    /** Passed instead of {@link TencentLocation#ERROR_OK} when there is no fix. */
    private static final int ERROR_NO_FIX = 1;

    private static TencentLocationManager sInstance;

    private final Context mContext;

    /** The pending request of each listener; a newer request replaces an older one. */
    private final Map<TencentLocationListener, Object> mPending =
            new HashMap<TencentLocationListener, Object>();

    private TencentLocationManager(Context context) {
        mContext = context;
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new TencentLocationManager(appContext);
        }
        return sInstance;
    }

    /**
     * Looks the fix up on a worker thread (place names may need the network) and passes it to
     * the listener.
     */
    public void requestLocationUpdates(final TencentLocationRequest request,
            final TencentLocationListener listener) {
        final Object token = new Object();
        synchronized (mPending) {
            mPending.put(listener, token);
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TencentLocation location = null;
                String reason;
                try {
                    Location fix = getLastKnownLocation();
                    if (fix == null) {
                        reason = "no location fix";
                    } else {
                        location = toTencentLocation(fix, request.getRequestLevel());
                        reason = "";
                    }
                } catch (SecurityException e) {
                    reason = "no location permission";
                }
                final TencentLocation answer = location;
                final String answerReason = reason;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mPending) {
                            if (mPending.get(listener) != token) {
                                return;
                            }
                            mPending.remove(listener);
                        }
                        listener.onLocationChanged(answer,
                                answer != null ? TencentLocation.ERROR_OK : ERROR_NO_FIX,
                                answerReason);
                    }
                });
            }
        }, "location-request").start();
    }

    /**
     * Drops the listener's pending request.
     */
    public void removeUpdates(TencentLocationListener listener) {
        synchronized (mPending) {
            mPending.remove(listener);
        }
    }

    private Location getLastKnownLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location newest = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private TencentLocation toTencentLocation(Location fix, int requestLevel) {
        String city = null;
        String district = null;
        String street = null;
        if (requestLevel >= TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA
                && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(mContext, Locale.getDefault())
                        .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    // A city that is a province of its own (e.g. "北京市") may come as the admin area only.
                    city = address.getLocality() != null ? address.getLocality()
                            : address.getAdminArea();
                    district = address.getSubLocality();
                    street = address.getThoroughfare();
                }
            } catch (IOException e) {
                // No names without the geocoding service; the position is still good.
            }
        }
        return new TencentLocation(fix.getLatitude(), fix.getLongitude(), city, district, street);
    }
}

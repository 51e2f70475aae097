/*
 * Stand-in for the location SDK's com.tencent.map.geolocation.TencentLocationListener (the SDK is
 * served by no registry). Only the members the app implements.
 */
package com.tencent.map.geolocation;

/**
 * Receives the answers of {@link TencentLocationManager#requestLocationUpdates}.
 */
public interface TencentLocationListener {

    /**
     * @param location the fix; null unless error is {@link TencentLocation#ERROR_OK}
     * @param error    {@link TencentLocation#ERROR_OK} or another code when there is no fix
     * @param reason   why there is no fix ("" with a good one)
     */
    void onLocationChanged(TencentLocation location, int error, String reason);

    /**
     * A change of a location source's state (e.g. "gps" switched off). This stand-in reports
     * none.
     */
    void onStatusUpdate(String name, int status, String desc);
}

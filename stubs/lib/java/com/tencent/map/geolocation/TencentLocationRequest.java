/*
 * Stand-in for the location SDK's com.tencent.map.geolocation.TencentLocationRequest (the SDK is
 * served by no registry). Only the members the app calls.
 */
package com.tencent.map.geolocation;

/**
 * What a location request asks for.
 */
public class TencentLocationRequest {

    /** Ask for the place names (city, district, street) along with the position. */
    public static final int REQUEST_LEVEL_ADMIN_AREA = 3;

    private int mRequestLevel;

    private TencentLocationRequest() {
    }

    /**
     * A request for the position only; {@link #setRequestLevel} asks for more.
     */
    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    /**
     * @param requestLevel {@link #REQUEST_LEVEL_ADMIN_AREA} or above adds the place names
     */
    public TencentLocationRequest setRequestLevel(int requestLevel) {
        mRequestLevel = requestLevel;
        return this;
    }

    int getRequestLevel() {
        return mRequestLevel;
    }
}

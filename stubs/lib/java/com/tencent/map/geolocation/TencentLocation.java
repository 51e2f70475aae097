/*
 * Stand-in for the location SDK's com.tencent.map.geolocation.TencentLocation (the SDK is served
 * by no registry). Only the members the app calls: a fix taken from Android's LocationManager.
 */
package com.tencent.map.geolocation;

/**
 * One position fix with the place names found for it. A name that could not be found is null.
 */
public class TencentLocation {

    /** The error code passed with a good fix. */
    public static final int ERROR_OK = 0;

    private final double mLatitude;

    private final double mLongitude;

    private final String mCity;

    private final String mDistrict;

    private final String mStreet;

    TencentLocation(double latitude, double longitude, String city, String district,
            String street) {
        mLatitude = latitude;
        mLongitude = longitude;
        mCity = city;
        mDistrict = district;
        mStreet = street;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** The city, e.g. "北京市". */
    public String getCity() {
        return mCity;
    }

    /** The district within the city. */
    public String getDistrict() {
        return mDistrict;
    }

    /** The street. */
    public String getStreet() {
        return mStreet;
    }
}

/*
 * Takes a longitude and latitude as strings from handAction's intent extras and shows them as
 * text. The map button builds a geo: link from them for the device's map app. The values are never
 * parsed, so whatever text the sender gave is both shown and linked.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;

/**
 * Shows a position sent in a message (longitude, latitude) and puts a pin on it in the device's
 * map app (a geo: link).
 */
public class LocationActivity extends MySecurityInterceptActivity {
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_LATITUDE = "latitude";

    private String mLongitude;
    private String mLatitude;

    public static void handAction(String longitude, String latitude, Context context) {
        Intent intent = new Intent(context, LocationActivity.class);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        // Starting from a context that is not an activity needs a new task, or startActivity
        // fails.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLongitude = getIntent().getStringExtra(EXTRA_LONGITUDE);
        mLatitude = getIntent().getStringExtra(EXTRA_LATITUDE);

        setContentView(R.layout.activity_location);
        ((TextView) findViewById(R.id.location)).setText("经度：" + mLongitude + "\n纬度：" + mLatitude);
    }

    /** The map button's onClick, named in the layout. */
    public void showInMap(View v) {
        // A geo link puts latitude first, so longitude "116.4" and latitude "39.9" give
        // "geo:39.9,116.4?q=39.9,116.4". The q part asks the map app to place a pin there.
        String point = mLatitude + "," + mLongitude;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可以显示地图的应用", Toast.LENGTH_SHORT).show();
        }
    }
}

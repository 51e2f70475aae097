package com.ixmelor.smartfront.chat.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.smartfront.MySecurityInterceptActivity;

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

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        TextView position = new TextView(this);
        position.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        position.setText("经度：" + mLongitude + "\n纬度：" + mLatitude);
        root.addView(position, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Button showMap = new Button(this);
        showMap.setText("在地图中查看");
        showMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInMap();
            }
        });
        root.addView(showMap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void showInMap() {
        String point = mLatitude + "," + mLongitude;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可以显示地图的应用", Toast.LENGTH_SHORT).show();
        }
    }
}

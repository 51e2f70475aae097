/*
 * Shows a shake screen that listens to the accelerometer while in the foreground and finishes with
 * RESULT_OK on the first shake it detects. onResume creates the inner SensorManagerHelper once,
 * sets the shake callback and starts listening. onPause stops listening, so events arrive only
 * while the screen is resumed. The helper compares each sampled reading with the previous one and
 * calls back when the change is fast enough.
 */
package com.ixmelor.smartfront.chat.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.view.TopBar;

/**
 * 摇一摇功能
 */

public class ShakeActivity extends MySecurityInterceptActivity {

	/**
	 * Created lazily in onResume and kept across pause and resume cycles, so it is built only once
	 * per activity instance.
	 */
	private SensorManagerHelper mSensorManagerHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_activity);
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setPageTitle("摇一摇");
		topBar.setTopBarListener(new TopBar.TopBarListener() {

			@Override
			public void onPageHelpClick() {

			}

			@Override
			public void onPageBackClick() {
				ShakeActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume builds the helper. Its constructor already calls start(), and
		// start() runs again just below.
		if (mSensorManagerHelper == null) {
			mSensorManagerHelper = new SensorManagerHelper(this);
			mSensorManagerHelper
					.setOnShakeListener(new OnShakeListener() {
						@Override
						public void onShake() {
							// Stops listening first so that further readings arriving before the
							// activity closes do not call finish() again.
							mSensorManagerHelper.stop();
							setResult(RESULT_OK);
							ShakeActivity.this.finish();
						}
					});
		}
		mSensorManagerHelper.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mSensorManagerHelper != null) {
			mSensorManagerHelper.stop();
		}
	}

	public interface OnShakeListener {
		void onShake();
	}

	class SensorManagerHelper implements SensorEventListener {

		/**
		 * Compared with the scaled speed computed in onSensorChanged. With the factor 10000, a
		 * change of magnitude 30 over 60 ms gives 30 / 60 * 10000 = 5000, which is just enough.
		 */
		private static final int SPEED_SHRESHOLD = 5000;
		/**
		 * Minimum gap in milliseconds between readings that are used. Faster events are dropped,
		 * which also keeps the divisor in the speed formula at 50 or more.
		 */
		private static final int UPTATE_INTERVAL_TIME = 50;

		private SensorManager sensorManager;
		private Sensor sensor;

		private OnShakeListener onShakeListener;
		private Context context;

		private long lastUpdateTime;
		private float lastX;
		private float lastY;
		private float lastZ;

		public SensorManagerHelper(Context context) {
			this.context = context;
			start();
		}

		public void start() {
			// Looks up the sensor service on every call, so start() can follow stop() to resume
			// listening.
			sensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {
				sensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			if (sensor != null) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_GAME);
			}
		}

		public void stop() {
			sensorManager.unregisterListener(this);
		}

		public void setOnShakeListener(OnShakeListener listener) {
			onShakeListener = listener;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			System.out.println("onSensorChanged");
			long currentUpdateTime = System.currentTimeMillis();
			long timeInterval = currentUpdateTime - lastUpdateTime;
			// The first event sees lastUpdateTime at 0, so its interval is the whole epoch time.
			// The speed then comes out near zero even though lastX, lastY and lastZ start at 0.
			if (timeInterval < UPTATE_INTERVAL_TIME) {
				return;
			}
			lastUpdateTime = currentUpdateTime;

			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			float deltaX = x - lastX;
			float deltaY = y - lastY;
			float deltaZ = z - lastZ;

			lastX = x;
			lastY = y;
			lastZ = z;
			// Distance between this reading and the last used one, divided by the elapsed
			// milliseconds and scaled by 10000.
			double speed = Math
					.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
					/ timeInterval * 10000;
			// 达到速度阀值，发出提示
			if (speed >= SPEED_SHRESHOLD) {
				onShakeListener.onShake();
			}
		}

	}

}

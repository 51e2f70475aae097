package com.ixmelor.smartfront.contact;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.QueryContact;

import java.util.List;

/**
 * 来电识别服务：来电响铃时按号码在通讯录中查找联系人，显示姓名、部门和岗位；挂断或接听后隐藏。
 * The caller's card is a floating window when the app may draw over other apps, otherwise a long
 * toast.
 */
public class PhoneStateService extends Service {

	private TelephonyManager mTelephonyManager;
	private WindowManager mWindowManager;
	private View mCallerView;
	private Handler mHandler = new Handler();
	/**
	 * The number of the call being looked up. A lookup that ends after the call changed is
	 * dropped.
	 */
	private volatile String mRingingNumber;

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (StringUtils.hasText(incomingNumber)) {
					lookupCaller(incomingNumber);
				}
				break;
			default:
				// Answered or hung up: the card goes away.
				mRingingNumber = null;
				hideCallerView();
				break;
			}
		}
	};

	/**
	 * Starts the service once; later calls reach the running instance and change nothing.
	 */
	public static void actionPhoneStateListener(Context context) {
		Intent intent = new Intent(context, PhoneStateService.class);
		try {
			context.startService(intent);
		} catch (IllegalStateException e) {
			// The app is in the background, where newer platforms refuse to start services.
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			// READ_PHONE_STATE not granted: nothing to listen to.
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		hideCallerView();
		super.onDestroy();
	}

	/**
	 * The contact database is read off the main thread; the result is shown on it.
	 */
	private void lookupCaller(final String number) {
		mRingingNumber = number;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String text = buildCallerText(number);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (text != null && number.equals(mRingingNumber)) {
							showCallerView(text);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Returns null when nobody is logged in or the number belongs to no known contact. Several
	 * matches give one line each.
	 */
	private String buildCallerText(String number) {
		if (!ContextLogonManager.get(this).isUserLogged()) {
			return null;
		}
		List<Employee> employees;
		try {
			employees = QueryContact.getInstance(AgentDataDbHelper.get(this))
					.getEmployeeByNumber(number, this);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (employees == null || employees.size() == 0) {
			return null;
		}
		StringBuilder builder = new StringBuilder("来电：");
		for (int i = 0; i < employees.size(); i++) {
			Employee employee = employees.get(i);
			if (i > 0) {
				builder.append("\n");
			}
			builder.append(employee.getName());
			appendPart(builder, employee.getDpName());
			appendPart(builder, employee.gettName());
		}
		return builder.toString();
	}

	private void appendPart(StringBuilder builder, String part) {
		if (StringUtils.hasText(part)) {
			builder.append("  ").append(part);
		}
	}

	private void showCallerView(String text) {
		hideCallerView();
		boolean canDraw = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.canDrawOverlays(this);
		if (!canDraw) {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setBackgroundColor(Color.parseColor("#CC1E6FB5"));
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);

		int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP;
		try {
			mWindowManager.addView(textView, params);
			mCallerView = textView;
		} catch (RuntimeException e) {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	private void hideCallerView() {
		if (mCallerView != null) {
			try {
				mWindowManager.removeView(mCallerView);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mCallerView = null;
		}
	}
}

/*
 * Scans a QR code from the camera or from a picked picture and sends the text through
 * handleResultText. Opening the camera needs two things, the preview surface (tracked by
 * hasSurface) and the camera permission, so initCamera is reached from onResume, surfaceCreated or
 * the permission reply, whichever comes last. Once the camera is open, CaptureActivityHandler
 * feeds frames to the decode thread, and a hit comes back through handleDecode. onPause stops the
 * handler before it closes the camera. A picked picture is decoded on a worker thread with
 * decodeBitmap, and its text takes the same route on the UI thread.
 */
package com.ixmelor.smartfront.qrcodescan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.QueryContact;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.WebActivity;
import com.ixmelor.smartfront.contact.ContactDetail;
import com.ixmelor.smartfront.contact.Employee;
import com.ixmelor.smartfront.login.QRLoginActivity;
import com.ixmelor.smartfront.qrcodescan.camera.CameraManager;
import com.ixmelor.smartfront.qrcodescan.decoding.CaptureActivityHandler;
import com.ixmelor.smartfront.qrcodescan.view.ViewfinderView;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 二维码扫描：用相机扫描，或从相册选一张图片识别。
 * <p>
 * With the int extra result_delegate = 1 the text goes back to the caller under SCAN_RESULT
 * (RESULT_OK). Otherwise the scan is acted on: a contact card code
 * (hnzy:contactapply://userinfo?uid=...) opens that person's card, a login code
 * (hnzy:qrlogin://login?token=...&login_type=...) asks to confirm that login, anything else is
 * shown by WebActivity (links open, plain text is displayed).
 */
public class CaptureActivity extends MySecurityInterceptActivity implements SurfaceHolder.Callback {
	public static final String SCAN_RESULT = "com.ixmelor.smartfront.qrcodescan.SCAN_RESULT";
	public static final String RESULT_DELEGATE = "result_delegate";

	/**
	 * Matched with a case-sensitive startsWith, so the scanned text must begin exactly like this.
	 */
	private static final String CONTACT_APPLY_PREFIX = "hnzy:contactapply://";
	private static final String QR_LOGIN_PREFIX = "hnzy:qrlogin://";

	/**
	 * Lets onActivityResult and onRequestPermissionsResult tell their own replies apart.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 1;
	private static final int REQUEST_CODE_CAMERA_PERMISSION = 2;
	/**
	 * Pictures are scaled so that their longer side is at most this before decoding.
	 */
	private static final int MAX_PICTURE_SIDE = 1024;
	/**
	 * Milliseconds, passed to Vibrator.vibrate.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private CameraManager mCameraManager;
	/**
	 * Non-null only while the camera runs: it is created in initCamera and dropped in onPause. The
	 * decode thread reads it through getHandler and sends no reply while it is null.
	 */
	private CaptureActivityHandler mHandler;
	private ViewfinderView mViewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; the camera preview can only be attached to
	 * an existing surface.
	 */
	private boolean hasSurface = false;
	private boolean mPermissionAsked = false;
	/**
	 * 1 means hand the text back to the caller; 0 (also the value when the extra is absent) means
	 * act on it here.
	 */
	private int mResultDelegate;
	/**
	 * Null when the sound could not be created; in that case only the vibration is played.
	 */
	private MediaPlayer mBeepPlayer;

	/**
	 * Starts the screen without RESULT_DELEGATE, so the scanned text is acted on rather than
	 * returned.
	 */
	public static void handAction(Context context) {
		Intent intent = new Intent(context, CaptureActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The viewfinder is mapped onto camera frames for a portrait screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.capture_activity);
		mResultDelegate = getIntent().getIntExtra(RESULT_DELEGATE, 0);

		mCameraManager = new CameraManager(getApplicationContext());
		mViewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		mViewfinderView.setCameraManager(mCameraManager);

		findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 从相册选择二维码图片
		findViewById(R.id.moreoptions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage();
			}
		});
		initBeep();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A surface that survived the pause can take the camera at once; otherwise surfaceCreated
		// opens the camera once the surface exists.
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// The handler stops the preview and the decode thread first, so no frame is requested from
		// a camera that closeDriver has already released.
		if (mHandler != null) {
			mHandler.quitSynchronously();
			mHandler = null;
		}
		mCameraManager.closeDriver();
		// While the surface exists the callback stays registered, so that surfaceDestroyed can
		// still clear hasSurface.
		if (!hasSurface) {
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mBeepPlayer != null) {
			mBeepPlayer.release();
			mBeepPlayer = null;
		}
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// Without permission nothing opens here; onRequestPermissionsResult calls back in once the
		// user has answered.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// Asked once per screen; a refusal leaves picking a picture.
			if (!mPermissionAsked) {
				mPermissionAsked = true;
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.CAMERA },
						REQUEST_CODE_CAMERA_PERMISSION);
			}
			return;
		}
		try {
			// On failure no handler is created, so camera scanning stays off until the next
			// resume; picking a picture still works.
			mCameraManager.openDriver(surfaceHolder);
		} catch (IOException e) {
			showToast("无法打开相机，请检查相机权限");
			return;
		} catch (RuntimeException e) {
			showToast("无法打开相机，请检查相机权限");
			return;
		}
		// The guard keeps a second call (from the permission reply and from surfaceCreated) from
		// starting a second decode thread.
		if (mHandler == null) {
			mHandler = new CaptureActivityHandler(this, mCameraManager);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
			// An empty grantResults, as after a cancelled request, counts as a refusal. Without a
			// surface yet, surfaceCreated opens the camera later.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (hasSurface) {
					initCamera(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
				}
			} else {
				showToast("没有相机权限，可从相册选择二维码图片");
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Repeated surfaceCreated calls must not open the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is reset here; the camera itself is closed in onPause.
		hasSurface = false;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public ViewfinderView getViewfinderView() {
		return mViewfinderView;
	}

	public void drawViewfinder() {
		mViewfinderView.drawViewfinder();
	}

	/**
	 * A camera frame was decoded.
	 */
	public void handleDecode(Result result) {
		playBeepAndVibrate();
		handleResultText(result.getText());
	}

	private void handleResultText(String text) {
		// restart_preview works because decode_succeeded has just left the handler in SUCCESS,
		// which restartPreviewAndDecode requires. For a picked picture the toast is all that
		// happens.
		if (!StringUtils.hasText(text)) {
			showToast("扫描失败");
			if (mHandler != null) {
				mHandler.sendEmptyMessage(R.id.restart_preview);
			}
			return;
		}
		// The caller gets the raw text; the prefixes below are not looked at.
		if (mResultDelegate == 1) {
			Intent intent = new Intent();
			intent.putExtra(SCAN_RESULT, text);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		// A code with a matching prefix but no usable uid or token falls through to WebActivity
		// with its whole text.
		if (text.startsWith(CONTACT_APPLY_PREFIX)) {
			String uid = getQueryValue(text, "uid");
			if (StringUtils.hasText(uid)) {
				Employee employee = QueryContact.getInstance(AgentDataDbHelper.get(this))
						.getEmployeeByUid(uid);
				// The uid is not among the local contacts, so a bare card is built for it.
				if (employee == null) {
					// 非我的同事
					employee = new Employee();
					employee.setUid(uid);
					employee.isWorkFriend = false;
				}
				ContactDetail.handAction(this, employee, false, false);
				finish();
				return;
			}
		} else if (text.startsWith(QR_LOGIN_PREFIX)) {
			String token = getQueryValue(text, "token");
			if (StringUtils.hasText(token)) {
				// login_type is passed even when absent, in which case it is null.
				QRLoginActivity.handActionFromQr(this, token, getQueryValue(text, "login_type"));
				finish();
				return;
			}
		}
		WebActivity.handAction(this, text, WebActivity.FROM_QRSCANE);
		finish();
	}

	/**
	 * The value of name in the query part of text, URL-decoded; null when absent. These codes
	 * are opaque URIs, which android.net.Uri does not split into a query.
	 */
	private static String getQueryValue(String text, String name) {
		int queryStart = text.indexOf('?');
		if (queryStart == -1) {
			return null;
		}
		String[] pairs = text.substring(queryStart + 1).split("&");
		for (String pair : pairs) {
			int index = pair.indexOf('=');
			String key = index == -1 ? pair : pair.substring(0, index);
			if (name.equals(key)) {
				return index == -1 ? "" : Uri.decode(pair.substring(index + 1));
			}
		}
		return null;
	}

	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
		} catch (ActivityNotFoundException e) {
			showToast("没有可用的相册");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a reply without a content uri, is ignored.
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			final Uri uri = data.getData();
			// Loading and decoding a large picture is kept off the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Result result = decodeBitmap(loadPicture(uri));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The user may have left the screen while the picture was being
							// decoded.
							if (isFinishing()) {
								return;
							}
							if (result == null) {
								showToast("未发现二维码");
							} else {
								handleResultText(result.getText());
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Two passes: the first reads only the size, and the stream is opened again because the first
	 * pass has consumed it. Any failure returns null, which decodeBitmap turns into "no code
	 * found".
	 */
	private Bitmap loadPicture(Uri uri) {
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = sampleSize(options);
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Nothing left to do.
				}
			}
		}
	}

	/**
	 * 识别图片文件中的二维码。Returns null when the file holds no readable code.
	 */
	public static Result scanningImage(String imagePath) {
		if (!StringUtils.hasText(imagePath)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inSampleSize = sampleSize(options);
		options.inJustDecodeBounds = false;
		return decodeBitmap(BitmapFactory.decodeFile(imagePath, options));
	}

	/**
	 * Doubles until the longer side fits. Example: 4000 x 3000 gives 4000/1 and 4000/2 = 2000,
	 * both above 1024, then 4000/4 = 1000, so the sample size is 4. Unknown bounds (0 or -1) keep
	 * 1.
	 */
	private static int sampleSize(BitmapFactory.Options options) {
		int sampleSize = 1;
		int longer = Math.max(options.outWidth, options.outHeight);
		while (longer / sampleSize > MAX_PICTURE_SIDE) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * Turns ARGB pixels into luminance and looks only for QR codes. The text is read as UTF-8, and
	 * TRY_HARDER trades speed for a better chance on a single still picture.
	 */
	private static Result decodeBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Example: a 1024 x 768 picture needs 786432 ints, about 3 MB.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// A second try with the other binarizer suits pictures with little contrast.
		}
		try {
			// Clears what the failed first attempt left in the reader before the second try.
			reader.reset();
			return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		}
	}

	private void initBeep() {
		try {
			// create returns null on failure as well, so mBeepPlayer may stay null without an
			// exception.
			mBeepPlayer = MediaPlayer.create(this, R.raw.beep);
		} catch (RuntimeException e) {
			mBeepPlayer = null;
		}
	}

	/**
	 * Beeps only in normal ringer mode; vibrates in any mode.
	 */
	private void playBeepAndVibrate() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (mBeepPlayer != null && audioManager != null
				&& audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			try {
				mBeepPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vibrator != null) {
			try {
				// vibrate throws SecurityException when the app lacks the vibrate permission; the
				// beep has already played by then.
				vibrator.vibrate(VIBRATE_DURATION);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}

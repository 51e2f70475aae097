/*
 * Hosts a Cordova-driven WebView screen that either loads a web or file URL passed in an intent
 * extra or, for any other text, shows that text plainly. onCreate wires the Cordova engine,
 * interface and config, then handIntent picks the mode and seeds a popup of built-in menu options.
 * Pages talk back through plugin messages routed to onMessage, which can toggle the top bar,
 * retitle the screen, add or clear menu options, or close the activity. Downloads started by a
 * page are stored in an attachment directory named from the MD5 of the intent argument, and are
 * opened in an external viewer once the download task reports completion.
 */
package com.ixmelor.smartfront;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.agents.LocalDataMeta;
import com.ixmelor.android.daemon.AttachmentsDirectoryHelper;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.chat.activity.Option;
import com.ixmelor.smartfront.contact.ItemChoseDialog;
import com.ixmelor.smartfront.newCms.MimeUtility;
import com.ixmelor.smartfront.newCms.datasService.DetailsServiceHelper;
import com.ixmelor.smartfront.newCms.datasService.TaskListener;
import com.ixmelor.smartfront.newCms.datasService.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends AppProtectLockSecurityActivity implements View.OnClickListener {
	public static final String TITLE_KEY = "com.ixmelor.smartfront.WebActivity.TITLE_KEY";
	public static final String URL_KEY = "com.ixmelor.smartfront.WebActivity.URL_KEY";
	protected TextView mContent;

	/**
	 * Built-in option ids all begin with "LOCAL", which removeOption relies on to keep these
	 * entries while dropping options registered by the page.
	 */
	private static String LOCALID_1 = "LOCALID_1";
	private static String LOCALID_2 = "LOCALID_2";
	private static String LOCALID_3 = "LOCALID_3";

	private ProgressBar mProgressBar;

	private SystemWebViewEngine mEngine;

	/**
	 * Matched against Option.type when an entry is tapped: JS runs option.link as a javascript:
	 * URL, URL loads option.link, and any other type is handled as a built-in action chosen by its
	 * id.
	 */
	private static String OPTION_TYPE_LOCAL = "local";
	private static String OPTION_TYPE_URL = "URL";
	private static String OPTION_TYPE_JS = "JS";

	private View mMoreOptions;

	/**
	 * Values for the FROM extra; a missing extra means FROM_URL, and FROM_WORKGROUP hides the top
	 * bar and keeps a fixed title.
	 */
	public static int FROM_QRSCANE = 1;
	public static int FROM_WORKGROUP = 2;
	public static int FROM_URL = 3;

	public static String ARGUS = "WebActivity.ARGUS";
	public static String FROM = "WebActivity.FROM";

	private DetailsServiceHelper mServiceHelper;

	private AttachmentsDirectoryHelper mDirectoryHelper;

	/**
	 * Set in handIntent and read by onReceivedTitle, so it must be assigned before a page reports
	 * its title.
	 */
	private int from;
	/**
	 * MD5 of the ARGUS payload; names the attachment subfolder that downloads are written to and
	 * read from.
	 */
	private String mPaperId;
	private View mTopBar;
	/**
	 * Set only when a URL was loaded; the copy and browser actions use it, and downloads are
	 * ignored while it is empty.
	 */
	private String mUrl;
	private ClipboardManager mClipboardManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_web);

		String title = this.getIntent().getStringExtra(TITLE_KEY);
		this.getIntent().getStringExtra(URL_KEY);
		this.mTitleView = (TextView) this.findViewById(R.id.title);
		this.mContent = (TextView) this.findViewById(R.id.textView);

		mWebView = (SystemWebView) this.findViewById(R.id.cordovaWebView);
		this.mTopBar = this.findViewById(R.id.top_bar);

		this.mMoreOptions = this.findViewById(R.id.moreoptions);
		this.mMoreOptions.setOnClickListener(this);
		this.mProgressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		this.findViewById(R.id.back).setOnClickListener(this);

		// Parsing the Cordova config first supplies the preferences and plugin entries that
		// cordovaWebView.init needs further down.
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(this);

		// Lets Cordova's own message handling run first, then passes every plugin message to the
		// activity's onMessage, whose return value becomes the interface's result.
		cordovaInterface = new CordovaInterfaceImpl(this) {
			@Override
			public Object onMessage(String id, Object data) {
				super.onMessage(id, data);
				return WebActivity.this.onMessage(id, data);
			}
		};

		mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// Every load goes to the network rather than the HTTP cache, while file access and DOM
		// storage stay on for local pages and web storage.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// Fallback used only if the package lookup fails; otherwise the installed versionName is
		// appended after a client tag and a semicolon to the default user agent, e.g. versionName
		// 5.2 gives the default agent plus the tag followed by "5.2;".
		String version = "5.2";
		PackageManager manager = this
				.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(
					this.getPackageName(), 0);// 获取软件版本名称
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		mWebView.getSettings().setUserAgentString(
				mWebView.getSettings().getUserAgentString() + "/hnzyclient"
						+ version + ";");

		this.preferences = parser.getPreferences();

		// The engine wraps the WebView from the layout; the clients set below extend Cordova's own
		// and call super, so plugin hooks keep running.
		this.mEngine = new SystemWebViewEngine(mWebView);
		this.cordovaWebView = new CordovaWebViewImpl(mEngine);
		mWebView.setWebViewClient(new SystemWebViewClient(mEngine) {

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				super.onPageFinished(view, url);
			}

			// Returning false keeps every link inside this WebView instead of handing it to
			// another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

		mWebView.setWebChromeClient(new SystemWebChromeClient(this.mEngine) {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				// In workgroup mode the header keeps the label set in handIntent instead of
				// following page titles.
				if (from != FROM_WORKGROUP) {
					mTitleView.setText(title);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				mProgressBar.setProgress(newProgress);
			}
		});

		// Loads the configured plugins; the interface and preferences are created beforehand
		// because init receives them, and handIntent runs only afterwards, so loadUrl hits an
		// initialised view.
		cordovaWebView.init(cordovaInterface, parser.getPluginEntries(), preferences);
		// The intent title is shown first; handIntent or later page titles may replace it.
		mTitleView.setText(title);

		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		handIntent(getIntent());

		this.mServiceHelper = new DetailsServiceHelper(
				LocalDataMeta.WebviewFile, this.attmTaskListener,
				this);

		this.mDirectoryHelper = AttachmentsDirectoryHelper.get(this,
				LocalDataMeta.WebviewFile);
		// Clears attachments left over from earlier sessions; onDestroy clears the same folder
		// again.
		this.mDirectoryHelper.deleteDirectiry();
	}

	/**
	 * On completion the result's content id is the MD5 fileId used as the key in downloadFileList,
	 * so the stored DownloadFile is looked up and opened; on error a network hint is shown when
	 * offline, followed by the exception message.
	 */
	TaskListener attmTaskListener = new TaskListener() {
		@Override
		public void onRsult(TaskResult result) {
			int resultCode = result.getResultCode();
			switch (resultCode) {
			case TaskResult.ATTACHMENT_COMPLETE:
				String fileId = result.getContentId();
				openFile(downloadFileList.get(fileId));
				break;
			case TaskResult.ATTACHMENT_ERROR:
				if (!NetUtils.isNetworkAlive(WebActivity.this)) {
					Toast.makeText(WebActivity.this, "附件下载错误：网络连接不可用，请尝试检查网络",
							Toast.LENGTH_SHORT).show();
				}
				Toast.makeText(WebActivity.this,
						"附件下载错误：" + result.getE().getMessage(),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds a VIEW intent for the cached file under mPaperId, named fileId followed by fileName
	 * and typed with the MIME type the server sent; if no app accepts it, a toast names that type.
	 */
	private void openFile(DownloadFile file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String type = file.getMimeType();
		intent.setDataAndType(Uri.fromFile(mDirectoryHelper.getAttachmentFile(
				mPaperId, file.fileId + file.fileName)), type);
		try {
			startActivity(intent);
			// 设置保护App启动计时标志位
			LaunchProtectLockRunnable.setStartCountTime(false);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "不能打开" + type + "类型的文件", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The ARGUS payload decides the mode: an http, https or file prefix loads it in the WebView,
	 * and anything else is shown as text with the WebView and options button hidden and the
	 * progress bar full. For example, a QR scan of plain text with FROM_QRSCANE shows that text
	 * under the scan-result title.
	 */
	private void handIntent(Intent intent) {
		if (intent != null) {
			from = intent.getIntExtra(FROM, FROM_URL);

			if (from == FROM_WORKGROUP) {
				this.mTopBar.setVisibility(View.GONE);
			}

			String result = intent.getStringExtra(ARGUS);
			// Computed before the prefix check, so text-mode payloads get an id as well.
			mPaperId = StringUtils.getMD5String(result);
			if (StringUtils.hasText(result)
					&& (result.startsWith("http://")
							|| result.startsWith("https://")
							|| result.startsWith("file://") || result
							.startsWith("https://"))) {
				mWebView.loadUrl(result);
				mContent.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				this.mUrl = result;

				// Outside workgroup mode the copy-link and open-in-browser entries are added to
				// the popup; in workgroup mode the header is fixed to the workgroup label.
				if (from != FROM_WORKGROUP) {
					Option lcoalOption1 = new Option();
					lcoalOption1.id = LOCALID_1;
					lcoalOption1.name = "复制链接";
					lcoalOption1.type = OPTION_TYPE_LOCAL;

					Option lcoalOption2 = new Option();
					lcoalOption2.id = LOCALID_2;
					lcoalOption2.name = "在浏览器中打开";
					lcoalOption2.type = OPTION_TYPE_LOCAL;

					Option lcoalOption3 = new Option();
					lcoalOption3.id = LOCALID_3;
					lcoalOption3.name = "分享";
					lcoalOption3.type = OPTION_TYPE_LOCAL;

					addOption(lcoalOption1);
					addOption(lcoalOption2);
				} else {
					mTitleView.setText("工作圈");
				}
			} else {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(100);
				mContent.setText(result);
				mWebView.setVisibility(View.GONE);
				mMoreOptions.setVisibility(View.GONE);
				if (from == FROM_QRSCANE) {
					mTitleView.setText("扫描结果");
				}
			}

		}
	}

	/**
	 * Launches this activity with the payload and the source mode as extras, which handIntent
	 * reads back.
	 */
	public static void handAction(Context context, String args, int from) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra(ARGUS, args);
		intent.putExtra(FROM, from);
		context.startActivity(intent);
	}

	/**
	 * Releases the Cordova view and its plugins once the window is detached.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (this.cordovaWebView != null) {
			this.cordovaWebView.handleDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Passes true as Cordova's keep-running flag so plugins are paused without stopping page
		// timers.
		if (this.cordovaWebView != null)
			this.cordovaWebView.handlePause(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (this.cordovaWebView != null) {
			this.cordovaWebView.onNewIntent(intent);
		}
	}

	/** Called when the activity will resume. */
	@Override
	protected void onResume() {
		super.onResume();

		if (this.cordovaWebView != null) {
			// Force window to have focus, so application always
			// receive user input.
			this.getWindow().getDecorView().requestFocus();

			this.cordovaWebView.handleResume(true);
		}
	}

	/** Called when the activity is being stopped. */
	@Override
	protected void onStop() {
		super.onStop();

		if (this.cordovaWebView != null)
			this.cordovaWebView.handleStop();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (this.cordovaWebView != null) {
			this.cordovaWebView.handleStart();
		}
	}

	/**
	 * Removes every attachment downloaded during this session.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mDirectoryHelper.deleteDirectiry();
	}

	/**
	 * Recording the request code first lets the Cordova interface route the result back to the
	 * plugin that launched the activity when onActivityResult arrives.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		this.cordovaInterface.setActivityResultRequestCode(requestCode);
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		cordovaInterface.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * If the config names an errorUrl other than the failing URL itself, that page is shown, which
	 * avoids reloading a broken error page in a loop. Otherwise every error except
	 * ERROR_HOST_LOOKUP hides the web view and shows a dialog that finishes the activity; a host
	 * lookup failure leaves exit false, so the runnable does nothing.
	 */
	public void onReceivedError(final int errorCode, final String description,
			final String failingUrl) {
		final WebActivity me = this;

		// If errorUrl specified, then load it
		final String errorUrl = preferences.getString("errorUrl", null);
		if ((errorUrl != null) && (!failingUrl.equals(errorUrl))
				&& (cordovaWebView != null)) {

			Runnable runnable = new Runnable() {
				public void run() {
					me.cordovaWebView.showWebPage(errorUrl, false, true, null);
				}
			};
			me.runOnUiThread(runnable);
		}

		// If not, then display error dialog
		else {
			final boolean exit = !(errorCode == WebViewClient.ERROR_HOST_LOOKUP);
			Runnable runnable = new Runnable() {
				public void run() {
					if (exit) {
						cordovaWebView.getView().setVisibility(View.GONE);
						me.displayError("Application Error", description + " (" + failingUrl + ")", "OK", exit);
					}
				}
			};
			me.runOnUiThread(runnable);
		}
	}

	/**
	 * Display an error dialog and optionally exit application.
	 * 
	 * @param title
	 * @param message
	 * @param button
	 * @param exit
	 */
	public void displayError(final String title, final String message,	final String button, final boolean exit) {
		final WebActivity me = this;
		Runnable runnable = new Runnable() {
			public void run() {
				// If the dialog cannot be built or shown, the activity is finished instead.
				try {
					AlertDialog.Builder dlg = new AlertDialog.Builder(me);
					dlg.setMessage(message);
					dlg.setTitle(title);
					dlg.setCancelable(false);
					dlg.setPositiveButton(button,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
									if (exit) {
										finish();
									}
								}
							});
					dlg.create();
					dlg.show();
				} catch (Exception e) {
					finish();
				}
			}
		};
		this.runOnUiThread(runnable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu events are forwarded to plugins as messages; the prepare and item-selected handlers
		// report true whatever the plugins do.
		if (cordovaWebView != null) {
			cordovaWebView.getPluginManager().postMessage("onCreateOptionsMenu",
					menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (cordovaWebView != null) {
			cordovaWebView.getPluginManager().postMessage(
					"onPrepareOptionsMenu", menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (cordovaWebView != null) {
			cordovaWebView.getPluginManager().postMessage(
					"onOptionsItemSelected", item);
		}
		return true;
	}

	/**
	 * Returns null for every id. onReceivedError expects a JSONObject with errorCode, description
	 * and url, and a missing key is only logged; view changes are posted to the UI thread.
	 */
	public Object onMessage(String id, Object data) {
		if ("onReceivedError".equals(id)) {
			JSONObject d = (JSONObject) data;
			try {
				this.onReceivedError(d.getInt("errorCode"),
						d.getString("description"), d.getString("url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("closeCurrentWindow".equals(id) || "exit".equals(id)) {
			this.finish();
		} else if ("hideNavigationBar".equals(id)) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebActivity.this.mTopBar.setVisibility(View.GONE);
				}
			});

		} else if ("showNavigationBar".equals(id)) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebActivity.this.mTopBar.setVisibility(View.VISIBLE);
				}
			});

		} else if ("registerMoreOpt".equals(id)) {
			// The payload must be an Option; one already in the list, by Option.equals, is refused
			// and the page gets an error reply.
			Option option = (Option) data;
			if (addOption(option)) {
				this.cordovaWebView.getPluginManager().postMessage("registerMoreOpt_OK", "");
			} else {
				this.cordovaWebView.getPluginManager().postMessage("registerMoreOpt_ERROR", "已注册有相同id的选项");
			}
		} else if ("unRegisterMoreOpt".equals(id)) {
			// Drops every option whose id does not start with LOCAL; the payload is not consulted,
			// so all page-registered options go at once.
			if (this.removeOption()) {
				this.cordovaWebView.getPluginManager().postMessage("unRegisterMoreOpt_OK", "");
			} else {
				this.cordovaWebView.getPluginManager().postMessage("unRegisterMoreOpt_ERROR", "该ID没有对应的选项");
			}
		} else if ("setNavigationTitle".equals(id)) {
			final String title = (String) data;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebActivity.this.mTitleView.setText(title);
				}
			});
		} else if ("updateWorkitemState".equals(id)) {
			this.finish();
		}
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Cordova stores its pending-plugin state in the bundle before the framework saves the
		// views.
		cordovaInterface.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (cordovaWebView != null) {
			PluginManager pm = cordovaWebView.getPluginManager();
			if (pm != null) {
				pm.onConfigurationChanged(newConfig);
			}
		}
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();
		if (id == R.id.back) {
			this.finish();
		} else if (id == R.id.moreoptions) {
			this.showMoreOption();
		}
	}
	/**
	 * Turns WebView downloads into attachment tasks cached per page, reusing a file that is
	 * already on disk.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			if(StringUtils.hasText(mUrl)){
				DownloadFile file = new DownloadFile();
				file.mPagerId = mPaperId;
				file.fileId = StringUtils.getMD5String(url);
				file.setMimeType(mimetype);
				// Example: a disposition of attachment; filename="a/b.pdf"; size=10 cuts at the
				// next semicolon to "a/b.pdf", loses the quotes, and lastPathSegment reduces it to
				// b.pdf; with no later semicolon the cut runs to the end.
				if(StringUtils.hasText(contentDisposition) && contentDisposition.contains("filename=")){
					int startIndex = contentDisposition.indexOf("filename=") + 9;
					int lastIndex = contentDisposition.indexOf(';', startIndex);
					if (lastIndex < 0) {
						lastIndex = contentDisposition.length();
					}
					String fileName = contentDisposition.substring(startIndex, lastIndex).trim().replace("\"", "");
					file.setFileName(lastPathSegment(fileName));
				}else{
					// Without a usable filename the MD5 id doubles as the name.
					file.setFileName(file.fileId);
				}

				// A file is reused only if this session has recorded its id and the file exists on
				// disk; otherwise the map entry is replaced and a fresh download is posted.
				if(downloadFileList.containsKey(file.fileId) && mDirectoryHelper.attachmentFileExisted(mPaperId, file.fileId + file.fileName)){
					openFile(file);
				}else{
					downloadFileList.put(file.fileId, file);
					mServiceHelper.postGetAttchmentTask(mPaperId, file.fileId, file.fileName, url);
					Toast.makeText(WebActivity.this, "下载任务已启动...", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * One download keyed by fileId, the MD5 of its URL; fileName starts with a default and suffix
	 * follows the MIME type.
	 */
	class DownloadFile{
		public String fileId;
		public String mPagerId;
		String suffix;
		private String fileName = "hxfile";
		private String mimeType;


		/**
		 * 只根据id是否相同来确定相等关系
		 */
		@Override
		public boolean equals(Object o) {
			// Equality looks only at fileId; any non-null argument is cast to DownloadFile.
			if(o!=null){
				DownloadFile file = (DownloadFile) o;
				if(this.fileId != null){
					return this.fileId.equals(file.fileId);
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}
		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
			this.suffix = MimeUtility.getExtensionByMimeType(mimeType);
		}
		public String getMimeType() {
			return mimeType;
		}

		public void setFileName(String fileName) {
			// Blank names are ignored so the previous or default name stays.
			if(StringUtils.hasText(fileName)){
				this.fileName = fileName;
			}
		}
		public String getFileName() {
			return this.fileName;
		}
	}
	/**
	 * Written by the download listener and read by attmTaskListener to map a finished task's id
	 * back to its file.
	 */
	Map<String, DownloadFile> downloadFileList = new HashMap<String, DownloadFile>();

	/**
	 * Keeps the text after the last slash or backslash, e.g. "x\\y.doc" gives "y.doc"; with
	 * neither, cut is -1 and the whole name is returned.
	 */
	private static String lastPathSegment(String name) {
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(cut + 1);
	}




	/**
	 * Shows the options button even when the option is a duplicate; the adapter is refreshed only
	 * once the popup exists, and a popup built later reads the list directly.
	 */
	private boolean addOption(Option option) {
		boolean success = false;
		this.mMoreOptions.setVisibility(View.VISIBLE);
		if (this.mOptions == null) {
			mOptions = new ArrayList<Option>();
		}

		if (!mOptions.contains(option)) {
			success = true;
			this.mOptions.add(option);
			if (mOptionsAdapter != null) {
				mOptionsAdapter.notifyDataSetChanged();
			}
		}
		return success;
	}

	private boolean removeOption() {
		boolean success = true;
		if (this.mOptions != null) {
			Iterator<Option> iterator = this.mOptions.iterator();
			while (iterator.hasNext()) {
				Option o = iterator.next();
				// Assumes every option id is non-null, since startsWith is called on it.
				if (!o.id.startsWith("LOCAL")) {
					iterator.remove();
				}
			}
		}
		if (mOptionsAdapter != null) {
			mOptionsAdapter.notifyDataSetChanged();
		}
		return success;
	}

	/**
	 * Reads mOptions live, so list changes appear after notifyDataSetChanged.
	 */
	class OptionsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mOptions != null ? mOptions.size() : 0;
		}

		@Override
		public Option getItem(int position) {
			return mOptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and the item layout's root is cast to TextView.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.moreoptions_list_item, null);
			}
			((TextView) convertView).setText(getItem(position).name);
			return convertView;
		}

	}

	/**
	 * Created with the activity on the main thread; JS options are posted through it.
	 */
	private Handler handler = new Handler();

	private OptionsAdapter mOptionsAdapter;

	private PopupWindow mOptionsPop;

	private List<Option> mOptions;

	/**
	 * Builds the popup once; its width is half the title view's width at that moment and is not
	 * recomputed later. Being focusable with a background drawable lets a touch outside dismiss
	 * it.
	 */
	private void setMoreOptions() {
		if (this.mOptionsAdapter == null) {
			this.mOptionsAdapter = new OptionsAdapter();

			this.mOptionsPop = new PopupWindow(mTitleView.getWidth() / 2,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			ListView listView = new ListView(this);
			listView.setAdapter(mOptionsAdapter);
			listView.setBackgroundResource(R.drawable.topbar_bg1);
			mOptionsPop.setContentView(listView);

			mOptionsPop.setFocusable(true);
			mOptionsPop.setBackgroundDrawable(new ColorDrawable());
			mOptionsPop.update();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mOptionsPop.dismiss();
					final Option option = mOptionsAdapter.getItem(position);
					// Example: a link of doIt() is loaded as javascript:doIt() in the current
					// page.
					if (OPTION_TYPE_JS.equals(option.type)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								WebActivity.this.mWebView.loadUrl("javascript:"
										+ option.link);
							}
						});
					} else if (OPTION_TYPE_URL.equals(option.type)) {
						WebActivity.this.mWebView.loadUrl(option.link);
					} else {
						String optionId = option.id;
						if (LOCALID_1.equals(optionId)) {
							mClipboardManager.setPrimaryClip(ClipData.newPlainText("链接",
									mUrl));
							Toast.makeText(WebActivity.this, "已复制到剪贴板",
									Toast.LENGTH_SHORT).show();
						} else if (LOCALID_2.equals(optionId)) {
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri content_url = Uri.parse(mUrl);
							intent.setData(content_url);
							try {
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(WebActivity.this, "该链接无法打开",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Any other built-in id opens the share chooser; request code 5 passes
							// through the startActivityForResult override so Cordova records it.
							Intent intent = new Intent(WebActivity.this,
									ItemChoseDialog.class);
							intent.putExtra(ItemChoseDialog.SOURCEID, R.array.share_options);
							startActivityForResult(intent, 5);
						}
					}
				}
			});
		}
	}

	/**
	 * The popup is half the title width, and the x offset aligns its right edge with the button's:
	 * with a 600 px title and an 80 px button it is 300 px wide, shifted 220 px left of the
	 * button.
	 */
	private void showMoreOption() {
		setMoreOptions();
		mOptionsPop.showAsDropDown(this.mMoreOptions,
				-this.mTitleView.getWidth() / 2 + this.mMoreOptions.getWidth(),
				0);
	}

	/**
	 * The webview for our app
	 */
	private CordovaWebView cordovaWebView;
	protected SystemWebView mWebView;
	protected TextView mTitleView;

	protected CordovaInterfaceImpl cordovaInterface;
	protected CordovaPreferences preferences;
}

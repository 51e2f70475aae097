/*
 * Fetches a remote list of installable apps and lets the user start downloading one. onCreate
 * builds the list URL, resets the stored download state, and reads local app records. GetListTask
 * starts only when the first record has a non-zero getHasPms and the network is up. The task logs
 * on, fetches JSON, merges each item's outer and detail fields, and fills the shared apps list
 * with OtherApp objects. On success, onPostExecute wraps that list in the adapter on the UI
 * thread. A click on an enabled, not-yet-present app starts the download at once on Wi-Fi, asks
 * for confirmation on other networks, and shows a network-error dialog when offline.
 */
package com.ixmelor.smartfront.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixmelor.android.agents.AgentServiceURLs;
import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.HttpAgentHelper;
import com.ixmelor.android.agents.JsonMessageEntity;
import com.ixmelor.android.db.AgentDataDbHelper;
import com.ixmelor.android.db.DbDataQueryHelper;
import com.ixmelor.android.myentity.InstalledApp;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.ResUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.app.adapter.OtherAppListAdapter;
import com.ixmelor.smartfront.view.TopBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallActivity extends MySecurityInterceptActivity implements AdapterView.OnItemClickListener{
	private ListView listView;
	/**
	 * Written by GetListTask on a worker thread. The adapter reads it only after onPostExecute,
	 * once doInBackground has returned.
	 */
	private List<OtherApp> apps;
	/**
	 * Stays null until a load succeeds, so onItemClick ignores clicks before then.
	 */
	private OtherAppListAdapter adapter;
	private DownloadManager downloadManager;
//	对数据的访问的URL
	private String listUrl;
	private ProgressBar progressBar;
	/**
	 * These codes are the msg.what values that installlistUiHandler switches on.
	 */
	private final static int SHOWPROGRESS = 1;//显示进度圈
	private final static int NOTSHOWPROGRESS = 0;//隐藏进度圈
	
	@SuppressLint("HandlerLeak")
	private Handler installlistUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTSHOWPROGRESS:
				progressBar.setVisibility(ProgressBar.GONE);
				break;
			case SHOWPROGRESS:
				progressBar.setVisibility(ProgressBar.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appinstall);
		Context ctx = this;// 一般获取方法，获取本身Activity
		AgentServiceURLs urls = AgentServiceURLs.get(ctx);
		String serviceUrl = urls.dataProviderPrefixURL;//根据数据提供服务的基础地址
		//根据数据提供服务的网址
		String appitemUrl = "/commons/app/HNZYDC_ANDROID/item";
		// The fixed item path is appended directly to the prefix, so the prefix must not end with
		// a slash that would double it.
		listUrl = serviceUrl+appitemUrl;
		TopBar topBar = (TopBar)findViewById(R.id.top_bar);
		topBar.setPageTitle("应用安装");
		topBar.setTopBarListener(new TopBar.TopBarListener() {
			@Override
			public void onPageHelpClick() {}
			@Override
			public void onPageBackClick() {
				AppInstallActivity.this.finish();   
				AppInstallActivity.this.overridePendingTransition(
						android.R.anim.slide_in_left,android.R.anim.slide_out_right);  
			}
		});
		SharedPreferences sPreferences = getSharedPreferences("downloadcomplete",
				Context.MODE_PRIVATE);
		// commit writes synchronously and sets HNZYDBstate back to 0 each time this screen is
		// created.
		sPreferences.edit().putLong("HNZYDBstate",0).commit();//清除保存在SharedPreferences中的值
		progressBar = (ProgressBar)findViewById(R.id.appInstallBar);
		listView = (ListView)findViewById(R.id.canInstallAppListView);
		apps = new ArrayList<OtherApp>();
		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		downloadManager = dm;
		// An AsyncTask instance can be executed only once, so the single instance made here is the
		// only load per onCreate.
		GetListTask task = new GetListTask();
		DbDataQueryHelper mDataQueryHelper = new DbDataQueryHelper(
				AgentDataDbHelper.get(this).getReadableDatabase());
		 
		//判断是否有待安装的程序
		List<InstalledApp> installedApps = mDataQueryHelper.getInstalledAppsFromClientApp();
		// The toast appears only for a null or empty record list. If records exist but the first
		// has getHasPms 0, or there is no network, nothing is loaded and no message is shown.
		if(installedApps !=null && installedApps.size() !=0){
			InstalledApp inApp = installedApps.get(0);//取第一个
			if(inApp !=null && inApp.getHasPms() !=0){
				if (isNetworkConnected()) {
					// THREAD_POOL_EXECUTOR lets the task run in parallel instead of waiting behind
					// other tasks on the default serial executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} 
			}
		} else 	Toast.makeText(this,  "没有可安装的应用", Toast.LENGTH_SHORT).show();
		listView.setOnItemClickListener(this);
	}
	
	public static void handAction(Context context){
		Intent intent = new Intent(context,AppInstallActivity.class);
		context.startActivity(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("itemClick", "click!");
		if (adapter != null) {
			final OtherApp app = adapter.getItem(position);
			// Only enabled rows act. A present app or an ineligible row does nothing beyond the
			// refresh below.
			if (adapter.isEnabled(position) == true) { //判断已下载的APP是否显示
				adapter.notifyDataSetChanged();
				boolean downloaded = app.checkAppExist();
				if(downloaded==false){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					//如果下载应用的网络未连接，无法下载
					if(NetUtils.isNetworkAlive(this)) {
						if(NetUtils.isWifiAlive(this)==true) {//如果当前网络是Wifi
							app.beDownload();
							adapter.notifyDataSetChanged();
							Toast.makeText(AppInstallActivity.this, "下载任务启动中...", Toast.LENGTH_SHORT).show();
						} else {//如果当前网络不是Wifi
							String dlTitle = ResUtils.getString(this,R.string.mobdits_network_confirm);
							String dlInfo = ResUtils.getString(this,R.string.mobdits_notwifi_warning);
							String dlContinue = ResUtils.getString(this,R.string.mobdits_button_continue);
							String dlCancel = ResUtils.getString(this,R.string.mobdits_button_cancel);
							builder.setIcon(android.R.drawable.stat_notify_error)
									.setTitle(dlTitle)
									.setMessage(dlInfo)
									.setCancelable(true)
									.setPositiveButton(dlContinue, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											app.beDownload();
											adapter.notifyDataSetChanged();
											Toast.makeText(AppInstallActivity.this, "下载任务启动中...", Toast.LENGTH_SHORT).show();
											dialog.dismiss();
										}
									})
									.setNegativeButton(dlCancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}
					} else {
						String dlTitle = ResUtils.getString(this,R.string.mobdits_network_error_title);
						String dlInfo = ResUtils.getString(this,R.string.mobdits_network_error_info);
						String dlSetup = ResUtils.getString(this,R.string.mobdits_button_setup_network);
						String dlCancel = ResUtils.getString(this,R.string.mobdits_button_cancel);
						String dlRetry = ResUtils.getString(this,R.string.mobdits_button_retry);
						builder.setIcon(android.R.drawable.stat_notify_error)
								.setTitle(dlTitle)
								.setMessage(dlInfo)
								.setCancelable(true)
								.setNeutralButton(dlSetup, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										NetUtils.launchNetworkSetup(AppInstallActivity.this);
									}
								})
								.setPositiveButton(dlRetry, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								})
								.setNegativeButton(dlCancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		}
	}
	//get list from remote，获取远程应用的信息，
		class GetListTask extends AsyncTask<Void, String, String> {
		    @Override
			protected String doInBackground(Void... params) {//异步加载，加载远程的数据，在链接过程中改变UI
		    	// This runs on the worker thread, so visibility is changed through the handler
		    	// rather than on progressBar directly.
		    	installlistUiHandler.sendEmptyMessage(SHOWPROGRESS);//设置显示进度条
		    	Log.v("url", listUrl);
		    	// If listUrl has no text, null is returned and an empty list is shown as a
		    	// success.
		    	if(StringUtils.hasText(listUrl)){
					//			链接服务器
					HttpClient httpClient = HttpAgentHelper.get(AppInstallActivity.this).getHttpClient();
					JsonMessageEntity resultEntity;
					try {
						//手动登陆一下，获取相应的链接参数
						ContextLogonManager.get(AppInstallActivity.this).keepAliveLogged();
						resultEntity = NetUtils.getRemoteDataMessage(AppInstallActivity.this, httpClient, listUrl);
					} catch (Exception e) {
						e.printStackTrace();
						String errorString = e.getMessage();
						return "远程服务错误: " + errorString;
					}
					// A response without data falls through to null, which shows an empty list.
					if(resultEntity.hasData()) {
						try {
							int dataCount = resultEntity.getDataCount();
							for(int i=0; i<dataCount; i++){
								ContentValues ctVls = new ContentValues();//设置内容
								JSONObject outItem = resultEntity.getDataItem(i);//获取外层Data
								JSONObject innerItem = resultEntity.getDetialItem(i);//获取内层Data
								// The outer item supplies IDENTIFIER and LOGO. Detail fields are
								// put afterwards, so a detail key with the same name overrides the
								// outer value.
								if(	(outItem!= null) ){
									// getString throws JSONException when a key is absent. That
									// exception is handled below and aborts the whole list.
									String CTYPE = outItem.getString("CTYPE");
									Log.d(CTYPE,CTYPE);
									//保存识别名和应用标志
									ctVls.put("IDENTIFIER",
											outItem.getString("IDENTIFIER"));
									ctVls.put("LOGO",
											outItem.getString("LOGO"));
								}
								if((innerItem != null) ){
									// names() returns null for an object with no keys, hence the
									// null check before looping.
									JSONArray fieldNames = innerItem.names();//返回所有的项，没有项时为null
									
									if(fieldNames != null && fieldNames.length() > 0) {
										for(int j=0; j< fieldNames.length(); j++){
											String fieldName = fieldNames.getString(j);
											ctVls.put(fieldName,innerItem.getString(fieldName));
										}
									}
								}
								String packageName = (String)ctVls.get("IDENTIFIER");
								String logoUrl = (String)ctVls.get("LOGO");
								if (logoUrl != null) Log.v("logoUrl", logoUrl);
								String appName = (String)ctVls.get("CNAME");
								String InstallUrl = (String)ctVls.get("ALOC");
								String fName = ctVls.getAsString("FNAME");
								String appSize = ctVls.getAsString("SIZE");
								String sVer = ctVls.getAsString("SVER");
								// A single item missing a logo, name, package or install URL
								// rejects the whole response. Items already added stay in apps,
								// but no adapter is built.
								if(	(!StringUtils.hasText(logoUrl)) ||
										(!StringUtils.hasText(appName)) ||
										(!StringUtils.hasText(packageName)) ||
										(!StringUtils.hasText(InstallUrl))
										){
									return "远程服务错误: 数据信息有误";
								}
								//服务器端的应用
								OtherApp app = new OtherApp(logoUrl, appName, packageName, fName,
										InstallUrl, sVer, downloadManager, AppInstallActivity.this);
								app.setAppSize(appSize);//设置应用的大小
								//添加到将安装的应用列表
								apps.add(app);
							}
						} catch (JSONException e) {
							// This hides the progress bar early. onPostExecute hides it again,
							// which has no further effect.
							installlistUiHandler.sendEmptyMessage(NOTSHOWPROGRESS);//隐藏圆圈
						    e.printStackTrace();
						    return "远程服务错误: 数据解析失败";
						}
					}
		    	}
				return null;
			}
		    
			@Override
			protected void onPostExecute(String result) {
				//隐藏圆圈
				installlistUiHandler.sendEmptyMessage(NOTSHOWPROGRESS);
				// Every error, whatever its cause, shows the same timeout toast. The specific text
				// goes only to the log.
				if(result !=null) {
					Log.e("errorAppInstallActivity", result);
					Toast.makeText(AppInstallActivity.this, "远程服务器请求超时", Toast.LENGTH_SHORT).show();
				} else {
					// The adapter is created here on the UI thread after apps has been filled, so
					// the list view never sees the worker thread's partial updates.
					adapter = new OtherAppListAdapter(AppInstallActivity.this, apps);//添加适配器
					listView.setAdapter(adapter);
				}
				super.onPostExecute(result);
			}
		}

}

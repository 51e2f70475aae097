/*
 * Models one installable app in a download list and starts its download through the system
 * DownloadManager. The constructor stores the descriptive fields, then works out two status flags:
 * isDownloading from a value in the "downloadcomplete" preferences and isInstalled from a
 * PackageManager lookup. checkStatue works out both again. beDownload queues a request whose
 * headers carry the WebView cookie, the logged user's auth code and a user agent. It then saves
 * the download id and sets that same preference, so later status checks report downloading. The
 * flags are only as fresh as the last constructor or checkStatue call.
 */
package com.ixmelor.smartfront.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import com.ixmelor.android.agents.ContextLogonManager;
import com.ixmelor.android.agents.User;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.MobileInfoUtils;
import com.ixmelor.smartfront.R;

import java.io.File;

public class OtherApp {

    /** 应用的logo*/
    private String logoUrl;
    /** 应用名称*/
    private String appName;
    /** 应用包名*/
    private String packageName;
    /** 应用大小*/
    private String appSize;
    /**应用版本号*/
    private String sVer;
    /**
     * Used for preferences, the package lookup and string resources, and kept for the object's
     * whole lifetime.
     */
    Context context;
    /** 是否正在下载*/
    private boolean isDownloading = false;
    /** 是否已安装*/
    private boolean isInstalled = false;
    /** 标记是否正在下载 */
    private final int DOWNLOADING = 1;
    // 文件将要存储的目录
    public static final String ALBUM_OTHERAPP_PATH = FileUtils.getCommonsDataDirectory() + "/otherApp";
    DownloadManager downloadManager;
    /** 下载链接*/
    private String downloadUrl;
    /** 文件名*/
    private String fName;
    /**
     * Fetched once in the constructor; beDownload later reads its auth code for the request
     * header.
     */
    private User user;
    public OtherApp(String logo, String appName, String packName,
            String fName, String downloadUrl, String vName,DownloadManager dM,Context context) {
        logoUrl = logo;
        this.appName = appName;
        packageName = packName;
        this.downloadUrl = downloadUrl;
        this.fName=fName;
        downloadManager=dM;
        sVer=vName;
        this.context = context;
        checkDownloadState();
        isInstalled = checkAppExist();
        user=ContextLogonManager.get(context).getLoggedUser();
		// If no user is logged in, a remembered session is restored, but the user field keeps the
		// object that was fetched before the restore.
		if(!user.isLogged()){
			ContextLogonManager.get(context).restoreRememberedLoggedSession();
		}
    }
    /**检查状态字段*/
	public void checkStatue() {
		checkDownloadState();
		isInstalled = checkAppExist();
	}
	/**
	 * 检查当前文件是否在下载中
	 * */
	private void checkDownloadState() {

		// The flag key does not depend on packageName, so every instance reads the same value:
		// while it holds 1, every item reports downloading. A missing key reads as 0, which means
		// not downloading.
		SharedPreferences prefs = context.getSharedPreferences(
				"downloadcomplete", Context.MODE_PRIVATE);
		// 检查HNZYDB文件下载状态
		if (prefs.getLong("HNZYDBstate", 0) == 1) {
			isDownloading = true;
		} else {
			isDownloading = false;
		}
	}
	/**
	 * 检测应用是否已经存在
	 * @return
	 */
	public boolean checkAppExist() {
		PackageInfo packageInfo = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			// The lookup uses this item's packageName field. Any
			// NameNotFoundException counts as not installed.
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}
    public String getLogoUrl() {
        return logoUrl;
    }
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
    public String getName() {
        return appName;
    }
    public void setName(String name) {
        appName = name;
    }
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getAppSize() {
        return appSize;
    }
    public void setAppSize(String appSize) {
        this.appSize = appSize;
    }
    
    public String getsVer() {
        return sVer;
    }
    public void setsVer(String sVer) {
        this.sVer = sVer;
    }
    public boolean isDownloading() {
        return isDownloading;
    }
    public boolean isInstalled() {
        return isInstalled;
    }
    
    
    /**
     * 开始下载
     * 
     * @return
     */
	public String beDownload() {
		return doDownload();

	}
	/** 下载 **/
	private String doDownload() {
		// Returns a user-facing message instead of throwing: the SD-card text, a started message
		// or a failure message.
		String info;
		// 判断SD卡是否存在
		if (!FileUtils.isSdAvailable()) {
			Log.d("SD卡", "SD不可用");
			info = context
					.getString(R.string.sdcard_missed);
		} else {
			// 检查文件夹是否存在
			File dirFile = new File(ALBUM_OTHERAPP_PATH);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
				Log.d("创建文件的位置", dirFile.getPath());
			}
			// mkdirs can fail without throwing, so existence is checked again, and a directory
			// that is still missing gives the same SD-card message.
			if (!dirFile.exists()) {
				Log.d("dirFile", "不存在");
				info = context
						.getString(R.string.sdcard_missed);
			}else {
				Uri resource = Uri.parse(downloadUrl);
				// 新建一个Request对象
				DownloadManager.Request request = new DownloadManager.Request(resource);
				// The WebView cookie for the URL is sent along so the server sees the same session
				// as the in-app pages.
				String curCookie = CookieManager.getInstance().getCookie(
						downloadUrl);
				request.addRequestHeader("cookie", curCookie);
				request.addRequestHeader("authcode", user.getAuthCode());
				request.addRequestHeader("User-Agent",
						MobileInfoUtils.getUserAgent());
				// 设置可下载的网络类型
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
						| DownloadManager.Request.NETWORK_MOBILE);
				request.setVisibleInDownloadsUi(true);
				request.setTitle(fName);
				try {
					// The file is saved as fName inside ALBUM_OTHERAPP_PATH. The enqueue call and
					// the preference writes share this try block, so an exception before the
					// writes gives the failure message and leaves the flag unchanged.
					request.setDestinationUri(Uri.fromFile(new File(ALBUM_OTHERAPP_PATH, fName)));
					// 获取下载任务id
					long refernece = downloadManager.enqueue(request);
					
					Log.v("TAG", " 下载前 文件名 : " + fName);
					Log.v("TAG", " 下载前 路径 : " + downloadUrl);
					 
					SharedPreferences prefs = context
							.getSharedPreferences("downloadcomplete",
									Context.MODE_PRIVATE);
					// The id is stored under the key "refernece", and "HNZYDBstate" is set to 1,
					// the value checkDownloadState treats as downloading. These are two separate
					// commits.
					prefs.edit().putLong("refernece", refernece)
							.commit();
					prefs.edit().putLong("HNZYDBstate", 1)
							.commit();
					
					info = "下载任务启动中...";
				} catch (Exception e) {
					e.printStackTrace();
					info = "下载失败";
					
				}
			}

		}
		
		return info;	
	}
    @Override
    public int hashCode() {
        // Only appName is hashed: a null name gives 31*1+0 = 31, otherwise the result is 31 +
        // appName.hashCode().
        final int prime = 31;
        int result = 1;
        result = prime * result + ((appName == null) ? 0 : appName.hashCode());
        return result;
    }
    
    
}

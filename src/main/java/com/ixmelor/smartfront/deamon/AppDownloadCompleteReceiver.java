package com.ixmelor.smartfront.deamon;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.android.utils.StringUtils;

import java.io.File;

public class AppDownloadCompleteReceiver extends BroadcastReceiver{
	DownloadManager downloadManager;
	@Override
	public void onReceive(final Context context, Intent intent) {
		downloadManager = (DownloadManager) context.getSystemService("download");
		if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// -1 is the fallback when the extra is absent, and it only matches if -1 was the
			// stored reference.
			long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			Log.v("TAG"," 下载完成 id : " + downId );
			SharedPreferences sPreferences = context.getSharedPreferences("downloadcomplete", Context.MODE_PRIVATE);
			long refernece = sPreferences.getLong("refernece", 0);
			if(refernece == downId) {
				DownloadManager.Query query = new DownloadManager.Query();
	
				
				query.setFilterById(downId);
				
				Cursor cursors = downloadManager.query(query);
				// No row means the download record is gone, so there is nothing to open.
				if (!cursors.moveToFirst()) {
					cursors.close();
					return;
				}
				
				String filePath = StringUtils.trimLeft(cursors.getString(cursors.getColumnIndex("local_uri")), "file://");
				cursors.close();
				
				// A null path ends in a failure toast, and the stored state is left unchanged.
				if ( filePath == null ) {
					Toast.makeText(context,  "下载失败", Toast.LENGTH_SHORT).show();
					return;
				} else {
					Log.v("TAG"," 下载完成 路径 : " + filePath );
					sPreferences.edit().putLong("HNZYDBstate", 0).commit();
					
					openFile(filePath, context);
				}
			}
			
		}
		
		
		
	}

	private void openFile(String path, Context context) {
		File file = new File(path);
		FileUtils.externLaunchFile(context, file);
		 
		
	}
	private void zhushidiao(){
		}
}

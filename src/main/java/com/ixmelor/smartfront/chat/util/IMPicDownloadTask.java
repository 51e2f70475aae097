/*
 * Fetches a picture over HTTP into a temporary file next to its destination, then renames it into
 * place, so the destination never holds a partly written download. The constructor sets up the
 * file service URL, and doInBackground does the network and disk work. Progress is published as a
 * whole percent, and only when that percent changes. onPostExecute picks onSuccess or onError by
 * whether a path came back; errorMsg carries the failure text from the worker thread to the UI
 * thread.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Downloads a picture to ChatPicHelper.getPicPath(picName). Every callback runs on the UI thread:
 * onPreExcute before, onProgress (percent) during, then onSuccess or onError. A failed download
 * leaves no file. With makeThumbNail the thumbnail is written too.
 */
public class IMPicDownloadTask extends AsyncTask<Void, Integer, String> {
    private String url;
    private String picName;
    private boolean makeThumbNail;
    private IMFileOperationCallback callback;
    /**
     * Written only in doInBackground's catch and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private String errorMsg;

    public IMPicDownloadTask(Context context, String url, String picName, boolean makeThumbNail) {
        super();
        IMConstants.initFileServiceURL(context);
        this.url = url;
        this.picName = picName;
        this.makeThumbNail = makeThumbNail;
    }

    public void setOperationListener(IMFileOperationCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.onPreExcute();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String path = ChatPicHelper.getPicPath(picName);
        File target = new File(path);
        // Writing to path + ".tmp" keeps any older picture at the target untouched while the body
        // streams in; the catch deletes only this temp file.
        File temp = new File(path + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            int code = conn.getResponseCode();
            // Any status outside 2xx becomes an IOException, so an error page is never saved as a
            // picture.
            if (code < 200 || code >= 300) {
                throw new IOException("图片服务返回 " + code);
            }
            // The length is -1 when the server sends none; the total > 0 check below then skips
            // progress, and onProgress is never called.
            long total = conn.getContentLengthLong();
            // Creates the picture folder before the temp file inside it is opened.
            target.getParentFile().mkdirs();
            in = conn.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long finished = 0;
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                finished += read;
                if (total > 0) {
                    // The product is a long, so large files do not overflow: 4096 bytes of 81920
                    // gives 4096 * 100 / 81920 = 5.
                    int percent = (int) (finished * 100 / total);
                    // Publishing only on change limits progress to at most 101 callbacks, 0
                    // through 100, instead of one per 8 KB buffer.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        publishProgress(percent);
                    }
                }
            }
            // Closing before the rename flushes the whole file to disk; nulling out keeps the
            // finally block from closing it a second time.
            out.close();
            out = null;
            // An older file is deleted first, because File.renameTo can fail when the destination
            // already exists.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("无法保存图片 " + path);
            }
            // The thumbnail is built from the file already renamed into place, under the name
            // ChatPicHelper derives from picName.
            if (makeThumbNail) {
                ChatPicHelper.saveThumbNail(path, ChatPicHelper.getThumbNailPicName(picName));
            }
            return path;
        } catch (Exception e) {
            temp.delete();
            // Some exceptions carry a null message, so toString is used and onError always gets
            // some text.
            errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        } finally {
            // closeQuietly accepts the nulls left by an early failure or by the explicit close
            // above.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (callback != null && values != null && values.length > 0) {
            callback.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        if (callback == null) {
            return;
        }
        if (path != null) {
            callback.onSuccess(path);
        } else {
            callback.onError(errorMsg);
        }
    }
}

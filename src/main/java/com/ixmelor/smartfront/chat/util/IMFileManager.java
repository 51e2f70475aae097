/*
 * Moves chat files between the file service and local storage over HttpURLConnection, and keeps
 * the local picture, thumbnail, file and voice folders. A download runs on the calling thread into
 * a ".tmp" file that is renamed into place on success, and reports each stage to the listener set
 * on the instance. A status poller, if one is set, can stop a download between buffers. Uploads
 * and clean-ups run on their own threads and report through an IMFileOperationCallback. The static
 * helpers sort files by extension, build paths and URLs, measure and empty folders, and open a
 * file with another app.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.ixmelor.android.daemon.TaskStatusPoller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Moves IM pictures, files and voices to and from the file service (base URL: string resource
 * im_file_service_url). A download is a GET of Download?fileId=id; an upload is a POST of the
 * file's bytes to Upload?fileId=id&type=03|04&fileName=name, where id is the uuid the message
 * names as media_id. Any 2xx answer is a success.
 */
public class IMFileManager {
    private static final String TAG = "IMFileManager";

    /**
     * Codes returned by getFileCategory; 0 when the extension matches none of the lists.
     */
    public static final int FILE_CATEGORY_UNKNOWN = 0;
    public static final int FILE_CATEGORY_APK = 30;
    public static final int FILE_CATEGORY_DOC = 31;
    public static final int FILE_CATEGORY_PDF = 32;
    public static final int FILE_CATEGORY_PPT = 33;
    public static final int FILE_CATEGORY_TXT = 34;
    public static final int FILE_CATEGORY_XLS = 35;
    public static final int FILE_CATEGORY_IMAGE = 36;
    public static final int FILE_CATEGORY_AUDIO = 37;
    public static final int FILE_CATEGORY_VIDEO = 38;
    public static final int FILE_CATEGORY_ZIP = 39;

    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 60000;
    private static final int BUFFER_SIZE = 8192;

    private static IMFileManager INSTANCE;

    private Context mContext;
    /**
     * With the shared instance, one listener serves every caller of getInstance, and each
     * setListener replaces the one before.
     */
    private IMFileTaskListener mListener;
    private TaskStatusPoller mStatusPoller;

    /**
     * 文件清理操作
     */
    public interface ClearHandle {
        /**
         * There is no throws clause, so an implementation may throw only unchecked exceptions; one
         * that calls cleanIMPicDirectory must catch or wrap its IOException. cleanSpace turns
         * anything thrown here into onError.
         */
        void excute();
    }

    public IMFileManager(Context context) {
        // Keeps the application context when there is one, because the instance can live on in the
        // static INSTANCE.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IMConstants.initFileServiceURL(context);
    }

    /**
     * Synchronized so that two threads cannot each create an instance; the context is used only on
     * the first call, and later contexts are ignored.
     */
    public static synchronized IMFileManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new IMFileManager(context);
        }
        return INSTANCE;
    }

    public void setListener(IMFileTaskListener listener) {
        mListener = listener;
    }

    public IMFileTaskListener getListener() {
        return mListener;
    }

    /**
     * Polled between buffers of a download; a cancelled poller stops it with result 21.
     */
    public void setStatusPoller(TaskStatusPoller statusPoller) {
        mStatusPoller = statusPoller;
    }

    private void report(IMFileTaskResult result) {
        // Reads the field once into a local, so a setListener(null) from another thread between
        // the check and the call cannot cause a NullPointerException.
        IMFileTaskListener listener = mListener;
        if (listener != null) {
            listener.onRsult(result);
        }
    }

    private boolean isCancelled() {
        // With no poller set, a download never counts as cancelled.
        return mStatusPoller != null && mStatusPoller.isCancelled();
    }

    /**
     * Downloads url into the IM file folder under fileName, on the calling thread, reporting 17,
     * then 20 as bytes arrive, then 18; or 19 on failure and 21 when cancelled. A partly written
     * file is removed.
     */
    public void downloadIMFile(String url, String fileName) {
        // START is reported before the arguments are checked, so a null url still gives START
        // followed by ERROR.
        report(new IMFileTaskResult(IMFileTaskResult.RESULT_START));
        // Both paths are built before the try block, so the catch block can always delete the temp
        // file.
        File target = new File(getIMFilePath(fileName));
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (url == null || fileName == null) {
                throw new IOException("文件地址为空");
            }
            conn = openConnection(url);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("文件服务返回 " + code);
            }
            // -1 when the server sends no length; the progress steps below handle that case.
            long total = conn.getContentLengthLong();
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // below throws and the download ends with ERROR.
            target.getParentFile().mkdirs();
            in = conn.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[BUFFER_SIZE];
            long finished = 0;
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Cancellation is checked only after a read returns, and the buffer just read is
                // dropped. A stalled read can hold the download for up to READ_TIMEOUT before the
                // check runs.
                if (isCancelled()) {
                    // The stream is closed before the delete so the file handle is released, and
                    // set to null so that finally does not close it again.
                    out.close();
                    out = null;
                    temp.delete();
                    report(new IMFileTaskResult(IMFileTaskResult.RESULT_CANCELLED, finished, total));
                    return;
                }
                out.write(buffer, 0, read);
                finished += read;
                // The product is a long, so it does not overflow for large files. With total
                // 100000, the first full buffer gives 8192*100/100000 = 8, so progress is reported
                // at most once per whole percent. With an unknown total, percent stays -1 and
                // every buffer is reported.
                int percent = total > 0 ? (int) (finished * 100 / total) : -1;
                if (percent != lastPercent || total <= 0) {
                    lastPercent = percent;
                    report(new IMFileTaskResult(IMFileTaskResult.RESULT_PROGRESS, finished,
                            total > 0 ? total : finished));
                }
            }
            // Closing flushes the data and releases the temp file before the rename.
            out.close();
            out = null;
            // An existing file is deleted first because File.renameTo is not guaranteed to replace
            // an existing target.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("无法保存文件 " + target.getPath());
            }
            report(new IMFileTaskResult(IMFileTaskResult.RESULT_SUCCESS, finished, finished));
        } catch (Exception e) {
            Log.e(TAG, "下载失败: " + url, e);
            temp.delete();
            report(new IMFileTaskResult(IMFileTaskResult.RESULT_ERROR, e));
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Uploads the local file under fileId on a new thread. type is "03" for a picture, "04" for
     * any other file. The callback may be called from that thread.
     */
    public void doHttpUpload(Context context, final String fileId, final String localPath,
            final String type, final IMFileOperationCallback callback) {
        // The service URL is set up here, on the caller's thread, before the worker thread builds
        // the upload URL.
        IMConstants.initFileServiceURL(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // onPreExcute, onProgress, onSuccess and onError are all called on the
                // IMFileUpload thread, never on the caller's thread.
                callback.onPreExcute();
                try {
                    String result = upload(fileId, localPath, type, callback);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    Log.e(TAG, "上传失败: " + localPath, e);
                    callback.onError("文件上传失败:" + e.getMessage());
                }
            }
        }, "IMFileUpload").start();
    }

    private String upload(String fileId, String localPath, String type,
            IMFileOperationCallback callback) throws IOException {
        // The local file is checked before any connection is opened, so a bad path fails without
        // network traffic.
        if (localPath == null) {
            throw new IOException("文件路径为空");
        }
        File file = new File(localPath);
        if (!file.isFile()) {
            throw new IOException("文件不存在");
        }
        // Each value is URL-encoded, so a name such as "a b.png" is sent as "a+b.png".
        String url = IMConstants.fileServiceURL(IMConstants.IM_FILE_UPLOAD_UPLOAD)
                + "?fileId=" + URLEncoder.encode(fileId, "UTF-8")
                + "&type=" + URLEncoder.encode(type, "UTF-8")
                + "&fileName=" + URLEncoder.encode(file.getName(), "UTF-8");
        // The connection is opened outside the try block; if opening fails there is nothing yet to
        // close.
        HttpURLConnection conn = openConnection(url);
        InputStream in = null;
        OutputStream out = null;
        try {
            long total = file.length();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Streams the body with a Content-Length of exactly the file's size, without holding
            // the whole file in memory.
            conn.setFixedLengthStreamingMode(total);
            out = conn.getOutputStream();
            in = new FileInputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            long finished = 0;
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                finished += read;
                // If every read fills the buffer, a 20000-byte file reports 40, then 81, then 100.
                // An empty file never enters the loop, so it reports no progress.
                int percent = total > 0 ? (int) (finished * 100 / total) : 100;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    callback.onProgress(percent);
                }
            }
            // The body must be complete before getResponseCode, which sends the request and waits
            // for the answer.
            out.close();
            out = null;
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("文件服务返回 " + code);
            }
            InputStream response = conn.getInputStream();
            try {
                // The server's reply body, read as UTF-8, becomes the value handed to onSuccess.
                return IOUtils.toString(response, "UTF-8");
            } finally {
                IOUtils.closeQuietly(response);
            }
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            conn.disconnect();
        }
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Every request in this class uses these limits: 20 s to connect and 60 s between reads.
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    /**
     * The file's kind by its extension, one of the FILE_CATEGORY_ codes (36 for pictures).
     */
    public static int getFileCategory(String fileName) {
        // The extension is compared in lower case, so "PHOTO.JPG" matches. Only the last extension
        // counts, so "a.tar.gz" is sorted by "gz". A name without a dot, or a null name, gives
        // FILE_CATEGORY_UNKNOWN.
        String ext = getExtension(fileName);
        if (ext.equals("apk")) {
            return FILE_CATEGORY_APK;
        } else if (ext.equals("doc") || ext.equals("docx") || ext.equals("wps")) {
            return FILE_CATEGORY_DOC;
        } else if (ext.equals("pdf")) {
            return FILE_CATEGORY_PDF;
        } else if (ext.equals("ppt") || ext.equals("pptx")) {
            return FILE_CATEGORY_PPT;
        } else if (ext.equals("txt") || ext.equals("log") || ext.equals("xml")) {
            return FILE_CATEGORY_TXT;
        } else if (ext.equals("xls") || ext.equals("xlsx") || ext.equals("csv")) {
            return FILE_CATEGORY_XLS;
        } else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
                || ext.equals("bmp") || ext.equals("webp")) {
            return FILE_CATEGORY_IMAGE;
        } else if (ext.equals("mp3") || ext.equals("amr") || ext.equals("wav") || ext.equals("aac")
                || ext.equals("m4a") || ext.equals("ogg")) {
            return FILE_CATEGORY_AUDIO;
        } else if (ext.equals("mp4") || ext.equals("3gp") || ext.equals("avi") || ext.equals("mkv")
                || ext.equals("mov") || ext.equals("rmvb") || ext.equals("wmv")) {
            return FILE_CATEGORY_VIDEO;
        } else if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z") || ext.equals("gz")
                || ext.equals("tar")) {
            return FILE_CATEGORY_ZIP;
        }
        return FILE_CATEGORY_UNKNOWN;
    }

    private static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A name ending in a dot, such as "file.", has no extension. ".bashrc" gives "bashrc".
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        // Locale.ENGLISH keeps the result stable under every device locale; under a Turkish
        // locale, "ZIP" would otherwise lower-case to a dotless "zıp" and match nothing.
        return fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 文件服务下载地址
     */
    public static String getFileRemoteUrl(String id) {
        // The id is appended as given, without URL encoding or a separator.
        return IMConstants.fileServiceURL(IMConstants.IMPIC_BASEURL) + id;
    }

    public static String getIMFilePath(String name) {
        // A null name gives a path ending in "/null".
        return IMConstants.ALB_IMFILE_PATH + "/" + name;
    }

    public static void openFile(Context context, String path) {
        openFile(context, new File(path));
    }

    /**
     * Opens the file with an app for its MIME type; tells the user when there is none.
     */
    public static void openFile(Context context, File file) {
        String ext = getExtension(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mimeType == null) {
            mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This flag is needed when the context is not an Activity, such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Log.e(TAG, "打开文件失败: " + file.getPath(), e);
            Toast.makeText(context, "无法打开该文件", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Bytes held by the picture and thumbnail folders.
     */
    public static long getIMPicSpace() {
        return sizeOf(IMConstants.ALB_IMPIC_PATH) + sizeOf(IMConstants.ALB_IMPIC_THUMBNAIL_PATH);
    }

    /**
     * Bytes held by the file and voice folders.
     */
    public static long getIMFileSpace() {
        return sizeOf(IMConstants.ALB_IMFILE_PATH) + sizeOf(IMConstants.ALB_IMVOICE_PATH);
    }

    private static long sizeOf(String path) {
        File dir = new File(path);
        // Counts files in subfolders too; a missing path, or a plain file, counts as 0.
        return dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0;
    }

    public static void cleanIMPicDirectory() throws IOException {
        // If the first folder fails to clean, the exception stops the method and the thumbnail
        // folder is left untouched.
        cleanDirectory(IMConstants.ALB_IMPIC_PATH);
        cleanDirectory(IMConstants.ALB_IMPIC_THUMBNAIL_PATH);
    }

    public static void cleanIMFileDirectory() throws IOException {
        cleanDirectory(IMConstants.ALB_IMFILE_PATH);
        cleanDirectory(IMConstants.ALB_IMVOICE_PATH);
    }

    private static void cleanDirectory(String path) throws IOException {
        File dir = new File(path);
        if (dir.isDirectory()) {
            // Deletes the folder's contents but keeps the folder; a missing folder is skipped, not
            // treated as an error.
            FileUtils.cleanDirectory(dir);
        }
    }

    /**
     * Runs the clean-up off the UI thread; the callback is then told on that thread, with label
     * naming what was cleaned.
     */
    public static void cleanSpace(final String label, final IMFileOperationCallback callback,
            final ClearHandle handle) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onPreExcute();
                try {
                    handle.excute();
                    // label is placed in front of both the success and the failure messages, and
                    // the failure message also carries the exception's message.
                    callback.onSuccess(label + "已清理");
                } catch (Exception e) {
                    callback.onError(label + "清理失败:" + e.getMessage());
                }
            }
        }, "IMCleanSpace").start();
    }
}

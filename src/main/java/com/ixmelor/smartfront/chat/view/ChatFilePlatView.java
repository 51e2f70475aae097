/*
 * Chat message widget for a file attachment: it shows the file's name, size, type icon and status
 * text, and on click either opens the local file or downloads it. Clicks go through beClick or
 * checkFileOnClickListener to startDownLoadTask, which runs a NormalFileAsyncTask on the thread
 * pool. The task gives an IMFileManager a downloadListener, whose results are posted to the UI
 * thread to drive the progress bar, toasts and status text. Running downloads are tracked in a
 * static map keyed by file name and shared by every instance, so the name must be set through
 * setFileName before a download starts.
 */
package com.ixmelor.smartfront.chat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.daemon.TaskStatusPoller;
import com.ixmelor.android.utils.NetUtils;
import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatEmHelper;
import com.ixmelor.smartfront.chat.util.IMConstants;
import com.ixmelor.smartfront.chat.util.IMFileManager;
import com.ixmelor.smartfront.chat.util.IMFileTaskListener;
import com.ixmelor.smartfront.chat.util.IMFileTaskResult;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 聊天页面文件按钮
 */
public class ChatFilePlatView extends LinearLayout{

    //下载的ProgressBar
    private ProgressBar mProgressBar;
    /**
     * 文件指针
     */
    private File file;
    /**
     * Status codes accepted by setFileStaus(int); any other value clears the status text.
     */
    public static final int COMPLETEDOWNLOAD = 1;
    public static final int UNDOWNLOAD = 2;
    public static final int COMPLETEUPLOAD = 3;
    public static final int UPLOADING = 4;

    /**
     * 文件种类图标
     */
    private ImageView iv_fileCategory;
    private TextView tv_fileName;
    private TextView tv_fileSize;
    private TextView tv_fileStaus;
    private Context mContext;
    private Activity activity;
    private String url;
    private String fileName;
    /**
     * Static, so every instance in the process shares it; keyed by file name, so two views showing
     * the same name share one entry and one download.
     */
    private static Map<String, NormalFileAsyncTask> taskMap = Collections.synchronizedMap(new LinkedHashMap());

    public ChatFilePlatView(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
    public ChatFilePlatView(Context context, AttributeSet attrs){
        super(context,attrs);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout into this LinearLayout itself, so initView can find the child views
        // directly on it.
        mInflater.inflate(R.layout.chat_fileplat_view, this);
        mContext = context;
        // The context must be an Activity: it is cast here and its runOnUiThread delivers every
        // download result.
        activity = (Activity)mContext;
        initView();
    }

    private void initView() {

        iv_fileCategory = (ImageView) findViewById(R.id.iv_file_category);
        tv_fileName     = (TextView)  findViewById(R.id.tv_file_name);
        tv_fileSize     = (TextView)  findViewById(R.id.tv_file_size);
        tv_fileStaus     = (TextView)  findViewById(R.id.tv_file_status);
        mProgressBar    = (ProgressBar)findViewById(R.id.chat_fileplat_progressbar);
    }

    public void initText(String fileName,String size,int status){
        setFileName(fileName);
        setFileSize(size);
        setFileStaus(status);
    }

    /**
     * A blank name is ignored, which keeps both the shown text and the fileName key used by
     * downloads unchanged.
     */
    public void setFileName(String fileName){
        if(StringUtils.hasText(fileName)){
            tv_fileName.setText(fileName);
            this.fileName = fileName;
        }

    }

    public void setFileSize(String size){
        if(StringUtils.hasText(size)){
            tv_fileSize.setText(size);
        }

    }

    /**
     * Maps a status code to its label; a code outside 1 to 4 leaves the text empty, so the label
     * is cleared.
     */
    public void setFileStaus(int status){
        String text ="";
        switch (status){
            case COMPLETEDOWNLOAD:
                text = "已下载";
                break;
            case UNDOWNLOAD:
                text = "未下载";
                break;
            case COMPLETEUPLOAD:
                text = "已发送";
                break;
            case UPLOADING:
                text = "正在发送";
                break;
        }
        tv_fileStaus.setText(text);
    }

    public void setFileStatusVisibility(int visibility){
        tv_fileStaus.setVisibility(visibility);
    }

    /**
     * Picks the icon from the category IMFileManager derives from the name; a blank name keeps the
     * current icon.
     */
    public void setFileLook(String fileName){
        if(StringUtils.hasText(fileName)){
            int category = IMFileManager.getFileCategory(fileName);
            iv_fileCategory.setImageResource(ChatEmHelper.getFileLook(category));
        }

    }

    public void setFileStaus(String status){
        tv_fileStaus.setText(status);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }


    /**
     * Acts as a toggle per file name: if a task for fileName is already in the map, this call
     * cancels it and starts nothing. Otherwise a new task is put in the map before it runs, so a
     * second click sees it. The listener removes the entry when it gets a success, error or
     * cancelled result.
     */
    public void startDownLoadTask(String url){
        if(taskMap.containsKey(fileName)){
            NormalFileAsyncTask task = taskMap.get(fileName);
            task.cancel(true);
        }else{
            NormalFileAsyncTask task = new NormalFileAsyncTask();
            taskMap.put(fileName, task);
            // THREAD_POOL_EXECUTOR lets downloads for several files run in parallel instead of
            // queuing on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Uses its arguments rather than the file and url fields; a null file throws on exists().
     */
    public void checkFileOnClickListener(File file,String url){
      if(file.exists()){
           IMFileManager.openFile(mContext,file);
       }else{
          startDownLoadTask(url);
       }
    }


    /**
     * Relies on setFile and setUrl having been called; with no file set the click is ignored.
     */
    public void beClick(){
        if(getFile() == null){
            return;
        }
        if(getFile().exists()){
            IMFileManager.openFile(mContext,getFile());
        }else{
            startDownLoadTask(getUrl());
        }
    }


    /**
     * Turns IMFileManager results into UI changes. Each branch is posted through runOnUiThread, so
     * the views are touched on the main thread even when the result comes from doInBackground's
     * thread.
     */
    private class downloadListener implements IMFileTaskListener{

        /**
         * Name captured when the listener is built; it is both the map key to remove and the name
         * of the saved file.
         */
        private final String taskName;

        downloadListener(String taskName) {
            this.taskName = taskName;
        }

        @Override
        public void onRsult(final IMFileTaskResult result) {
            final int resultCode = result.getResultCode();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (resultCode) {
                        // 开始下载
                        case IMFileTaskResult.RESULT_START:
                            mProgressBar.setVisibility(View.VISIBLE);
                            break;
                        // 下载成功
                        case IMFileTaskResult.RESULT_SUCCESS:
                            mProgressBar.setVisibility(View.GONE);
                            // Removing the entry lets the next click start a fresh download
                            // instead of cancelling this one.
                            taskMap.remove(taskName);
                            Toast.makeText(mContext, "文件下载成功",
                                    Toast.LENGTH_SHORT).show();
                            setFileStaus(COMPLETEDOWNLOAD);
                            // Opens the file under IMConstants.ALB_IMFILE_PATH named by the task's
                            // file name, not the File set through setFile.
                            File file = new File(IMConstants.ALB_IMFILE_PATH + "/" + taskName);
                            IMFileManager.openFile(mContext, file);
                            break;
                        // 下载失败
                        case IMFileTaskResult.RESULT_ERROR:
                            mProgressBar.setVisibility(View.GONE);
                            taskMap.remove(taskName);

                            // When the network is down, this toast is shown in addition to the one
                            // with the exception message.
                            if (!NetUtils.isNetworkAlive(mContext)) {
                                Toast.makeText(mContext,
                                        "文件下载错误：" + "网络连接不可用，请尝试检查网络",Toast.LENGTH_SHORT).show();
                            }
                            Toast.makeText(mContext,"文件下载错误：" + result.getE().getMessage(),Toast.LENGTH_SHORT).show();

                            break;
                        // 下载进度
                        case IMFileTaskResult.RESULT_PROGRESS:
                            long allLength = result.getCountLength();
                            // A zero total would make the division below divide by zero; -1 keeps
                            // it defined.
                            if (allLength == 0) {
                                allLength = -1;
                            }
                            long finishLegth = result.getFinishedLength();

                            // Multiplying before dividing keeps integer precision: 512 finished of
                            // 2048 total gives 51200 / 2048 = 25.
                            int progress = (int) (finishLegth * 100 / allLength);
                            mProgressBar.setProgress(progress);
                            break;
                        // 已取消
                        case IMFileTaskResult.RESULT_CANCELLED:
                            taskMap.remove(taskName);
                            break;
                    }
                }
            });
        }

    }

    /**
     * Background download for one file name, captured at construction, so a later setFileName call
     * doesn't change a running task's key.
     */
    private class NormalFileAsyncTask extends AsyncTask<String,IMFileTaskResult,IMFileTaskResult> implements TaskStatusPoller{

        private IMFileManager fileManager;
        private IMFileTaskListener listener;
        private final String taskName;


        public NormalFileAsyncTask() {
            this.fileManager = new IMFileManager(mContext);
            this.taskName = fileName;
        }

        @Override
        protected IMFileTaskResult doInBackground(String... params) {
            String remotePath = params[0];
            // Keeps any listener the manager already has and installs a downloadListener only when
            // none is set; the task also registers itself as the manager's status poller first.
            listener = fileManager.getListener();

            fileManager.setStatusPoller(this);

            if (listener == null) {
                listener = new downloadListener(taskName);
            }
            fileManager.setListener(listener);
            // The download runs inside this call and reports through the listener, so the method
            // returns null instead of a result.
            fileManager.downloadIMFile(remotePath, taskName);

            return null;
        }


        /**
         * Forwards each published result to the same listener the manager was given.
         */
        @Override
        protected void onProgressUpdate(IMFileTaskResult... values) {
            super.onProgressUpdate(values);
            if (values != null) {
                for (IMFileTaskResult imFileTaskResult : values) {
                    listener.onRsult(imFileTaskResult);
                }
            }
        }

    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

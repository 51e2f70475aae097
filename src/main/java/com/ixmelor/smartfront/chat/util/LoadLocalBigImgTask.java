package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Decodes a local picture at most width x height off the UI thread, keeps it in ImageCache under
 * its path and shows it; the progress bar, when given, is shown meanwhile.
 */
public class LoadLocalBigImgTask extends AsyncTask<Void, Void, Bitmap> {
    private Context context;
    private String path;
    private ImageView image;
    private ProgressBar pb;
    private int width;
    private int height;

    public LoadLocalBigImgTask(Context context, String path, ImageView image, ProgressBar pb,
            int width, int height) {
        this.context = context;
        this.path = path;
        this.image = image;
        this.pb = pb;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return ChatPicHelper.decodeScaleImage(path, width, height);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
        if (bitmap != null) {
            ImageCache.getInstance().put(path, bitmap);
            image.setImageBitmap(ChatPicHelper.changeLittlePicScaleB(bitmap, context));
        }
    }
}

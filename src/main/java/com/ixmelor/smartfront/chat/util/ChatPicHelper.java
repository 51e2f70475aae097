package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Chat pictures on storage: full pictures under IMConstants.ALB_IMPIC_PATH and thumbnails under
 * ALB_IMPIC_THUMBNAIL_PATH, each named by the picture's id.
 */
public class ChatPicHelper {
    private static final String TAG = "ChatPicHelper";
    /**
     * Longest side of a thumbnail, in pixels.
     */
    private static final int THUMBNAIL_SIZE = 200;

    private ChatPicHelper() {
    }

    /**
     * Downloads and decodes a picture; null when either fails.
     */
    public static Bitmap getPicFromNet(String url, String picName, Context context) {
        IMConstants.initFileServiceURL(context);
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.e(TAG, "下载图片失败 " + code + ": " + picName);
                return null;
            }
            in = conn.getInputStream();
            byte[] data = IOUtils.toByteArray(in);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            Log.e(TAG, "下载图片失败: " + picName, e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes the bitmap as basePath/picName.png.
     */
    public static void saveFile(Bitmap bitmap, String picName, String basePath) throws IOException {
        File dir = new File(basePath);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建目录 " + basePath);
        }
        OutputStream out = new FileOutputStream(new File(dir, picName + ".png"));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    public static String getPicPath(String picName) {
        return IMConstants.ALB_IMPIC_PATH + "/" + picName;
    }

    public static boolean isPicExists(String picName) {
        return picName != null && new File(getPicPath(picName)).exists();
    }

    /**
     * The thumbnail file of a picture id, under the thumbnail folder.
     */
    public static String getThumbNailPicName(String picId) {
        return IMConstants.ALB_IMPIC_THUMBNAIL_PATH + "/" + picId;
    }

    public static boolean isPicThumbNailExists(String thumbNailPicName) {
        return thumbNailPicName != null && new File(thumbNailPicName).exists();
    }

    /**
     * A thumbnail of the picture at path, its longer side at most 200 pixels; null when the file
     * cannot be decoded.
     */
    public static Bitmap compressPic(String path) {
        Bitmap bitmap = decodeScaleImage(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= THUMBNAIL_SIZE) {
            return bitmap;
        }
        float scale = (float) THUMBNAIL_SIZE / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Writes a thumbnail of the picture at path as the file thumbNailPicName (JPEG). Returns the
     * thumbnail, or null when the picture cannot be decoded.
     */
    static Bitmap saveThumbNail(String path, String thumbNailPicName) {
        Bitmap bitmap = compressPic(path);
        if (bitmap == null) {
            return null;
        }
        File file = new File(thumbNailPicName);
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "保存缩略图失败: " + thumbNailPicName, e);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return bitmap;
    }

    /**
     * Decodes the picture at path with the largest power-of-two reduction that still fills
     * width x height; null when the file cannot be decoded.
     */
    public static Bitmap decodeScaleImage(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Enlarges a picture by the screen density when it is small enough to fit the screen after
     * that, so small pictures are not shown at pixel size; others are returned as they are.
     */
    public static Bitmap changeLittlePicScaleB(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        int width = (int) (bitmap.getWidth() * density);
        int height = (int) (bitmap.getHeight() * density);
        if (density <= 1 || width > metrics.widthPixels || height > metrics.heightPixels) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}

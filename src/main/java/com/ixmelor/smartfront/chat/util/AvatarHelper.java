package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * User avatars. An avatar id is either a built-in one ("default_" plus a number), whose online and
 * offline pictures are the assets avatar/<id>.png and avatar/<id>_offline.png, or the id of a
 * picture in the file service, kept as <id>.png (and a grey <id>_offline.png) in the custom avatar
 * folder once downloaded.
 */
public class AvatarHelper {
    private static final String TAG = "AvatarHelper";
    private static final String DEFAULT_AVATAR_PREFIX = "default_";
    private static final String ASSET_FOLDER = "avatar/";
    private static final String OFFLINE_SUFFIX = "_offline";

    public static String BASEPATH_CUSTOMEAVATAR = IMConstants.ALB_CUSTOMAVATAR_PATH;

    private AvatarHelper() {
    }

    /**
     * {online asset, offline asset} of a built-in avatar id, null for any other id.
     */
    public static String[] getDefaultAvatarArray(String avatarId) {
        if (avatarId == null || !avatarId.startsWith(DEFAULT_AVATAR_PREFIX)) {
            return null;
        }
        return new String[] {ASSET_FOLDER + avatarId + ".png",
                ASSET_FOLDER + avatarId + OFFLINE_SUFFIX + ".png"};
    }

    /**
     * The asset picture, or null when there is none.
     */
    public static Bitmap getAssetsAvatar(Context context, String asset) {
        IMConstants.initFileServiceURL(context);
        InputStream in = null;
        try {
            in = context.getAssets().open(asset);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "没有头像资源: " + asset);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static boolean checkCustomAvatarExists(String id) {
        return new File(BASEPATH_CUSTOMEAVATAR, id + ".png").exists();
    }

    public static Bitmap getOnlineAvatarFromSd(String id) {
        return BitmapFactory.decodeFile(new File(BASEPATH_CUSTOMEAVATAR, id + ".png").getPath());
    }

    /**
     * Name (without ".png") of the grey copy of a custom avatar.
     */
    public static String getOfflineAvatarfileName(String id) {
        return id + OFFLINE_SUFFIX;
    }

    public static Bitmap toGrayscale(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gray);
        Paint paint = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }

    /**
     * Download URL of a custom avatar (the same file service as chat files).
     */
    public static String getAvatarRemotePath(String id) {
        return IMFileManager.getFileRemoteUrl(id);
    }
}

package com.ixmelor.smartfront.chat.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps in memory, keyed by path, picture name or avatar id, up to an eighth of the heap.
 */
public class ImageCache {
    private static ImageCache INSTANCE;

    private LruCache<String, Bitmap> mCache;

    private ImageCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        mCache = new LruCache<String, Bitmap>(maxKb / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized ImageCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ImageCache();
        }
        return INSTANCE;
    }

    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        return mCache.get(key);
    }

    /**
     * A null key or bitmap is not stored.
     */
    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mCache.put(key, bitmap);
        }
    }
}

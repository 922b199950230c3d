package net.calrinor.tweetmymusic.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps by URL, kept in a memory cache sized as a share of the app's memory and on disk in a
 * folder of the app's cache directory. One instance lives in a retained fragment of the given
 * FragmentManager, so its memory cache outlives the fragment that uses it; the disk cache is
 * opened again after closeCache when it is next needed.
 */
public class ImageCache {

    private static final String TAG = ImageCache.class.getSimpleName();
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private final LruCache<String, Bitmap> memoryCache;
    private final File diskCacheDir;
    private DiskLruCache diskCache;

    public static class ImageCacheParams {
        private final File diskCacheDir;
        private int memCacheSizeKb = 4 * 1024;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * Sizes the memory cache as this share (0.25f is a quarter) of the app's maximum memory.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private ImageCache(ImageCacheParams params) {
        diskCacheDir = params.diskCacheDir;
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment holder = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (holder == null) {
            holder = new RetainFragment();
            fragmentManager.beginTransaction().add(holder, TAG).commitAllowingStateLoss();
        }
        if (holder.cache == null) {
            holder.cache = new ImageCache(params);
        }
        return holder.cache;
    }

    Bitmap getBitmapFromMemCache(String url) {
        return memoryCache.get(url);
    }

    /**
     * Reads the disk cache; call it off the UI thread.
     */
    synchronized Bitmap getBitmapFromDiskCache(String url) {
        try {
            DiskLruCache.Snapshot snapshot = openDiskCache().get(keyOf(url));
            if (snapshot != null) {
                InputStream in = snapshot.getInputStream(0);
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    snapshot.close();
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Error reading the disk cache", e);
        }
        return null;
    }

    /**
     * Keeps the bitmap in memory and writes it to disk; call it off the UI thread.
     */
    synchronized void addBitmapToCache(String url, Bitmap bitmap) {
        memoryCache.put(url, bitmap);
        try {
            DiskLruCache.Editor editor = openDiskCache().edit(keyOf(url));
            if (editor != null) {
                OutputStream out = editor.newOutputStream(0);
                boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                if (written) {
                    editor.commit();
                } else {
                    editor.abort();
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Error writing the disk cache", e);
        }
    }

    synchronized void flush() {
        if (diskCache != null) {
            try {
                diskCache.flush();
            } catch (IOException e) {
                Log.w(TAG, "Error flushing the disk cache", e);
            }
        }
    }

    synchronized void close() {
        if (diskCache != null) {
            try {
                diskCache.close();
            } catch (IOException e) {
                Log.w(TAG, "Error closing the disk cache", e);
            }
            diskCache = null;
        }
    }

    private DiskLruCache openDiskCache() throws IOException {
        if (diskCache == null) {
            diskCache = DiskLruCache.open(diskCacheDir, 1, 1, DISK_CACHE_SIZE);
        }
        return diskCache;
    }

    private static String keyOf(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(url.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(url.hashCode() & 0x7fffffff);
        }
    }

    /**
     * Holds the cache across the re-creation of its activity.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}

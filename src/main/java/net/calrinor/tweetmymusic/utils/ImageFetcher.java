/*
 * Loads images for ImageViews on AsyncTask's thread pool, so disk and network work stays off the
 * UI thread. loadImage tags the view with the URL and shows the memory-cached bitmap at once, or
 * else shows the loading bitmap and starts a LoadTask. That task tries the disk cache, then
 * downloads, subsamples and scales the image, and stores any download in both caches. setPauseWork
 * and setExitTasksEarly steer running tasks through pauseWorkLock and the exitTasksEarly flag.
 * Without addImageCache, every load goes to the network and nothing is kept.
 */
package net.calrinor.tweetmymusic.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from URLs into ImageViews off the UI thread, scaled to fit a square of the given
 * size. The memory and disk caches are tried before the network; the loading image is shown
 * meanwhile. An ImageView shows only the image of the last URL asked for it.
 */
public class ImageFetcher {

    private static final String TAG = ImageFetcher.class.getSimpleName();
    /**
     * Duration in milliseconds of the cross-fade from the loading bitmap to the loaded one.
     */
    private static final int FADE_IN_TIME = 200;

    private final Resources resources;
    private final int imageSize;
    /**
     * Stays null until addImageCache is called; every use below checks for null, so the fetcher
     * also works uncached.
     */
    private ImageCache imageCache;
    /**
     * Null unless setLoadingImage was called; it is the placeholder during a load and the first
     * layer of the fade-in.
     */
    private Bitmap loadingBitmap;
    private boolean fadeInBitmap;
    private boolean exitTasksEarly;
    private boolean pauseWork;
    /**
     * Guards pauseWork; paused tasks wait on this monitor until setPauseWork(false) calls
     * notifyAll on it.
     */
    private final Object pauseWorkLock = new Object();

    public ImageFetcher(Context context, int imageSize) {
        this.resources = context.getResources();
        this.imageSize = imageSize;
    }

    /**
     * Decodes the resource at once on the caller's thread.
     */
    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    public void setImageFadeIn(boolean fadeIn) {
        fadeInBitmap = fadeIn;
    }

    /**
     * The cache lives in a retained fragment of this FragmentManager, so an activity re-created
     * after a rotation gets the same instance and its memory cache back.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
        imageCache = ImageCache.getInstance(fragmentManager, params);
    }

    public void loadImage(String url, ImageView imageView) {
        // The tag is set first so that a task started earlier for another URL on the same view
        // finds a mismatch in onPostExecute and drops its result.
        imageView.setTag(url);
        // Only the memory cache is read here, because the disk read does file I/O and must run
        // inside the task.
        Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageBitmap(loadingBitmap);
            // THREAD_POOL_EXECUTOR runs several loads in parallel rather than one after another on
            // AsyncTask's serial default.
            new LoadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * While paused, loads wait before they start their work.
     */
    public void setPauseWork(boolean pause) {
        synchronized (pauseWorkLock) {
            pauseWork = pause;
            if (!pause) {
                // Wakes every waiting task; each one rechecks pauseWork in its loop before going
                // on.
                pauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Loads not yet done then end without work or result.
     */
    public void setExitTasksEarly(boolean exit) {
        exitTasksEarly = exit;
        // Unpausing releases tasks blocked in doInBackground, so they reach the exitTasksEarly
        // check and return null instead of staying blocked.
        setPauseWork(false);
    }

    public void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    public void closeCache() {
        if (imageCache != null) {
            // ImageCache reopens its disk cache on the next disk access, so loads after this still
            // reach the disk cache.
            imageCache.close();
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private final ImageView imageView;

        LoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (pauseWorkLock) {
                // The condition is rechecked after every wake-up, so a task goes back to waiting
                // if pauseWork was set again before it ran.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt while paused ends the load with no image.
                        return null;
                    }
                }
            }
            // Checked after the pause so tasks released by setExitTasksEarly(true) skip all I/O.
            if (exitTasksEarly) {
                return null;
            }
            Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromDiskCache(url);
            if (bitmap == null) {
                bitmap = download(url);
                if (bitmap != null && imageCache != null) {
                    // The stored bitmap is the scaled one: it goes into the memory cache and is
                    // written to disk as PNG.
                    imageCache.addBitmapToCache(url, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The result is dropped if the load failed, if tasks are exiting early, or if the view
            // has since been asked for another URL. For example, a list row tagged "a.png" and
            // then reused for "b.png" ignores the late "a.png" bitmap.
            if (bitmap == null || exitTasksEarly || !url.equals(imageView.getTag())) {
                return;
            }
            if (fadeInBitmap) {
                // The loading bitmap is the first layer and the new image the second;
                // startTransition fades between them over FADE_IN_TIME.
                TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                        new BitmapDrawable(resources, loadingBitmap), new BitmapDrawable(resources, bitmap) });
                imageView.setImageDrawable(transition);
                transition.startTransition(FADE_IN_TIME);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private Bitmap download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                // The whole body is kept in memory because decodeScaled decodes the same bytes
                // twice, once for the bounds and once for the pixels.
                for (int n; (n = in.read(buffer)) != -1;) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            } finally {
                // The connection is released even when reading throws.
                connection.disconnect();
            }
            return decodeScaled(bytes.toByteArray());
        } catch (IOException e) {
            // HTTP error statuses also end up here, since getInputStream throws an IOException for
            // them, as does a malformed URL.
            Log.w(TAG, "Error loading " + url, e);
            return null;
        }
    }

    /**
     * Decodes a power-of-two subsample no smaller than the size, then scales it to fit the size.
     */
    private Bitmap decodeScaled(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight; it allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more still leaves both sides at least
        // imageSize. For example, a 1000x800 image with imageSize 200 stops at 4 (1000/8 = 125 is
        // too small), so it decodes to 250x200.
        while (options.outWidth / (options.inSampleSize * 2) >= imageSize
                && options.outHeight / (options.inSampleSize * 2) >= imageSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // A failed decode returns null here; with a non-positive imageSize, the subsampled bitmap
        // is returned unscaled.
        if (bitmap == null || imageSize <= 0) {
            return bitmap;
        }
        // Scales by the longer side, which can also enlarge. Continuing the example, 200/250 = 0.8
        // turns 250x200 into 200x160. Math.max(1, …) keeps very thin images at least one pixel
        // wide: a 2000x1 image scaled by 0.1 would otherwise round its height to 0.
        float scale = (float) imageSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}

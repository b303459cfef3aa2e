/*
 * Loads images into ImageViews through background tasks on the app executor, backed by one
 * process-wide memory cache sized in kilobytes. Each view has at most one tracked pending task. A
 * new request cancels that view's earlier task, so a recycled view does not end up with an older
 * image. Only MEMORY_ONLY requests can be answered at once from the memory cache; every other
 * level starts a task.
 */
package com.tornedex.lucidpod.ui;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.tornedex.lucidpod.AppConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader {

    private static ImageLoader instance = null;
    private LruCache<String, Bitmap> memoryCache = null;

    public static ImageLoader getInstance() {

        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    private ImageLoader() {
        // init mem cache
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = memClass / 10;
        memoryCache = new BitmapMemoryCache(this, cacheSize);
    }

    /**
     * Synchronized so that reads and writes from different threads do not interleave on the cache.
     */
    final synchronized Bitmap getCachedBitmap(String key) {
        return memoryCache.get(key);
    }

    final synchronized void putCachedBitmap(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    /**
     * Keyed by view; holds the latest task started for each view.
     */
    HashMap<ImageView, ImageLoadTask> pendingTasks = new HashMap<>();

    /**
     * Returns true only when a cached bitmap was set at once; a null view, an invalid path or a
     * started task all return false.
     */
    public boolean loadImage(String imagePath, ImageView imageView,
                             int imageWidth, int imageHeight, CacheLevel cacheLevel, Character letter) {

        boolean isValidUrl = false;
        Log.d("ImageCache", "loadImage cacheLevel=" + cacheLevel);

        if (imageView != null) {

            if (imagePath != null) {

                try { // check if valid
                    // Checks only that the path parses as a URL; a malformed path leaves
                    // isValidUrl false, so nothing is loaded or cancelled.
                    new URL(imagePath);
                    isValidUrl = true;
                } catch (MalformedURLException e) {
                }
            }

            if (isValidUrl) {
                ImageLoadTask oldTask = pendingTasks.remove(imageView);
                if (oldTask != null) oldTask.cancel(true);

                if (cacheLevel == CacheLevel.MEMORY_ONLY) {
                    Bitmap bitmap = getCachedBitmap(imagePath);

                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        Log.d("ImageCache", "Image found in mem cache");
                        return true;
                    }
                }

                ImageLoadTask task = new ImageLoadTask(
                        this, imagePath, imageView, cacheLevel, false, letter);
                pendingTasks.put(imageView, task);
                task.executeOnExecutor(AppConfig.getExecutor(), imageWidth, imageHeight);

                return false;
            }
        }

        return false;
    }
}

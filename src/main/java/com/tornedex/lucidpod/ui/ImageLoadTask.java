/*
 * Background task behind ImageLoader that fetches one image, scales it to the width and height
 * passed to execute, and hands it to the view on the main thread. Both the normal end and the
 * cancelled end remove this task from the loader's pendingTasks. Unless the level is NO_CACHE,
 * both also store the bitmap in the loader's memory cache. A disk path is used only when
 * UrlCacheItem returns one for the URL.
 */
package com.tornedex.lucidpod.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.tornedex.lucidpod.cache.UrlCacheItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads one image for ImageLoader, run with (width, height). At MEMORY_AND_DISK the image is
 * fetched once into its url_cache file and read from there later; otherwise it comes from the
 * network. Where no image can be had, the view shows the given letter.
 */
class ImageLoadTask extends AsyncTask<Integer, Void, Bitmap>
{
  final ImageLoader loader;
  final String url;
  final ImageView imageView;
  final CacheLevel cacheLevel;
  /**
   * Fetches the cache file again even when it already holds the image.
   */
  final boolean reload;
  final Character letter;
  /**
   * Set from execute's arguments in doInBackground and read by scale and letterBitmap. They stay 0
   * until then.
   */
  private int width, height;

  ImageLoadTask(ImageLoader loader, String url, ImageView imageView, CacheLevel cacheLevel,
                boolean reload, Character letter)
  {
    this.loader = loader;
    this.url = url;
    this.imageView = imageView;
    this.cacheLevel = cacheLevel;
    this.reload = reload;
    this.letter = letter;
  }

  @Override
  protected Bitmap doInBackground(Integer... size)
  {
    width = size[0];
    height = size[1];
    try {
      if (cacheLevel == CacheLevel.MEMORY_AND_DISK) {
        String path = UrlCacheItem.getCachedPath(url, "image/*");
        // A null path skips the disk cache and falls through to a direct network read.
        if (path != null) {
          File file = new File(path);
          // A zero-length file is treated as not yet fetched and is filled from the network before
          // decoding.
          if (reload || file.length() == 0)
            copy(new URL(url).openStream(), new FileOutputStream(file));
          // A file that does not decode gives a null bitmap, which scale passes through, so the
          // view ends up with the letter tile.
          return scale(BitmapFactory.decodeFile(path));
        }
      }
      InputStream in = new URL(url).openStream();
      try {
        return scale(BitmapFactory.decodeStream(in));
      } finally {
        in.close();
      }
    } catch (IOException e) {
      Log.d("ImageCache", e.toString());
      return null;
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException
  {
    try {
      // Copies in 8 KiB chunks until read reports the end of the stream. Both streams are closed
      // even when a read or write throws.
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; )
        out.write(buffer, 0, n);
    } finally {
      in.close();
      out.close();
    }
  }

  private Bitmap scale(Bitmap bitmap)
  {
    // The last argument turns on filtering for smoother scaling.
    return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
  }

  @Override
  protected void onPostExecute(Bitmap bitmap)
  {
    // Reuses the cancel path, so the pending-task entry and the memory cache are handled the same
    // way whether or not the task was cancelled.
    onCancelled(bitmap);
    imageView.setImageBitmap(bitmap != null ? bitmap : letterBitmap());
  }

  /**
   * A cancelled load still fills the memory cache; only the view is left alone.
   */
  @Override
  protected void onCancelled(Bitmap bitmap)
  {
    // Removes the entry only if it still points at this task, so a newer load that replaced it for
    // the same view stays registered.
    if (loader.pendingTasks.get(imageView) == this)
      loader.pendingTasks.remove(imageView);
    if (bitmap != null && cacheLevel != CacheLevel.NO_CACHE)
      loader.putCachedBitmap(url, bitmap);
  }

  /**
   * The letter in white on a grey square of the requested size.
   */
  private Bitmap letterBitmap()
  {
    // Sizes below 1 are raised to 1 because createBitmap rejects zero or negative dimensions.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.GRAY);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    // The text is 60 percent of the tile height with its baseline at 70 percent. For a 100 pixel
    // tile the letter is 60 pixels tall with its baseline at y 70, roughly centred.
    paint.setTextSize(height * 0.6f);
    paint.setTextAlign(Paint.Align.CENTER);
    canvas.drawText(String.valueOf(letter), width / 2f, height * 0.7f, paint);
    return bitmap;
  }
}

package com.tornedex.lucidpod.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

class BitmapMemoryCache extends LruCache<String, Bitmap> {

    final ImageLoader owner;

    BitmapMemoryCache(ImageLoader owner, int maxSize) {
        super(maxSize);
        this.owner = owner;
    }

    /**
     * Returns kilobytes to match the kilobyte maxSize. A bitmap under 1 KB counts as 0.
     */
    protected int sizeOfBitmap(String key, Bitmap bitmap) {
        // The cache size will be measured in kilobytes rather than number of items.
        return bitmap.getByteCount() / 1024;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return sizeOfBitmap(key, bitmap);
    }
}

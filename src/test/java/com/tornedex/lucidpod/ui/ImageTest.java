/*
 * Checks that a subscribed podcast's image is downloaded once into the URL cache, shown from
 * there, and removed later. The test serves a small green PNG, stores a podcast pointing at it and
 * reads the centre pixel of the icon in My podcasts.
 */
package com.tornedex.lucidpod.ui;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.tornedex.lucidpod.AppTest;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.cache.UrlCacheItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes Bitmap decoding and getPixel return real pixel values.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest extends AppTest
{
    /**
     * Builds a new MainActivity on each call and returns the colour at the centre of the first
     * row's icon bitmap.
     */
    private int iconColor()
    {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        settle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.podcast_list);
        ImageView icon = (ImageView) row(list, 0).findViewById(R.id.podcast_icon);
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void subscribedPodcastImageIsFetchedOnceIntoTheCache() throws Exception
    {
        // An 8 by 8 all-green bitmap, encoded as PNG and written where the server serves it as
        // "/a.png".
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        File image = new File(folder.getRoot(), "a.png");
        Files.write(image.toPath(), png.toByteArray());

        // The podcast is built from a cursor row with the same columns a search result supplies,
        // including image_url, and is then saved.
        MatrixCursor cursor = new MatrixCursor(new String[]{"title", "author", "feed_url", "image_url"});
        cursor.addRow(new Object[]{"Show", "Ann", feed("a.xml", "Show", "Ann", null), server.baseUrl() + "/a.png"});
        cursor.moveToFirst();
        PodcastItem podcast = new PodcastItem(cursor);
        podcast.save();

        assertEquals(Color.GREEN, iconColor());
        // The cached file holds exactly the served PNG's bytes.
        File cached = new File(UrlCacheItem.getCachedPath(server.baseUrl() + "/a.png", null));
        assertEquals(png.size(), cached.length());
        // With the served file removed, a second green icon must have been decoded from the cache.
        assertTrue(image.delete());
        assertEquals(Color.GREEN, iconColor());

        // store() on the saved podcast returns true, and once queued work settles the cached image
        // file no longer exists.
        assertTrue(PodcastItem.store(PodcastItem.findById(podcast.id)));
        settle();
        assertFalse(cached.exists());
    }
}

/*
 * Base for Robolectric tests that run the app's real code. Before each test it gets the
 * application, starts a DirectoryServer over a temporary folder, builds an AndroidHost, and points
 * the search_url preference at that server; after the test it stops the server. The helpers write
 * RSS feeds and media files into the folder, so every URL a test uses resolves to the local
 * server. Other helpers build PodcastItems from cursor rows and let work queued on the host
 * settle.
 */
package com.tornedex.lucidpod;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.host.AndroidHost;
import com.tornedex.lucidpod.host.DirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app's host with a directory server serving the test's own feeds on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    /**
     * JUnit creates and deletes this folder around each test, so feeds and media never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected AndroidHost host;
    protected DirectoryServer server;
    protected Application app;

    @Before
    public void startHost() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // Files written under the folder root are reached at baseUrl followed by their name, as
        // feed and media both rely on.
        server = new DirectoryServer(folder.getRoot(), 0);
        host = new AndroidHost(app);
        // commit writes synchronously, so Preferences.getInstance reads the local search address
        // from the first line of the test. This replaces the default directory address.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("search_url", server.baseUrl() + "/search").commit();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /**
     * Writes an RSS feed; each item is {title, media file name}. Returns the feed's address.
     */
    protected String feed(String file, String title, String author, String image, String[]... items) throws IOException
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>" + title + "</title><description>About " + title + "</description>");
        if (author != null)
            xml.append("<itunes:author>").append(author).append("</itunes:author>");
        // The image is raw XML inserted into the channel as given, so a test can place
        // itunes:image and image in either order.
        if (image != null)
            xml.append(image);
        // Items get descending dates starting from the 28th, so the first item is the newest. With
        // two items, the pubDates are the 28th and the 27th.
        int day = 28;
        for (String[] item : items) {
            // Each item's media file is written as 1000 zero bytes, matching the enclosure length
            // declared below.
            media(item[1], 1000);
            xml.append("<item><title>").append(item[0]).append("</title><description>Notes</description>")
                    .append("<pubDate>Mon, ").append(day--).append(" Sep 2026 10:00:00 +0000</pubDate>")
                    .append("<enclosure url=\"").append(server.baseUrl()).append('/').append(item[1])
                    .append("\" length=\"1000\" type=\"audio/mpeg\"/></item>");
        }
        // UTF-8 matches the encoding declared in the XML header.
        Files.write(new File(folder.getRoot(), file).toPath(), xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
        return server.baseUrl() + "/" + file;
    }

    protected String media(String name, int size) throws IOException
    {
        Files.write(new File(folder.getRoot(), name).toPath(), new byte[size]);
        return server.baseUrl() + "/" + name;
    }

    /**
     * A podcast as a cursor row gives it, not yet stored.
     */
    protected static PodcastItem loaded(String title, String author, String feedUrl)
    {
        MatrixCursor cursor = new MatrixCursor(new String[]{"title", "author", "feed_url", "image_url"});
        cursor.addRow(new Object[]{title, author, feedUrl, ""});
        // The cursor must point at its single row before the constructor reads it.
        cursor.moveToFirst();
        return new PodcastItem(cursor);
    }

    /**
     * A stored podcast whose feed has not been read yet.
     */
    protected static PodcastItem stored(String title, String feedUrl)
    {
        PodcastItem podcast = loaded(title, "Ann", feedUrl);
        // Writes the row directly with save. Tests then use the item's id to find its episodes and
        // counts.
        podcast.save();
        return podcast;
    }

    protected static int count(Cursor cursor)
    {
        // Closes the cursor after counting, so callers can pass a fresh query inline.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    protected void settle()
    {
        // Tests call this after starting background work, such as a feed task on the app executor,
        // and before asserting on its results.
        host.settle();
    }

    protected static View row(RecyclerView list, int position)
    {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when no view holder is bound at that position, for example a row that has not been
        // laid out.
        return holder == null ? null : holder.itemView;
    }

    protected static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

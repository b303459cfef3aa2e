/*
 * Runs PodcastSearchFeed against the local server. It checks that a query is either searched
 * through the directory at search_url or, when it is a feed address, read as that feed, and how
 * channel fields map onto a PodcastItem.
 */
package com.tornedex.lucidpod.feed;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.AppTest;
import com.tornedex.lucidpod.cache.PodcastItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class PodcastSearchFeedTest extends AppTest
{
    /**
     * Collects every item passed to onItemReady once the task has settled.
     */
    private List<PodcastItem> run(String query)
    {
        final List<PodcastItem> items = new ArrayList<>();
        new PodcastSearchFeed(query, new FeedListener() {
            public void onItemReady(Object item) { items.add((PodcastItem) item); }
            public void onItemAt(Object item, int pos) { }
            public void onFinished(boolean cancelled, int podcastId) { }
        }).executeOnExecutor(AppConfig.getExecutor());
        settle();
        return items;
    }

    @Test
    public void queryChoosesBetweenFeedAndSearch() throws Exception
    {
        String url = feed("a.xml", "Rss Weekly", "Ann", null);
        // The test expects one hit for weekly and none for rss or weekly.xml.
        assertEquals(1, run("weekly").size());
        assertEquals(0, run("rss").size());
        assertEquals(0, run("weekly.xml").size());
        // The surrounding spaces are trimmed and the address is read as a feed, whose feedUrl is
        // the address itself.
        List<PodcastItem> fromFeed = run("  " + url + " ");
        assertEquals(1, fromFeed.size());
        assertEquals(url, fromFeed.get(0).details.feedUrl);
    }

    @Test
    public void feedAuthorFallsBackToDescriptionAndItunesImageWins() throws Exception
    {
        // itunes:author supplies the author, and itunes:image wins over image whether it comes
        // before or after it.
        PodcastItem both = run(feed("a.xml", "Both", "Ann",
                "<image><url>http://x/plain.png</url></image><itunes:image href=\"http://x/itunes.png\"/>")).get(0);
        assertEquals("Ann", both.details.author);
        assertEquals("http://x/itunes.png", both.details.imageUrl);

        PodcastItem itunesFirst = run(feed("b.xml", "First", "Bob",
                "<itunes:image href=\"http://x/itunes.png\"/><image><url>http://x/plain.png</url></image>")).get(0);
        assertEquals("http://x/itunes.png", itunesFirst.details.imageUrl);

        // Without itunes:author the channel description, About Plain, becomes the author. A plain
        // image is used when there is no itunes:image.
        PodcastItem plain = run(feed("c.xml", "Plain", null, "<image><url>http://x/plain.png</url></image>")).get(0);
        assertEquals("About Plain", plain.details.author);
        assertEquals("http://x/plain.png", plain.details.imageUrl);

        assertEquals("", run(feed("d.xml", "None", null, null)).get(0).details.imageUrl);
    }
}

/*
 * Runs EpisodeRssFeed against local feeds to check incremental sync. Items are reported by their
 * position in the feed, new episodes get ids above the highest stored one, and parsing ends at the
 * first episode already stored.
 */
package com.tornedex.lucidpod.feed;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.AppTest;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EpisodeRssFeedTest extends AppTest
{
    /**
     * Runs one sync on the app executor, waits for it with settle, and returns the onItemAt calls
     * as position:title.
     */
    private List<String> sync(PodcastItem podcast)
    {
        final List<String> published = new ArrayList<>();
        new EpisodeRssFeed(new FeedListener() {
            public void onItemReady(Object item) { }
            public void onItemAt(Object item, int pos) { published.add(pos + ":" + ((EpisodeItem) item).getInfo().title); }
            public void onFinished(boolean cancelled, int podcastId) { }
        }, podcast).executeOnExecutor(AppConfig.getExecutor());
        settle();
        return published;
    }

    @Test
    public void parsingStopsAtFirstKnownEpisodeAndNumbersNewOnesAfterTheHighest() throws Exception
    {
        PodcastItem podcast = stored("Show", feed("a.xml", "Show", "Ann", null, new String[]{"B", "b.mp3"}, new String[]{"A", "a.mp3"}));
        // On the first sync the oldest item, A, gets id 0, and its size comes from the enclosure
        // length of 1000.
        assertEquals("[0:B, 1:A]", sync(podcast).toString());
        assertEquals("A", EpisodeItem.findEpisode(podcast.id, 0).getInfo().title);
        assertEquals(1000, EpisodeItem.findEpisode(podcast.id, 0).getInfo().size);

        // Rewrites the feed with D and C above B, and an unknown X below it.
        feed("a.xml", "Show", "Ann", null, new String[]{"D", "d.mp3"}, new String[]{"C", "c.mp3"},
                new String[]{"B", "b.mp3"}, new String[]{"X", "x.mp3"}, new String[]{"A", "a.mp3"});
        // Only D and C are reported, because parsing stops at B. C becomes id 2 and D id 3, after
        // the highest id 1. X is never stored, so id 4 is absent.
        assertEquals("[0:D, 1:C]", sync(PodcastItem.findById(podcast.id)).toString());
        assertEquals("C", EpisodeItem.findEpisode(podcast.id, 2).getInfo().title);
        assertEquals("D", EpisodeItem.findEpisode(podcast.id, 3).getInfo().title);
        assertNull(EpisodeItem.findEpisode(podcast.id, 4));
        // The test expects 4, one for each stored episode, none of which has been played.
        assertEquals(4, PodcastItem.findById(podcast.id).unfinishedCount);
    }
}

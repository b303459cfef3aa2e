/*
 * Shared setup for tests on one subscribed podcast's episode screen. Before each test it stores
 * and syncs a three-item feed and opens the screen. It then keeps the All episodes and Downloads
 * lists for subclasses, which address episodes by stored id through episode().
 */
package com.tornedex.lucidpod.ui;

import android.support.v7.widget.RecyclerView;

import com.tornedex.lucidpod.AppTest;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.service.BackgroundService;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * A subscribed podcast with three synced episodes (ids 0 to 2, One to Three), open on its screen.
 */
public abstract class EpisodeScreenTest extends AppTest
{
    /**
     * The stored podcast; subclasses read its id to look up episodes and counts.
     */
    protected PodcastItem podcast;
    /**
     * The currently open episode screen, replaced each time open() runs.
     */
    protected EpisodeListActivity activity;
    /**
     * Page 0 (All episodes) and page 1 (Downloads) of the current screen. Both are reassigned by
     * every open().
     */
    protected RecyclerView all, downloads;

    @Before
    public void openPodcast() throws Exception
    {
        podcast = stored("Show", feed("a.xml", "Show", "Ann", null,
                new String[]{"Three", "a3.mp3"}, new String[]{"Two", "a2.mp3"}, new String[]{"One", "a1.mp3"}));
        BackgroundService.startPodcastRssSync(podcast.id);
        settle();
        open();
    }

    /**
     * Builds a new screen from the podcast as currently stored. A test can call it again to see
     * how fresh rows react to changed records.
     */
    protected void open()
    {
        activity = Robolectric.buildActivity(EpisodeListActivity.class,
                EpisodeListActivity.getLaunchIntent(app, PodcastItem.findById(podcast.id))).setup().get();
        settle();
        all = EpisodeListTest.page(activity, 0);
        downloads = EpisodeListTest.page(activity, 1);
    }

    /**
     * Reads the episode from the database on every call, so assertions see what has been saved
     * rather than an object held earlier.
     */
    protected EpisodeItem episode(int id)
    {
        return EpisodeItem.findEpisode(podcast.id, id);
    }
}

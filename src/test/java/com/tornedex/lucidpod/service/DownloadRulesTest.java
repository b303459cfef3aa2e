/*
 * Checks how BackgroundService tracks downloads. It covers progress polling on the main looper,
 * stopping the poller once nothing is tracked, ignoring completions for downloads the service did
 * not start, and refusing to delete an episode that has a file but no download id. Each test
 * starts from one stored podcast whose single episode was created by a feed sync.
 */
package com.tornedex.lucidpod.service;

import android.os.Looper;

import com.tornedex.lucidpod.AppTest;
import com.tornedex.lucidpod.cache.DownloadState;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.host.DownloadManagerHost;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadRulesTest extends AppTest
{
    private BackgroundService service;
    private PodcastItem podcast;
    private final List<DownloadState> states = new ArrayList<>();

    @Before
    public void subscribe() throws Exception
    {
        service = host.service(BackgroundService.class);
        // Records every state the service reports, in order, so tests can assert on the last one
        // or on none at all.
        service.addDownloadListener((episode, state) -> states.add(state));
        podcast = stored("Show", feed("a.xml", "Show", "Ann", null, new String[]{"One", "a1.mp3"}));
        BackgroundService.startPodcastRssSync(podcast.id);
        settle();
    }

    private void poll()
    {
        // Advances the main looper clock by two seconds so that timed poll callbacks run, then
        // lets background work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
    }

    @Test
    public void pollerSkipsUnknownSizesAndStopsWhenNothingRuns()
    {
        BackgroundService.startDownload(EpisodeItem.findEpisode(podcast.id, 0));
        settle();
        long id = EpisodeItem.findEpisode(podcast.id, 0).getDownloadId();
        // A total of -1 means the size is unknown, and the poll leaves downloadedSize at 0.
        DownloadManagerHost.progress(id, 300, -1);
        poll();
        assertEquals(0, EpisodeItem.findEpisode(podcast.id, 0).getDownloadedSize());
        DownloadManagerHost.progress(id, 300, 1000);
        // With a known total of 1000, the 300 bytes are stored and reported as PROGRESS_UPDATE.
        poll();
        assertEquals(300, EpisodeItem.findEpisode(podcast.id, 0).getDownloadedSize());
        assertEquals(DownloadState.PROGRESS_UPDATE, states.get(states.size() - 1));

        // Removing the only tracked download empties downloadEpisodes after a poll.
        service.downloadManager.remove(id);
        poll();
        assertEquals(0, service.downloadEpisodes.size());
        int updates = states.size();
        // The test expects no new state from progress on a download the service never enqueued
        // itself.
        DownloadManagerHost.progress(service.downloadManager.enqueue(new android.app.DownloadManager.Request(
                android.net.Uri.parse(server.baseUrl() + "/a1.mp3"))), 10, 1000);
        poll();
        assertEquals(updates, states.size());
    }

    @Test
    public void receiverIgnoresUntrackedDownloadsAndDeleteNeedsADownloadId() throws Exception
    {
        long untracked = service.downloadManager.enqueue(new android.app.DownloadManager.Request(
                android.net.Uri.parse(server.baseUrl() + "/a1.mp3")));
        // A completion for a download the service did not start changes neither the states nor the
        // downloaded count.
        DownloadManagerHost.finish(app, untracked);
        settle();
        assertTrue(states.isEmpty());
        assertEquals(0, PodcastItem.findById(podcast.id).downloadedCount);

        PodcastItem.incDownloadedCount(podcast.id, 1);
        EpisodeItem episode = EpisodeItem.findEpisode(podcast.id, 0);
        // The episode gets a file but never a download id. deleteDownload then leaves the file,
        // the count of 1 and the state list untouched.
        episode.setDownloadFile("/gone.mp3");
        episode.saveToDb();
        BackgroundService.deleteDownload(episode);
        settle();
        assertTrue(states.isEmpty());
        assertEquals("/gone.mp3", EpisodeItem.findEpisode(podcast.id, 0).getDownloadFile());
        assertEquals(1, PodcastItem.findById(podcast.id).downloadedCount);
    }
}

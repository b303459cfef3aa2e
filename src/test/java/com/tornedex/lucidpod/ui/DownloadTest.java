/*
 * Robolectric tests for downloading on the episode screen set up by EpisodeScreenTest: start,
 * progress, completion, failure, cancel, single delete, delete-all and files that have gone
 * missing. Each test starts a download by clicking a row's button, then drives it by id through
 * DownloadManagerHost's progress, finish and fail calls. Every step is followed by settle() so the
 * app's queued work has run before the episode records, the podcast's downloadedCount, the
 * Downloads page and the row controls are checked.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.host.DownloadManagerHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends EpisodeScreenTest
{
    /**
     * The list is newest first, so row position p holds episode id 2 - p: row 0 is episode 2
     * ("Three") and row 2 is episode 0 ("One"). The download id is read back from the stored
     * episode only after settle() has let the click take effect.
     */
    private long download(int position)
    {
        row(all, position).findViewById(R.id.btn_download).performClick();
        settle();
        return episode(2 - position).getDownloadId();
    }

    /**
     * Visibility of the child view with this id inside the given row, for checking which controls
     * a row shows.
     */
    private static int visibility(RecyclerView list, int position, int id)
    {
        return row(list, position).findViewById(id).getVisibility();
    }

    @Test
    public void downloadRunsReportsProgressAndCompletes() throws Exception
    {
        // Row 1 is episode 1, "Two", which is why the Downloads page then lists "Two".
        long id = download(1);
        assertTrue(episode(1).isDownloadTab());
        assertTrue(DownloadManagerHost.has(id));
        assertEquals(1, downloads.getAdapter().getItemCount());
        assertEquals("Two", EpisodeListTest.title(downloads, 0));
        assertEquals(View.VISIBLE, visibility(all, 1, R.id.progress_bar));
        assertEquals(View.VISIBLE, visibility(all, 1, R.id.btn_cancel));

        DownloadManagerHost.progress(id, 400, 1000);
        // Idling the main looper for two seconds gives the progress poll a chance to run and copy
        // the reported 400 of 1000 bytes into the episode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals(400, episode(1).getDownloadedSize());
        assertEquals(1000, episode(1).getInfo().size);

        File file = DownloadManagerHost.finish(app, id);
        settle();
        assertEquals(file.getAbsolutePath(), episode(1).getDownloadFile());
        // A completed download adds one to the podcast's downloadedCount. The row then swaps its
        // progress bar for the play button.
        assertEquals(1, PodcastItem.findById(podcast.id).downloadedCount);
        assertEquals(View.VISIBLE, visibility(all, 1, R.id.btn_play));
        assertEquals(View.GONE, visibility(all, 1, R.id.progress_bar));

        // Row 0 is episode 2. While it runs, the Downloads page holds both episodes.
        long failed = download(0);
        assertEquals(2, downloads.getAdapter().getItemCount());
        DownloadManagerHost.fail(app, failed);
        settle();
        // A failed download resets the id to -1 and takes the episode off the Downloads page,
        // leaving only the finished one.
        assertEquals(-1, episode(2).getDownloadId());
        assertFalse(episode(2).isDownloadTab());
        assertEquals(1, downloads.getAdapter().getItemCount());
    }

    @Test
    public void cancelRunningAndDeleteFinishedDownload() throws Exception
    {
        long running = download(0);
        // Cancelling removes the job from the host, resets the episode's id to -1 and empties the
        // Downloads page.
        row(all, 0).findViewById(R.id.btn_cancel).performClick();
        settle();
        assertFalse(DownloadManagerHost.has(running));
        assertEquals(-1, episode(2).getDownloadId());
        assertEquals(0, downloads.getAdapter().getItemCount());

        // Finished before any progress poll: the size comes from the completion.
        long done = download(2);
        File file = DownloadManagerHost.finish(app, done);
        settle();
        assertEquals(1, PodcastItem.findById(podcast.id).downloadedCount);
        row(all, 2).performLongClick();
        // The popup label carries the size recorded at completion, formatted as "1.00 kB".
        EpisodeListTest.clickPopupItem(app, "Delete download (1.00 kB)");
        settle();
        assertFalse(DownloadManagerHost.has(done));
        assertFalse(file.exists());
        // Row 2 is episode 0. Deleting removes the job and the file, clears the path and brings
        // downloadedCount back to 0.
        assertNull(episode(0).getDownloadFile());
        assertEquals(0, PodcastItem.findById(podcast.id).downloadedCount);
        assertEquals(0, downloads.getAdapter().getItemCount());
    }

    @Test
    public void deleteAllDownloadsOfThePodcast() throws Exception
    {
        // Both downloads are finished straight away with the ids that download() returns, so no
        // progress is ever reported.
        DownloadManagerHost.finish(app, download(0));
        DownloadManagerHost.finish(app, download(1));
        settle();
        assertEquals(2, PodcastItem.findById(podcast.id).downloadedCount);
        // One options-menu action clears every downloaded file of this podcast.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all_downloads);
        settle();
        assertNull(episode(2).getDownloadFile());
        assertNull(episode(1).getDownloadFile());
        assertEquals(0, PodcastItem.findById(podcast.id).downloadedCount);
        assertEquals(0, downloads.getAdapter().getItemCount());
    }

    @Test
    public void downloadWhoseFileIsGoneIsClearedWhenShown() throws Exception
    {
        File file = DownloadManagerHost.finish(app, download(0));
        DownloadManagerHost.finish(app, download(1));
        settle();
        // The file is removed outside the app, and open() then rebuilds the screen. Showing the
        // rows clears only episode 2's record, so downloadedCount drops from 2 to 1.
        assertTrue(file.delete());
        open();
        settle();
        assertNull(episode(2).getDownloadFile());
        assertNotNull(episode(1).getDownloadFile());
        assertEquals(1, PodcastItem.findById(podcast.id).downloadedCount);
    }

    @Test
    public void downloadNeedsTheNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click must end in a toast and leave the episode off the
        // Downloads page.
        shadowOf(manager).setActiveNetworkInfo(null);
        row(all, 0).findViewById(R.id.btn_download).performClick();
        settle();
        assertEquals("Network unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(episode(2).isDownloadTab());
    }
}

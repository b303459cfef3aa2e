/*
 * Checks episode storage rules against the real database. It covers which rows the query filter
 * bits return and in what order, how the navigator moves through downloaded episodes, and how
 * marking as played adjusts a podcast's unfinished count. It also checks that DbHub delivers
 * episode updates on the main thread, and how the helper migrates an older database file and
 * empties its tables after the version is raised. Every episode is built and saved by one helper
 * with a 60 second duration.
 */
package com.tornedex.lucidpod.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.tornedex.lucidpod.AppTest;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EpisodeRulesTest extends AppTest
{
    /**
     * Saves an episode with the given tab flag, play position, finished flag and last-played time,
     * and fails the test if the save does not succeed.
     */
    private static EpisodeItem episode(int podcastId, int id, boolean downloadTab, int position, boolean finished, long lastPlayed)
    {
        EpisodeItem episode = new EpisodeItem(podcastId, id);
        episode.getInfo().title = "E" + id;
        episode.setDownloadTab(downloadTab);
        episode.setDuration(60000);
        episode.setPlayPosition(position);
        episode.setPlayFinished(finished);
        episode.setLastPlayed(new Date(lastPlayed));
        assertTrue(episode.saveToDb());
        return episode;
    }

    private static List<Integer> ids(Cursor cursor)
    {
        List<Integer> ids = new ArrayList<>();
        // Reads each row back through the cursor constructor in cursor order, then closes the
        // cursor.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            ids.add(new EpisodeItem(cursor).getEpisodeId());
        cursor.close();
        return ids;
    }

    @Test
    public void queryFilterBitsSelectDownloadsAndInProgress()
    {
        // Five episodes: 1/0 is downloaded and in progress, 1/1 is in progress only, 1/2 is
        // downloaded only, 1/3 is finished despite having a position, and 2/0 is in progress under
        // another podcast.
        episode(1, 0, true, 5000, false, 300);
        episode(1, 1, false, 4000, false, 100);
        episode(1, 2, true, 0, false, 0);
        episode(1, 3, false, 9000, true, 0);
        episode(2, 0, false, 7000, false, 200);
        SQLiteDatabase db = DbHelper.readDatabase();
        // Filter 0 returns every episode of podcast 1, highest id first. Bit 1 keeps the
        // download-tab episodes, 2 and 0.
        assertEquals("[3, 2, 1, 0]", ids(EpisodeItem.query(db, 1, 0)).toString());
        assertEquals("[2, 0]", ids(EpisodeItem.query(db, 1, 1)).toString());
        // Bit 2 keeps unfinished episodes that have a position, newest lastPlayed first: 0 at 300
        // comes before 1 at 100.
        assertEquals("[0, 1]", ids(EpisodeItem.query(db, 1, 2)).toString());
        // Both bits together intersect the two sets, leaving only 0.
        assertEquals("[0]", ids(EpisodeItem.query(db, 1, 3)).toString());
        // Podcast id -1 spans all podcasts, so the in-progress set gains 2/0, for a count of 3.
        assertEquals(3, count(EpisodeItem.query(db, -1, 2)));
    }

    @Test
    public void navigatorStopsAtTheEndsOfTheDownloads()
    {
        EpisodeItem oldest = episode(1, 0, true, 0, false, 0);
        EpisodeItem middle = episode(1, 1, true, 0, false, 0);
        // Episode 2 is not on the download tab, so the navigator must jump over it.
        episode(1, 2, false, 0, false, 0);
        EpisodeItem newest = episode(1, 3, true, 0, false, 0);
        EpisodeNavigator navigator = EpisodeNavigator.getInstance();
        // Next from 1 skips 2 and lands on 3. Next from the newest and previous from the oldest
        // are both null.
        assertEquals(3, navigator.findNextEpisode(middle).getEpisodeId());
        assertNull(navigator.findNextEpisode(newest));
        assertEquals(0, navigator.findPreviousEpisode(middle).getEpisodeId());
        assertNull(navigator.findPreviousEpisode(oldest));
        // The test expects null for a new item with the same ids but without the download-tab
        // flag.
        assertNull(navigator.findNextEpisode(new EpisodeItem(1, 1)));
    }

    @Test
    public void markingChangesTheUnfinishedCountOnlyOnAChange() throws Exception
    {
        PodcastItem podcast = stored("Show", "http://x/a.xml");
        // The first count argument sets unfinishedCount to 2, as the asserts below read it.
        PodcastItem.setCounts(podcast.id, 2, 0);
        EpisodeItem episode = episode(podcast.id, 0, false, 5000, false, 0);
        EpisodeItem.markAsPlayed(episode);
        // The second call changes nothing: the count drops only once, to 1, and the play position
        // is reset to 0.
        EpisodeItem.markAsPlayed(episode);
        assertEquals(1, PodcastItem.findById(podcast.id).unfinishedCount);
        assertEquals(0, EpisodeItem.findEpisode(podcast.id, 0).getPlayPosition());
        EpisodeItem.markAsUnplayed(episode);
        // Likewise, unmarking twice raises the count only once, back to 2.
        EpisodeItem.markAsUnplayed(episode);
        assertEquals(2, PodcastItem.findById(podcast.id).unfinishedCount);
        PodcastItem.setCounts(podcast.id, 0, 0);
        // With the count already at 0, marking an unplayed episode as played leaves it at 0 rather
        // than going negative.
        EpisodeItem.markAsPlayed(episode);
        assertEquals(0, PodcastItem.findById(podcast.id).unfinishedCount);
    }

    @Test
    public void hubCallsListenersOnTheMainThreadOnly() throws Exception
    {
        final List<Thread> calls = new ArrayList<>();
        DbHub.getInstance().addEpisodeListener((item, type, flag) -> calls.add(Thread.currentThread()));
        // The update is posted from a worker thread that is joined, so any direct call to the
        // listener would already be recorded before the first check.
        Thread worker = new Thread(() -> DbHub.getInstance().postEpisodeUpdate(new EpisodeItem(1, 1), ChangeType.UPDATED, UpdateFlag.DEFAULT));
        worker.start();
        worker.join();
        assertTrue(calls.isEmpty());
        // Running the queued main-looper messages delivers exactly one call, and it runs on the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        assertEquals(Looper.getMainLooper().getThread(), calls.get(0));
    }

    @Test
    public void upgradeKeepsVisibleRowsAndDowngradeEmptiesTables()
    {
        File path = app.getDatabasePath("com.tornedex.lucidpod.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Hand-builds a version 40 file under the app's database name. Podcast 7 has its
        // cleanup_peding column set to 1.
        old.execSQL("CREATE TABLE podcasts (id INTEGER PRIMARY KEY, title TEXT, author TEXT, feed_url TEXT, cleanup_peding INTEGER)");
        old.execSQL("INSERT INTO podcasts VALUES (5, 'Kept', 'Ann', 'http://x/a', 0), (7, 'Gone', 'Bob', 'http://x/b', 1)");
        old.execSQL("CREATE TABLE episodes (podcast_id INTEGER, id INTEGER, title TEXT, play_position INTEGER, PRIMARY KEY (podcast_id, id))");
        old.execSQL("INSERT INTO episodes VALUES (5, 3, 'Ep', 5000)");
        old.execSQL("CREATE TABLE url_cache (url TEXT PRIMARY KEY, filename TEXT)");
        old.execSQL("INSERT INTO url_cache VALUES ('http://x/a.png', '/cache/0_a.png')");
        old.setVersion(40);
        old.close();

        // Opening through the helpers upgrades the file. Podcast 5 and its episode survive with
        // their title and position, podcast 7 with the flag set is dropped, and the url_cache row
        // is kept.
        assertEquals("Kept", PodcastItem.findById(5).details.title);
        assertNull(PodcastItem.findById(7));
        EpisodeItem episode = EpisodeItem.findEpisode(5, 3);
        assertEquals("Ep", episode.getInfo().title);
        assertEquals(5000, episode.getPlayPosition());
        assertEquals(1, count(UrlCacheItem.queryAll(DbHelper.readDatabase())));

        // Raising the stored version to 42 and closing the database makes the next open rebuild
        // it. The asserts expect podcasts, episodes and url_cache to be empty afterwards.
        DbHelper.readDatabase().setVersion(42);
        DbHelper.writeDatabase().close();
        assertNull(PodcastItem.findById(5));
        assertEquals(0, count(EpisodeItem.queryAll(DbHelper.readDatabase())));
        assertEquals(0, count(UrlCacheItem.queryAll(DbHelper.readDatabase())));
    }
}

/*
 * Robolectric tests for the episode screen reached from My podcasts or from a search, and for the
 * In progress tab. They cover feed sync on opening, subscribing and unsubscribing, the periodic
 * sync scheduler, the row menu's played marks and state restore after recreation. Feeds are served
 * through feed(), and podcasts are stored with stored(). myPodcasts() must run before
 * openFrom(main, ...) because it sets main, and each call builds a new MainActivity so counts are
 * read from fresh rows. clickPopupItem() and title() are shared with DownloadTest.
 */
package com.tornedex.lucidpod.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.tornedex.lucidpod.AppTest;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.DbHelper;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.service.BackgroundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EpisodeListTest extends AppTest
{
    private MainActivity main;

    /**
     * Sets up a new MainActivity, stores it in main and returns its podcast list once queued work
     * has settled.
     */
    private RecyclerView myPodcasts()
    {
        main = Robolectric.setupActivity(MainActivity.class);
        settle();
        return (RecyclerView) main.findViewById(R.id.podcast_list);
    }

    /**
     * Clicking the row makes the source activity start an intent. That same intent is used to
     * build the EpisodeListActivity, so the screen gets exactly the extras the row sent.
     */
    private EpisodeListActivity openFrom(android.app.Activity from, View row)
    {
        row.performClick();
        EpisodeListActivity activity = Robolectric.buildActivity(EpisodeListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        settle();
        return activity;
    }

    /**
     * Returns the episode list of the fragment at this pager position. On a subscribed podcast, 0
     * is All episodes and 1 is Downloads.
     */
    static RecyclerView page(EpisodeListActivity activity, int position)
    {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_container);
        return (RecyclerView) ((EpisodeListFragment) ((EpisodePagerAdapter) pager.getAdapter()).getItem(position))
                .getView().findViewById(R.id.episode_list);
    }

    static String title(RecyclerView list, int position)
    {
        return text(row(list, position), R.id.name);
    }

    private static void setLastUpdate(int podcastId, long hoursAgo)
    {
        PodcastItem podcast = PodcastItem.findById(podcastId);
        // The shift is hoursAgo times 3,600,000 ms; for example, 2 hours moves lastUpdate
        // 7,200,000 ms into the past.
        podcast.lastUpdate = new Date(System.currentTimeMillis() - hoursAgo * 3600000L);
        podcast.save();
    }

    @Test
    public void openingSubscribedPodcastSyncsItsFeed() throws Exception
    {
        // Feed items are given newest first, so "One" is stored as episode 0 and "Two" as episode
        // 1.
        String url = feed("a.xml", "Tech Talk", "Ann", null, new String[]{"Two", "a2.mp3"}, new String[]{"One", "a1.mp3"});
        PodcastItem podcast = stored("Tech Talk", url);
        RecyclerView mine = myPodcasts();
        EpisodeListActivity activity = openFrom(main, row(mine, 0));

        assertEquals("Tech Talk", activity.getSupportActionBar().getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals("All episodes", tabs.getTabAt(0).getText());
        assertEquals("Downloads", tabs.getTabAt(1).getText());
        RecyclerView all = page(activity, 0);
        assertEquals(2, all.getAdapter().getItemCount());
        assertEquals("Two", title(all, 0));
        assertEquals(1, EpisodeItem.findEpisode(podcast.id, 1).getEpisodeId());
        assertEquals("Two", EpisodeItem.findEpisode(podcast.id, 1).getInfo().title);
        assertEquals(2, PodcastItem.findById(podcast.id).unfinishedCount);
        // The main list's new-episode badge only shows the new count after another settle.
        settle();
        assertEquals("2", text(row(mine, 0), R.id.new_episodes_count));

        // The served feed now has a third item. Reopening right after a sync still shows 2
        // episodes. Once lastUpdate is pushed two hours back, reopening syncs again and "Three"
        // becomes episode 2.
        feed("a.xml", "Tech Talk", "Ann", null, new String[]{"Three", "a3.mp3"}, new String[]{"Two", "a2.mp3"}, new String[]{"One", "a1.mp3"});
        activity = openFrom(main, row(mine = myPodcasts(), 0));
        assertEquals(2, page(activity, 0).getAdapter().getItemCount());
        setLastUpdate(podcast.id, 2);
        activity = openFrom(main, row(mine = myPodcasts(), 0));
        all = page(activity, 0);
        assertEquals(3, all.getAdapter().getItemCount());
        assertEquals("Three", title(all, 0));
        assertEquals("Three", EpisodeItem.findEpisode(podcast.id, 2).getInfo().title);
        assertEquals("3", text(row(mine, 0), R.id.new_episodes_count));
    }

    @Test
    public void searchResultShowsFeedEpisodesAndSubscribesFromMenu() throws Exception
    {
        String url = feed("a.xml", "Tech Talk", "Ann", null, new String[]{"Two", "a2.mp3"}, new String[]{"One", "a1.mp3"});
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_SEARCH).putExtra("query", "tech")).setup().get();
        settle();
        EpisodeListActivity activity = openFrom(search, row((RecyclerView) search.findViewById(R.id.podcast_list), 0));

        // An unsubscribed search result gets only one tab, and its episodes are shown without
        // being written to the database.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        RecyclerView list = page(activity, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("One", title(list, 1));
        assertEquals(0, count(EpisodeItem.queryAll(DbHelper.readDatabase())));

        // Turned: the restored list loads before it shows, and its spinner does not stay on.
        Bundle state = new Bundle();
        ActivityController<EpisodeListActivity> turned = Robolectric.buildActivity(EpisodeListActivity.class, activity.getIntent()).setup();
        settle();
        // The saved state is captured before this instance is destroyed. It is then handed to a
        // new instance through create() and postCreate(), the way a rotation restores it.
        turned.saveInstanceState(state).pause().stop().destroy();
        turned = Robolectric.buildActivity(EpisodeListActivity.class, activity.getIntent()).create(state).start();
        settle();
        turned.postCreate(state).resume().visible();
        settle();
        EpisodeListFragment restored = (EpisodeListFragment) turned.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(2, restored.adapter.getItemCount());
        assertFalse(restored.swipeRefresh.isRefreshing());
        turned.pause().stop().destroy();

        assertEquals("Subscribe", shadowOf(activity).getOptionsMenu().findItem(R.id.action_subscription).getTitle());
        // Subscribing from the menu closes the screen. Once settled, the podcast is stored as id 1
        // with the served feed URL and both episodes.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_subscription));
        assertTrue(activity.isFinishing());
        settle();
        assertEquals(url, PodcastItem.findById(1).details.feedUrl);
        assertEquals(2, count(EpisodeItem.queryByPodcast(1, 0)));
    }

    @Test
    public void unsubscribeFromScreenMenuAsksFirst() throws Exception
    {
        PodcastItem podcast = stored("Tech Talk", feed("a.xml", "Tech Talk", "Ann", null, new String[]{"One", "a1.mp3"}));
        RecyclerView mine = myPodcasts();
        EpisodeListActivity activity = openFrom(main, row(mine, 0));
        assertEquals("Unsubscribe", shadowOf(activity).getOptionsMenu().findItem(R.id.action_subscription).getTitle());

        shadowOf(activity).clickMenuItem(R.id.action_subscription);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the confirmation keeps the screen open and the podcast stored, with no cleanup
        // flagged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(activity.isFinishing());
        assertFalse(PodcastItem.findById(podcast.id).cleanupPending);

        shadowOf(activity).clickMenuItem(R.id.action_subscription);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertNull(PodcastItem.findById(podcast.id));
        assertEquals(0, count(EpisodeItem.queryByPodcast(podcast.id, 0)));
    }

    @Test
    public void schedulerSyncsPodcastsNotUpdatedFor12Hours() throws Exception
    {
        // "Old" was last updated 13 hours ago and "Recent" 1 hour ago. After five seconds only the
        // old one has been synced (1 episode), and the recent one still has none.
        PodcastItem old = stored("Old", feed("a.xml", "Old", "Ann", null, new String[]{"One", "a1.mp3"}));
        setLastUpdate(old.id, 13);
        PodcastItem recent = stored("Recent", feed("b.xml", "Recent", "Bob", null, new String[]{"One", "b1.mp3"}));
        setLastUpdate(recent.id, 1);
        myPodcasts();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(1, count(EpisodeItem.queryByPodcast(old.id, 0)));
        assertEquals(0, count(EpisodeItem.queryByPodcast(recent.id, 0)));

        // Once "Recent" is dated 12 hours back and the clock moves on by 12 hours, the scheduler
        // syncs it as well.
        setLastUpdate(recent.id, 12);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofHours(12));
        settle();
        assertEquals(1, count(EpisodeItem.queryByPodcast(recent.id, 0)));
    }

    /**
     * Popup menus open as separate windows, so every root view known to the shadow window manager
     * is searched. In each root, only the first ListView found is checked for an item whose
     * toString() equals the title. That item is clicked, and the main looper is idled so the
     * handler runs. If no window has a matching item, the test fails with an AssertionError.
     */
    static void clickPopupItem(android.content.Context app, String title)
    {
        WindowManager manager = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            ListView list = find(root);
            if (list == null)
                continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (title.equals(list.getAdapter().getItem(i).toString())) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that returns the first ListView under the view, or null if there is none.
     */
    private static ListView find(View view)
    {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void rowMenuMarksEpisodesPlayed() throws Exception
    {
        PodcastItem podcast = stored("Tech Talk", feed("a.xml", "Tech Talk", "Ann", null,
                new String[]{"Three", "a3.mp3"}, new String[]{"Two", "a2.mp3"}, new String[]{"One", "a1.mp3"}));
        RecyclerView mine = myPodcasts();
        EpisodeListActivity activity = openFrom(main, row(mine, 0));
        RecyclerView all = page(activity, 0);

        // Row 2 is episode 0. Marking it played lowers unfinishedCount from 3 to 2 and relabels
        // the row's download button "Played".
        row(all, 2).performLongClick();
        clickPopupItem(app, "Mark played");
        settle();
        assertTrue(EpisodeItem.findEpisode(podcast.id, 0).isPlayFinished());
        assertEquals(2, PodcastItem.findById(podcast.id).unfinishedCount);
        assertEquals("Played", ((TextView) row(all, 2).findViewById(R.id.btn_download)).getText().toString());

        row(all, 2).performLongClick();
        clickPopupItem(app, "Mark not played");
        settle();
        assertFalse(EpisodeItem.findEpisode(podcast.id, 0).isPlayFinished());
        assertEquals(3, PodcastItem.findById(podcast.id).unfinishedCount);

        row(all, 1).performLongClick();
        // Applied to row 1 (episode 1), this marks episodes 1 and 0 and leaves episode 2 unplayed.
        // That leaves one unfinished episode, which the My podcasts badge also shows.
        clickPopupItem(app, "Mark this and previous played");
        settle();
        assertTrue(EpisodeItem.findEpisode(podcast.id, 0).isPlayFinished());
        assertTrue(EpisodeItem.findEpisode(podcast.id, 1).isPlayFinished());
        assertFalse(EpisodeItem.findEpisode(podcast.id, 2).isPlayFinished());
        assertEquals(1, PodcastItem.findById(podcast.id).unfinishedCount);
        assertEquals("1", text(row(mine, 0), R.id.new_episodes_count));

        // The screen menu's action clears every played mark, bringing the count back to 3.
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_not_played);
        settle();
        assertFalse(EpisodeItem.findEpisode(podcast.id, 1).isPlayFinished());
        assertEquals(3, PodcastItem.findById(podcast.id).unfinishedCount);
    }

    /**
     * Stores a 60,000 ms duration, the play position in ms and the last-played time as epoch ms
     * for one episode.
     */
    private static void played(int podcastId, int episodeId, int position, long lastPlayed)
    {
        EpisodeItem episode = EpisodeItem.findEpisode(podcastId, episodeId);
        episode.setDuration(60000);
        episode.setPlayPosition(position);
        episode.setLastPlayed(new Date(lastPlayed));
        episode.saveToDb();
    }

    @Test
    public void inProgressListsStartedEpisodesLatestFirst() throws Exception
    {
        PodcastItem a = stored("Tech Talk", feed("a.xml", "Tech Talk", "Ann", null, new String[]{"A2", "a2.mp3"}, new String[]{"A1", "a1.mp3"}));
        PodcastItem b = stored("Garden", feed("b.xml", "Garden", "Bob", null, new String[]{"B1", "b1.mp3"}));
        // The feeds are synced first because played() looks up episodes that exist only after a
        // sync.
        BackgroundService.startPodcastRssSync(a.id);
        BackgroundService.startPodcastRssSync(b.id);
        settle();
        played(a.id, 0, 20000, 1000);
        played(a.id, 1, 2000, 3000);
        played(b.id, 0, 30000, 2000);

        myPodcasts();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager_container);
        // Pager item 1 of the main screen is the In progress tab.
        RecyclerView list = (RecyclerView) ((MainPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.episode_list);
        // A2 (position 2,000, last played at 3,000) is not listed. B1 (last played at 2,000) comes
        // before A1 (last played at 1,000).
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("B1", title(list, 0));
        assertEquals("A1", title(list, 1));
        // Rows in this list show the podcast icon and hide the publication date.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.podcast_icon).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.pub_date).getVisibility());
    }
}

/*
 * Checks podcast search in SearchActivity against feeds published by AppTest's feed() helper. It
 * covers search by term and by feed address, subscribing and unsubscribing per row, an empty
 * result and a lost network. Each search arrives as an ACTION_SEARCH intent with a query extra,
 * either at launch or through newIntent on a running activity. Results and stored podcasts are
 * read back from the podcast_list RecyclerView of SearchActivity or of a new MainActivity.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;

import com.tornedex.lucidpod.AppTest;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest
{
    /**
     * The query is in the starting intent, and settle() lets the search's background work fill the
     * list before the controller is returned.
     */
    private ActivityController<SearchActivity> search(String query)
    {
        Intent intent = new Intent(app, SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra("query", query);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        settle();
        return controller;
    }

    private static RecyclerView list(android.app.Activity activity)
    {
        return (RecyclerView) activity.findViewById(R.id.podcast_list);
    }

    /**
     * A new MainActivity's podcast_list shows the subscribed podcasts; settle() lets it load them
     * first.
     */
    private RecyclerView myPodcasts()
    {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        settle();
        return list(main);
    }

    @Test
    public void searchByTermListsMatchingPodcasts() throws Exception
    {
        // Only the first feed carries an itunes:image pointing at a media file, which its row's
        // icon is later expected to show.
        feed("a.xml", "Night Sky Notes", "Ada Stargazer", "<itunes:image href=\"" + media("a.png", 10) + "\"/>",
                new String[]{"One", "a1.mp3"});
        feed("b.xml", "Garden Hour", "Tom Fields", null, new String[]{"Two", "b1.mp3"});

        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity activity = controller.get();
        // Submitting the SearchView does not search in place. It starts an ACTION_SEARCH activity
        // intent, which the test catches and delivers back through newIntent.
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The term matches only the first feed's author, written in another case.
        searchView.setQuery("STARGAZER", true);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        controller.newIntent(search);
        settle();

        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("Night Sky Notes", text(row, R.id.title));
        assertEquals("Ada Stargazer", text(row, R.id.author));
        assertNotNull(((ImageView) row.findViewById(R.id.podcast_icon)).getDrawable());
    }

    @Test
    public void searchByFeedAddressShowsTheFeedsChannel() throws Exception
    {
        // This feed has no author and gives its image through the RSS image/url element instead of
        // itunes:image.
        String url = feed("c.xml", "Channel Only", null, "<image><url>" + media("c.png", 10) + "</url></image>",
                new String[]{"Item", "c1.mp3"});
        // Searching by the feed's address lists that one channel. With no author, the second line
        // reads About Channel Only.
        RecyclerView list = list(search(url).get());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Channel Only", text(row(list, 0), R.id.title));
        assertEquals("About Channel Only", text(row(list, 0), R.id.author));
    }

    @Test
    public void subscriptionIsCheckedPerRow() throws Exception
    {
        feed("a.xml", "Tech Talk", "Ann", null, new String[]{"One", "a1.mp3"});
        feed("b.xml", "Tech Time", "Bob", null, new String[]{"Two", "b1.mp3"});
        RecyclerView list = list(search("tech").get());
        // Only row 1 is subscribed, so the fresh search has to show the stored state row by row:
        // Subscribe on row 0 and Subscribed on row 1.
        row(list, 1).findViewById(R.id.btn_subscribe).performClick();
        settle();

        list = list(search("tech").get());
        assertEquals("Subscribe", text(row(list, 0), R.id.btn_subscribe));
        assertEquals("Subscribed", text(row(list, 1), R.id.btn_subscribe));

        // A row other than the first, unsubscribed, can be subscribed again.
        row(list, 1).findViewById(R.id.btn_subscribe).performClick();
        // The toast shows at once on the click, before settle() runs the store work.
        assertEquals("Unsubscribed", ShadowToast.getTextOfLatestToast());
        settle();
        row(list, 1).findViewById(R.id.btn_subscribe).performClick();
        assertEquals("Subscribed", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("Subscribed", text(row(list, 1), R.id.btn_subscribe));
        // Only Tech Time ends up stored, after being unsubscribed and subscribed again.
        RecyclerView mine = myPodcasts();
        assertEquals(1, mine.getAdapter().getItemCount());
        assertEquals("Tech Time", text(row(mine, 0), R.id.title));
    }

    @Test
    public void subscribeAndUnsubscribeFromTheList() throws Exception
    {
        feed("a.xml", "Tech Talk", "Ann", "<itunes:image href=\"" + media("a.png", 10) + "\"/>",
                new String[]{"Two", "a2.mp3"}, new String[]{"One", "a1.mp3"});
        RecyclerView list = list(search("talk").get());
        assertEquals("Subscribe", text(row(list, 0), R.id.btn_subscribe));

        row(list, 0).findViewById(R.id.btn_subscribe).performClick();
        assertEquals("Subscribed", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("Subscribed", text(row(list, 0), R.id.btn_subscribe));
        // The first stored podcast gets id 1, and both feed items are stored as its episodes.
        PodcastItem stored = PodcastItem.findById(1);
        assertEquals("Tech Talk", stored.details.title);
        assertEquals(2, count(EpisodeItem.queryByPodcast(stored.id, 0)));
        RecyclerView mine = myPodcasts();
        assertEquals(1, mine.getAdapter().getItemCount());
        assertEquals("Tech Talk", text(row(mine, 0), R.id.title));

        row(list, 0).findViewById(R.id.btn_subscribe).performClick();
        assertEquals("Unsubscribed", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("Subscribe", text(row(list, 0), R.id.btn_subscribe));
        // Unsubscribing deletes the podcast record and its episodes, and the main list empties.
        assertEquals(null, PodcastItem.findById(1));
        assertEquals(0, count(EpisodeItem.queryByPodcast(1, 0)));
        assertEquals(0, myPodcasts().getAdapter().getItemCount());
    }

    @Test
    public void emptyResultsAndNoNetwork() throws Exception
    {
        feed("a.xml", "Tech Talk", "Ann", null, new String[]{"One", "a1.mp3"});
        ActivityController<SearchActivity> controller = search("nothing-matches");
        // With no match, the fragment shows its empty-list text instead of rows.
        assertEquals("No podcasts found", text(controller.get().findViewById(R.id.fragment_container), R.id.empty_list_text));

        // A new query reuses the same activity through newIntent and replaces the result.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "tech"));
        settle();
        assertEquals(1, list(controller.get()).getAdapter().getItemCount());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the search does not run: a toast explains why, the previous
        // single result stays, and the activity stays open.
        shadowOf(manager).setActiveNetworkInfo(null);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "nothing-matches"));
        settle();
        assertEquals("Network unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(controller.get()).getAdapter().getItemCount());
        assertFalse(controller.get().isFinishing());
    }
}

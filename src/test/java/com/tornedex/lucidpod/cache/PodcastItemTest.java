/*
 * Checks podcast identity and subscription through store. Duplicates match on the feed URL, or on
 * title and author together. store refuses unloaded items and duplicates, and storing an item that
 * is already subscribed unsubscribes it.
 */
package com.tornedex.lucidpod.cache;

import com.tornedex.lucidpod.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PodcastItemTest extends AppTest
{
    @Test
    public void duplicatesShareFeedOrTitleAndAuthor()
    {
        PodcastItem a = loaded("Show", "Ann", "http://x/a.xml");
        // The same feed counts as a duplicate even with another title and author. The same title
        // and author count across feeds, but a matching title alone does not.
        assertTrue(a.isDuplicateOf(loaded("Other", "Bob", "http://x/a.xml")));
        assertTrue(a.isDuplicateOf(loaded("Show", "Ann", "http://x/b.xml")));
        assertFalse(a.isDuplicateOf(loaded("Show", "Bob", "http://x/b.xml")));
    }

    @Test
    public void storeRefusesUnloadedAndDuplicatesAndDetachesOnUnsubscribe() throws Exception
    {
        PodcastItem fresh = new PodcastItem();
        fresh.details.title = "Show";
        // A bare item that has only a title was never loaded from a cursor, and store refuses it.
        assertFalse(PodcastItem.store(fresh));

        PodcastItem item = loaded("Show", "Ann", feed("a.xml", "Show", "Ann", null));
        assertTrue(PodcastItem.store(item));
        int id = item.id;
        assertTrue(item.isInDb());
        assertFalse(PodcastItem.store(loaded("Show", "Ann", "http://elsewhere/feed.xml")));
        assertEquals(1, PodcastCache.getInstance().getAllPodcasts().size());

        // A second store of the same item unsubscribes it. Its id becomes -1, and the row is only
        // flagged cleanupPending until settle lets the cleanup delete it.
        assertTrue(PodcastItem.store(item));
        assertFalse(item.isInDb());
        assertEquals(-1, item.id);
        assertTrue(PodcastItem.findById(id).cleanupPending);
        assertNull(PodcastCache.getInstance().findDuplicate(item));
        settle();
        assertNull(PodcastItem.findById(id));
    }
}

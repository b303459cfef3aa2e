/*
 * Checks EpisodeAdapter's position bookkeeping through adds, inserts, move-to-top and removal. The
 * test reads the adapter's private "items" SparseArray by reflection and renders it as
 * "position=episodeId" pairs in key order.
 */
package com.tornedex.lucidpod.ui;

import android.util.SparseArray;

import com.tornedex.lucidpod.AppTest;
import com.tornedex.lucidpod.cache.EpisodeItem;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

public class EpisodeAdapterTest extends AppTest
{
    /**
     * Renders the private map as text; for example, keys 0 and 1 holding episodes 12 and 13 give
     * "0=12 1=13".
     */
    private static String order(EpisodeAdapter adapter) throws Exception
    {
        Field field = EpisodeAdapter.class.getDeclaredField("items");
        field.setAccessible(true);
        SparseArray items = (SparseArray) field.get(adapter);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.size(); i++)
            out.append(items.keyAt(i)).append('=').append(((EpisodeItem) items.valueAt(i)).getEpisodeId()).append(' ');
        return out.toString().trim();
    }

    @Test
    public void insertMoveToTopAndRemoveKeepPositions() throws Exception
    {
        EpisodeAdapter adapter = new EpisodeAdapter(new EpisodeListFragment(), app);
        adapter.addItem(new EpisodeItem(1, 10));
        adapter.addItem(new EpisodeItem(1, 11));
        // Adding episode 11 a second time leaves the map unchanged, as the four-entry result
        // shows.
        adapter.addItem(new EpisodeItem(1, 11));
        adapter.insertItem(new EpisodeItem(1, 12), 0);
        adapter.insertItem(new EpisodeItem(1, 13), 1);
        assertEquals("0=12 1=13 2=10 3=11", order(adapter));

        // Episode 10 goes to position 0 and the episodes ahead of it move down one place.
        // Repeating the call on the top item changes nothing.
        adapter.moveToTop(new EpisodeItem(1, 10));
        assertEquals("0=10 1=12 2=13 3=11", order(adapter));
        adapter.moveToTop(new EpisodeItem(1, 10));
        assertEquals("0=10 1=12 2=13 3=11", order(adapter));

        adapter.removeItem(new EpisodeItem(1, 12));
        assertEquals(3, adapter.getItemCount());
        assertEquals(13, adapter.getItem(1, 13).getEpisodeId());
        // The same episode id under podcast 2 does not match, so nothing is removed and the count
        // stays 3.
        adapter.removeItem(new EpisodeItem(2, 13));
        assertEquals(3, adapter.getItemCount());
        adapter.addItem(new EpisodeItem(1, 14));
        // After a removal the positions are renumbered without gaps, and a new item is appended at
        // the next position.
        assertEquals("0=10 1=13 2=11 3=14", order(adapter));
    }
}

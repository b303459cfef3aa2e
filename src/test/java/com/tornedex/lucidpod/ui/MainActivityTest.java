/*
 * Starts the app's main screen without any stored podcasts. It checks the application class, the
 * toolbar title, the two tabs and the empty-list hint on the first page.
 */
package com.tornedex.lucidpod.ui;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void appStartsOnMyPodcasts()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppConfig);
        // This class does not extend AppTest, so it makes its own AndroidHost just to call
        // settle() after setup.
        AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        host.settle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals("LucidPod", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("My podcasts", tabs.getTabAt(0).getText());
        assertEquals("In progress", tabs.getTabAt(1).getText());
        // With no podcasts stored, the My podcasts page shows this hint text.
        TextView empty = (TextView) activity.findViewById(R.id.pager_container).findViewById(R.id.empty_list_text);
        assertEquals("No podcasts yet. Use Search to subscribe to one.", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}

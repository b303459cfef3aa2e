/*
 * Shows one podcast's episodes in tabs, with the player sheet below them, and offers subscribe or
 * unsubscribe, mark all not played and delete all downloads. The podcast travels serialized in the
 * intent built by getLaunchIntent. onCreate picks REGULAR mode for a podcast already in the
 * database and SEARCH_RESULTS otherwise. The subscription menu item goes through
 * confirmUnsubscribe, and toggleSubscription then stores the change, relabels the item, posts a
 * podcast update to DbHub and may close the screen. The player sheet binds to the player service
 * in onResume and unbinds in onPause.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.ChangeType;
import com.tornedex.lucidpod.cache.DbHub;
import com.tornedex.lucidpod.cache.MarkEpisodesTask;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.cache.UpdateFlag;
import com.tornedex.lucidpod.service.BackgroundService;

public class EpisodeListActivity extends BaseActivity
{
  private static String LOG_TAG = "EpisodeListActivity";

  /**
   * Set from the launch intent in onCreate. Every later method dereferences it without a null
   * check.
   */
  PodcastItem podcast;
  /**
   * The default is overwritten in onCreate from the podcast's database membership, so only a
   * podcast opened from search is in SEARCH_RESULTS mode.
   */
  EpisodeListMode mode = EpisodeListMode.REGULAR;

  private EpisodePagerAdapter pagerAdapter;
  private ViewPager  viewPager;
  /**
   * Assigned in onCreateOptionsMenu. toggleSubscription relabels the menu through it, so it stays
   * null until the menu has been created.
   */
  private Menu optionsMenu;
  private PlayerBottomSheet playerSheet;

  private ViewGroup rootContainer;

  public static void launch(Context context, PodcastItem podcast)
  {
    context.startActivity(getLaunchIntent(context, podcast));
  }

  private void confirmUnsubscribe()
  {
    // A podcast already in the database is being unsubscribed, so the user must confirm through a
    // dialog whose result goes to EpisodeListDialogResultHandler. Subscribing needs no
    // confirmation.
    if (podcast.isInDb()) {
      Icons.showConfirmDialog(this,
        MediaUtils.getString(R.string.dialog_unsubscribe_title),
        MediaUtils.getString(R.string.dialog_unsubscribe_msg),
        new EpisodeListDialogResultHandler(this));
    } else {
      toggleSubscription();
    }
  }

  private void updateSubscriptionItem(Menu menu)
  {
    // The label offers the opposite of the current state: a podcast in the database shows
    // "unsubscribe", and any other podcast shows "subscribe".
    int resId = podcast.isInDb() ? R.string.unsubscribe : R.string.subscribe;
    menu.findItem(R.id.action_subscription).setTitle(resId);
  }

  public static Intent getLaunchIntent(Context context,
                                       PodcastItem podcast)
  {
    Intent intent = new Intent(context, EpisodeListActivity.class);
    Bundle bundle = new Bundle();
    // The key must match the one onCreate reads back with getSerializable.
    bundle.putSerializable("podcast_object", podcast);
    intent.putExtras(bundle);
    intent.setAction(Intent.ACTION_VIEW);
    return intent;
  }

  final void toggleSubscription()
  {
    // When store returns false the method stops at once: no toast, no DbHub update, no menu
    // change, and the screen stays open.
    if (!PodcastItem.store(podcast)) {
      return;
    }
    String msg;
    boolean closeActivity = false;
    // Membership is read after store, so it reflects the new state and decides between the
    // subscribed and unsubscribed paths.
    if (podcast.isInDb()) {
      msg = MediaUtils.getString(R.string.msg_subscribed);
      // Subscribing from search results closes the screen. Subscribing in REGULAR mode keeps it
      // open.
      if (mode == EpisodeListMode.SEARCH_RESULTS) {
        closeActivity = true;
      }
    } else {
      msg = MediaUtils.getString(R.string.msg_unsubscribed);
      // Before closing after an unsubscribe, each tab's fragment is told to stop loading. Every
      // page from the adapter is cast to EpisodeListFragment.
      for (int i = 0; i < pagerAdapter.getCount(); i++) {
        EpisodeListFragment fragment = (EpisodeListFragment) pagerAdapter.getItem(i);
        fragment.stopLoading();
      }
      closeActivity = true;
    }
    updateSubscriptionItem(optionsMenu);
    Icons.showToast(msg);
    // The change type is derived from the state after storing: ADDED when the podcast is now in
    // the database, REMOVED otherwise.
    DbHub.getInstance().postPodcastUpdate(podcast,
      podcast.isInDb() ? ChangeType.ADDED : ChangeType.REMOVED, UpdateFlag.DEFAULT);
    if (closeActivity) {
      finish();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    Log.d(LOG_TAG, "onCreate");
    super.onCreate(savedInstanceState);
    setupToolbar(R.layout.episode_list_activity, false);
    rootContainer = (ViewGroup) findViewById(R.id.root_container);

    // Assumes the intent carries extras with a "podcast_object" entry, as getLaunchIntent puts
    // there. An intent without extras fails here.
    podcast = (PodcastItem) getIntent().getExtras().getSerializable("podcast_object");
    mode = podcast.isInDb() ?
      EpisodeListMode.REGULAR : EpisodeListMode.SEARCH_RESULTS;

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(podcast.details.title);
    }
    pagerAdapter = new EpisodePagerAdapter(this, getSupportFragmentManager());
    viewPager = (ViewPager) findViewById(R.id.pager_container);
    viewPager.setAdapter(pagerAdapter);
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
    tabLayout.setupWithViewPager(viewPager);

    // Created after setupToolbar has inflated the layout, because the sheet looks up
    // pager_container inside rootContainer.
    playerSheet = new PlayerBottomSheet(rootContainer);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_episode_list, menu);
    optionsMenu = menu;
    // The label is set as soon as the menu exists, so it matches the podcast's state on first
    // display.
    updateSubscriptionItem(menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean ret = true;
    switch (item.getItemId()) {
      case R.id.action_subscription:
        confirmUnsubscribe();
        break;
      case R.id.action_mark_all_not_played:
        if (podcast.isInDb()) {
          // Ignored for podcasts not in the database, because they have no stored episodes to
          // mark.
          MarkEpisodesTask.markAllEpisodesNotPlayed(podcast.id, 0);
        }
        break;
      case R.id.action_delete_all_downloads:
        if (podcast.isInDb()) {
          // Same guard as above: a search-result podcast that is not subscribed has nothing to
          // delete.
          BackgroundService.startPodcastDeleteAllDownloads(podcast.id);
        }
        break;
      default:
        // Any other item, such as toolbar navigation, is handled by the base class.
        ret = super.onOptionsItemSelected(item);
        break;
    }
    return ret;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Pairs with register in onResume, so the service connection is only bound while the activity
    // is in the foreground.
    playerSheet.unregister();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    playerSheet.register();
  }
}

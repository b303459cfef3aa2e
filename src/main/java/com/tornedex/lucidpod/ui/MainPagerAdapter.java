/*
 * Supplies the two tabs of the main screen. Page 0 is a PodcastListFragment and page 1 is an
 * EpisodeListFragment built on a freshly created PodcastItem, and each tab is titled from string
 * resources. Fragments are built lazily in getItem and cached by position, so repeated calls for
 * the same page return the same instance.
 */
package com.tornedex.lucidpod.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.PodcastItem;

public class MainPagerAdapter extends FragmentPagerAdapter
{
  final MainActivity owner;

  public MainPagerAdapter(MainActivity owner,
                          FragmentManager fragmentManager)
  {
    super(fragmentManager);
    this.owner = owner;
  }

  @Override
  public int getCount()
  {
    return 2;
  }

  /**
   * Keyed by page position. Entries are never removed, so each fragment lives as long as the
   * adapter.
   */
  private SparseArray<Fragment> fragmentCache = new SparseArray<>();

  @Override
  public Fragment getItem(int position)
  {
    Fragment fragment = fragmentCache.get(position);
    if (fragment == null) {
      switch (position) {
        case 0:
          fragment = PodcastListFragment.newInstance(0);
          break;
        case 1:
          fragment = EpisodeListFragment.newInstance(PodcastItem.createNew(), 2);
          break;
      }
      // A position outside 0 and 1 leaves the fragment null. It is returned as null and not
      // cached.
      if (fragment != null) {
        fragmentCache.put(position, fragment);
      }
    }
    return fragment;
  }

  @Override
  public CharSequence getPageTitle(int position)
  {
    switch (position) {
      case 0:
        return MediaUtils.getString(R.string.my_podcasts);
      case 1:
        return MediaUtils.getString(R.string.in_progress);
      // Positions other than the two pages have no title.
      default:
        return null;
    }
  }
}

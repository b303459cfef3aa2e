/*
 * Supplies the episode list pages. REGULAR mode gets an all-episodes page and a downloads page;
 * any other mode gets a single search results page. Fragments are cached by position, so each
 * position keeps one instance.
 */
package com.tornedex.lucidpod.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.MediaUtils;

public class EpisodePagerAdapter extends FragmentPagerAdapter
{
	/**
	 * Page fragments keyed by position, filled by getItem the first time each position is
	 * requested.
	 */
	private SparseArray<Fragment> fragments = new SparseArray<>();
	
	final EpisodeListActivity activity;
	
	public EpisodePagerAdapter(EpisodeListActivity activity, FragmentManager fm)
	{
		super(fm);
		this.activity = activity;
	}

	@Override
	public int getCount()
	{
		int count = 1;
		switch (activity.mode) {
			case REGULAR:
				count = 2;
				break;
		}
		return count;
	}

	@Override
	public Fragment getItem(int position) 
	{
		// A position other than 0 or 1 yields null, which is returned without being cached.
		Fragment fragment = fragments.get(position);
		if (fragment == null) {
			// list type 0 = all episodes, 3 = search results
			int type = (activity.mode == EpisodeListMode.REGULAR ? 0 : 3);
			switch (position) {
			case 0:
				fragment = EpisodeListFragment.newInstance(activity.podcast, type);
				break;
			case 1:
				// list type 1 = downloads
				fragment = EpisodeListFragment.newInstance(activity.podcast, 1);
				break;
			}
			if (fragment != null) {
				fragments.put(position, fragment);
			}
		}
		return fragment;
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		// Position 0 gets the all-episodes title in either mode.
		String title = null;
		switch (position) {
		case 0:
			title = MediaUtils.getString(R.string.all_episodes);
			break;
		case 1:
			title = MediaUtils.getString(R.string.downloads);
			break;
		}
		return title;
	}
}

/*
 * Forwards DbHub episode changes to EpisodeListFragment.onEpisodeUpdate. The fragment registers
 * this listener in onCreateView and removes it in onDestroyView.
 */
package com.tornedex.lucidpod.ui;

import com.tornedex.lucidpod.cache.ChangeType;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.EpisodeListener;
import com.tornedex.lucidpod.cache.UpdateFlag;

class FragmentEpisodeUpdateListener implements EpisodeListener
{
	final EpisodeListFragment fragment;

	FragmentEpisodeUpdateListener(EpisodeListFragment episodeListFragment)
	{
		this.fragment = episodeListFragment;
	}

	@Override
	public void onEpisodeChanged(EpisodeItem item, ChangeType type, UpdateFlag flags)
	{
		fragment.onEpisodeUpdate(item, type, flags);
	}
}

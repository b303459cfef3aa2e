package com.tornedex.lucidpod.ui;

class ShowRefreshRunnable implements Runnable
{
	final EpisodeListFragment fragment;

	ShowRefreshRunnable(EpisodeListFragment episodeListFragment)
	{
		this.fragment = episodeListFragment;
	}

	@Override
	public void run()
	{
		// Rechecked on run because loading may have ended before the post ran. Only a stored
		// podcast has a sync that runs on until feedLoading is set.
		if (fragment.loadTask != null || (fragment.podcast.isInDb() && !fragment.feedLoading)) {
			fragment.swipeRefresh.setEnabled(true);
			fragment.swipeRefresh.setRefreshing(true);
		}
	}
}

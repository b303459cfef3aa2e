/*
 * Applies background service callbacks about episode loading and downloads to one
 * EpisodeListFragment's adapter. Each callback first filters by podcast: a fragment whose podcast
 * is new accepts every episode, otherwise only episodes with a matching podcast id. The asserts
 * run only when Java assertions are enabled.
 */
package com.tornedex.lucidpod.ui;

import android.util.Log;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.cache.DownloadState;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.service.BackgroundServiceConnection;

class EpisodeListServiceHandler extends BackgroundServiceConnection
{
	final EpisodeListFragment fragment;

	EpisodeListServiceHandler(EpisodeListFragment episodeListFragment)
	{
		super(AppConfig.context);
		this.fragment = episodeListFragment;
	}

	/**
	 * Loaded episodes are added only to the all-episodes list (type 0), which also shows the
	 * refresh spinner while they arrive.
	 */
	@Override
	public void addEpisode(EpisodeItem episode)
	{
		assert AppConfig.isMainThread();
		if (fragment.podcast.isNew() || fragment.podcast.id == episode.getPodcastId()) {
			if (fragment.type == 0) {
				fragment.adapter.addItem(episode);
				fragment.setRefreshing(true);
			}
		}
	}

	@Override
	public void insertEpisode(EpisodeItem episode, int position)
	{
		assert AppConfig.isMainThread();
		if (fragment.podcast.isNew() || fragment.podcast.id == episode.getPodcastId()) {
			if (fragment.type == 0) {
				fragment.adapter.insertItem(episode, position);
				fragment.setRefreshing(true);
			}
		}
	}

	@Override
	public void onStateChanged(EpisodeItem episode, DownloadState state)
	{
		assert AppConfig.isMainThread();
		if (fragment.podcast.isNew() || fragment.podcast.id == episode.getPodcastId()) {
			Log.d("EpisodeListFragment", "onDownloadUpdate: " + episode.getInfo().title + " | status=" + state);
			// The adapter's own copy is updated rather than the passed episode. item is null when
			// the list does not hold that episode.
			EpisodeItem item = fragment.adapter.getItem(episode.getPodcastId(), episode.getEpisodeId());
			switch (state) {
				case STARTED:
				case COMPLETED:
				case PROGRESS_UPDATE:
					// The downloads list adds a missing episode at the top once its download
					// starts, progresses or completes. Other lists only refresh a copy they
					// already hold.
					if (fragment.type == 1 && item == null) fragment.adapter.insertItem(episode, 0);
					else {
						if (item != null) {
							item.copyDownloadStateFrom(episode);
							fragment.adapter.refreshItem(item);
						}
					}
					break;
				case DELETED:
				case FAILED:
					// A deleted or failed download leaves the downloads list. Other lists keep the
					// row with its new download state.
					if (fragment.type == 1) fragment.adapter.removeItem(episode);
					else {
						if (item != null) {
							item.copyDownloadStateFrom(episode);
							fragment.adapter.refreshItem(item);
						}
					}
					break;
				default:
					Log.e("EpisodeListFragment", "Unhandled status: " + state);
					break;
			}
		}
	}

	@Override
	public void onFinished(boolean cancelled, int podcastId)
	{
		assert AppConfig.isMainThread();
		if (fragment.podcast.isNew() || fragment.podcast.id == podcastId) {
			// Setting feedLoading lets updateEmptyView show the empty text for list type 0.
			fragment.feedLoading = true;
			fragment.adapter.onFinished(cancelled, podcastId);
		}
	}
}

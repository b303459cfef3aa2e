/*
 * Routes clicks on one episode's popup menu to the matching fragment actions. The episode is fixed
 * when showEpisodeMenu builds the listener.
 */
package com.tornedex.lucidpod.ui;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.EpisodeItem;

class EpisodeMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
{
	final EpisodeListFragment fragment;
	final EpisodeItem episode;

	EpisodeMenuItemClickListener(EpisodeListFragment fragment, EpisodeItem episode)
	{
		this.fragment = fragment;
		this.episode = episode;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		boolean handled = true;
		switch (menuItem.getItemId()) {
			case R.id.mark_played:
				fragment.markPlayed(episode, true);
				break;
			case R.id.mark_not_played:
				fragment.markPlayed(episode, false);
				break;
			// Passing true is required here, because markPreviousPlayed does nothing when given
			// false.
			case R.id.mark_all_played_previous:
				fragment.markPreviousPlayed(episode, true);
				break;
			case R.id.delete_download:
				fragment.deleteDownloadFromMenu(episode);
				break;
			// An unknown item shows its title as a toast and returns false, so the click counts as
			// unhandled.
			default: Icons.showToast(menuItem.getTitle());
				handled = false;
		}
		return handled;
	}
}

/*
 * Shows one list of a podcast's episodes, of the kind named by the type argument that newInstance
 * puts in the bundle. onCreateView connects three listeners (the background service connection,
 * the player listener and a DbHub episode listener) and starts a feed task that fills the
 * EpisodeAdapter. onDestroyView cancels that task and detaches all three listeners. The helper
 * classes read and write the package-visible fields adapter, type, podcast, loadTask, feedLoading
 * and swipeRefresh directly, so those fields are shared state. Menu and playback actions are
 * passed on to PlayerService, BackgroundService and MarkEpisodesTask.
 */
package com.tornedex.lucidpod.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.ChangeType;
import com.tornedex.lucidpod.cache.DbHub;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.EpisodeListener;
import com.tornedex.lucidpod.cache.MarkEpisodesTask;
import com.tornedex.lucidpod.cache.PodcastCache;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.cache.UpdateFlag;
import com.tornedex.lucidpod.feed.EpisodeDbFeed;
import com.tornedex.lucidpod.feed.EpisodeRssFeed;
import com.tornedex.lucidpod.feed.FeedTask;
import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.PlayerService;

public class EpisodeListFragment extends Fragment
{
	private final String logTag = "EpisodeListFragment";
	
	// 0 = all episodes, 1 = downloads, 2 = in progress, 3 = search results
	int type;
	
	PodcastItem podcast;
	
	EpisodeAdapter adapter;
	
	SwipeRefreshLayout swipeRefresh;
	
	/**
	 * The single feed load in flight. refreshContentFull starts a new one only while this is null,
	 * and cancelFeedLoad is the only place here that clears it.
	 */
	FeedTask loadTask = null;
	
	/**
	 * Set to true by the service handler's onFinished and reset by refreshContentFull. For list
	 * type 0 it decides whether the empty text appears, and ShowRefreshRunnable reads it too.
	 */
	boolean feedLoading = false;
	
	private RecyclerView recyclerView;
	private ViewGroup container;
	private LinearLayoutManager layoutManager;
	private TextView emptyText;
	private EpisodeListServiceHandler serviceListener;
	private PlayerListener playbackListener;
	private EpisodeListener updateListener = null;

	/**
	 * The podcast and list type travel in the argument bundle, which onCreate reads back, so the
	 * podcast goes through Serializable.
	 */
	public static EpisodeListFragment newInstance(PodcastItem podcast, int type)
	{
		EpisodeListFragment fragment = new EpisodeListFragment();
		Bundle args = new Bundle();
		args.putSerializable("podcast_object", podcast);
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * The framework recreates fragments through this public no-argument constructor, so state must
	 * come from the arguments set by newInstance.
	 */
	public EpisodeListFragment() { }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			type = getArguments().getInt("type");
			podcast = (PodcastItem) getArguments().getSerializable("podcast_object");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.container = container;
		View view = inflater.inflate(R.layout.episode_list_fragment, container, false);
		emptyText = (TextView) view.findViewById(R.id.empty_list_text);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		// The pull gesture stays off. ShowRefreshRunnable turns it on only to show the spinner,
		// and setRefreshing(false) turns it off again.
		swipeRefresh.setEnabled(false);
		recyclerView = (RecyclerView) view.findViewById(R.id.episode_list);
		recyclerView.setHasFixedSize(true);
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		layoutManager = new LinearLayoutManager(view.getContext());
		recyclerView.setLayoutManager(layoutManager);
		adapter = new EpisodeAdapter(this, view.getContext());
		recyclerView.setAdapter(adapter);
		// Each listener is created once per fragment and reused if the view is recreated. Every
		// bind or add here is undone in onDestroyView.
		if (serviceListener == null) serviceListener = new EpisodeListServiceHandler(this);
		serviceListener.bind();
		if (playbackListener == null) playbackListener = new PlayerListener(this);
		playbackListener.bind();
		if (updateListener == null) updateListener = new FragmentEpisodeUpdateListener(this);
		// Without the removal in onDestroyView, DbHub would keep sending changes to this
		// fragment's adapter after its view is gone.
		DbHub.getInstance().addEpisodeListener(updateListener);
		refreshContentFull();
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Log.d(logTag, "onDestroyView");
		cancelFeedLoad();
		if (serviceListener != null) serviceListener.unbind();
		if (playbackListener != null) playbackListener.unbind();
		if (updateListener != null) DbHub.getInstance().removeEpisodeListener(updateListener);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(logTag, "onPause");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(logTag, "onResume");
	}

	/**
	 * The parameter type is the kind of change, while this.type is the kind of list. The
	 * in-progress list drops an episode on REMOVED, or on any change after which isResumable() is
	 * false. Every other list only swaps in the new copy.
	 */
	final void onEpisodeUpdate(EpisodeItem episode, ChangeType type, UpdateFlag flags)
	{
		Log.d(logTag, "onDbHubEpisodeUpdate: type=" + this.type + "; action=" + type + "; " + episode.getInfo().title + "; playFinished=" + episode.isPlayFinished());
		switch (this.type) {
			case 2:
				if (type == ChangeType.REMOVED || !episode.isResumable()) {
					adapter.removeItem(episode);
				} else {
					adapter.replaceItem(episode);
				}
				break;
			default:
				adapter.replaceItem(episode);
				break;
		}		
	}

	/**
	 * Does nothing while a load task is still referenced. Otherwise it clears the list and picks a
	 * task. Lists 0 and 3 read the database when the podcast is stored there; if not, they fetch
	 * its RSS feed and show the spinner. Lists 1 and 2 read the database with flag 1 or 2, the
	 * same number as their type. Any other type starts no task.
	 */
	private void refreshContentFull()
	{
		Log.d(logTag, "refreshContentFull");
		feedLoading = false;
		if (loadTask == null) {
			adapter.clear();
			// The cleared downloads and in-progress lists show their empty text at once, before
			// the task returns any rows.
			if (type == 1 || type == 2) updateEmptyView(true);
			switch (this.type) {
				case 0:
				case 3:
					if (podcast.isInDb()) loadTask = new EpisodeDbFeed(adapter, podcast.id);
					else {
						loadTask = new EpisodeRssFeed(adapter, podcast);
						setRefreshing(true);
					}
					break;
				case 1:
					EpisodeDbFeed downloadsTask = new EpisodeDbFeed(adapter, podcast.id);
					downloadsTask.addFlags(1);
					loadTask = downloadsTask;
					break;
				case 2:
					EpisodeDbFeed inProgressTask = new EpisodeDbFeed(adapter, podcast.id);
					inProgressTask.addFlags(2);
					loadTask = inProgressTask;
					break;
			}
			if (loadTask != null) {
				loadTask.executeOnExecutor(AppConfig.getExecutor());
			}
		}
	}
	
	/**
	 * When the podcast is new, the service handler accepts episodes of every podcast, so the
	 * episode's own podcast is looked up in PodcastCache. Playback starts if the episode has a
	 * download file or the network is up; otherwise a toast is shown.
	 */
	final void playEpisode(EpisodeItem episode)
	{
		if (episode == null) {
			Log.d(logTag, "Can't playEpisode - null episode item");
		} else {
			PodcastItem podcast = this.podcast;
			if (this.podcast.isNew()) podcast = PodcastCache.getInstance().getPodcast(episode.getPodcastId());
			if (episode.hasDownloadFile() || AppConfig.isNetworkAvailable()) PlayerService.startPlayback(episode, podcast);
			else Icons.showToastResource(R.string.network_unavailable);
		}
	}

	void downloadEpisode(EpisodeItem episode)
	{
		if (AppConfig.isNetworkAvailable()) BackgroundService.startDownload(episode);
		else Icons.showToastResource(R.string.network_unavailable);
	}

	/**
	 * Turning the spinner on is deferred by posting a ShowRefreshRunnable, which rechecks the load
	 * state when it runs. Turning it off stops the spinner and disables the pull gesture. A call
	 * that matches the current spinner state does nothing.
	 */
	void setRefreshing(boolean isRefreshing)
	{
		if (isRefreshing && !swipeRefresh.isRefreshing()) swipeRefresh.post(new ShowRefreshRunnable(this));
		else if (!isRefreshing && swipeRefresh.isRefreshing()) {
			swipeRefresh.setRefreshing(false);
			swipeRefresh.setEnabled(false);
		}
	}

	public void stopLoading()
	{
		cancelFeedLoad();
	}

	/**
	 * cancel(true) asks the task to stop, and clearing loadTask lets the next refreshContentFull
	 * start a new one.
	 */
	private void cancelFeedLoad()
	{
		Log.d(logTag, "cancelFeedInProgress");
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * With clear true or an empty adapter, the text is chosen by list type: type 0 only once
	 * feedLoading is true, types 1 and 2 always, type 3 never. When none is chosen (resid stays
	 * -1), visibility is left as it was; for example, an empty type 0 list before onFinished keeps
	 * its previous state. A non-empty list with clear false hides the text.
	 */
	void updateEmptyView(boolean clear)
	{
		if (emptyText != null) {
			if (adapter.getItemCount() == 0 || clear) {
				int resid = -1;
				switch (this.type) {
					case 0:
						if (feedLoading) resid = R.string.empty_episode_all;
						break;
					case 1:
						resid = R.string.empty_episode_downloads;
						break;
					case 2:
						resid = R.string.empty_episodes_inprogress;
						break;
				}
				if (resid >= 0) {
					emptyText.setText(resid);
					emptyText.setVisibility(View.VISIBLE);
				}
			} else emptyText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The flag passed on follows the list type: 1 for downloads, 2 for in progress, 0 otherwise.
	 * Nothing happens unless ignoreSearchFilter is true, and the episode menu always passes true.
	 */
	final void markPreviousPlayed(EpisodeItem episode, boolean ignoreSearchFilter)
	{
		int flags = 0;
		switch (type) {
			case 1:
				flags = 1;
				break;
			case 2:
				flags = 2;
				break;
		}
		if (ignoreSearchFilter) MarkEpisodesTask.markPreviousEpisodesPlayed(episode, flags);
	}
	
	/**
	 * If the episode is the one the player currently holds, playback is rewound to 0 and stopped
	 * before its played state changes.
	 */
	void markPlayed(EpisodeItem episode, boolean played)
	{
		EpisodeItem current = playbackListener.getCurrentEpisode();
		if (current != null && episode.isSameEpisode(current)) {
			PlayerService.seekTo(0);
			PlayerService.stop();
		}
		if (played) EpisodeItem.markAsPlayed(episode);
		else EpisodeItem.markAsUnplayed(episode);
	}

	final void deleteDownloadFromMenu(EpisodeItem episode)
	{
		BackgroundService.deleteDownload(episode);
	}
	
	void deleteDownload(EpisodeItem episode)
	{
		BackgroundService.deleteDownload(episode);
	}

	/**
	 * Shows "mark played" only when the episode is not finished, and "mark not played" when it is
	 * finished or resumable. "Delete download" appears only when a file exists, and its label
	 * includes the formatted downloaded size. Clicks go to a listener bound to this one episode.
	 */
	void showEpisodeMenu(EpisodeItem episode, View view)
	{
		PopupMenu popup = new PopupMenu(getContext(), view);
		EpisodeMenuItemClickListener listener = new EpisodeMenuItemClickListener(this, episode);
		popup.setOnMenuItemClickListener(listener);
		popup.inflate(R.menu.episode_actions);
		Menu menu = popup.getMenu();
		menu.findItem(R.id.mark_played).setVisible(!episode.isPlayFinished());
		menu.findItem(R.id.mark_not_played).setVisible(episode.isPlayFinished() || episode.isResumable());
		MenuItem deleteItem = menu.findItem(R.id.delete_download);
		String label = MediaUtils.getString(R.string.delete_download);
		label += " (" + MediaUtils.formatFileSize(episode.getDownloadedSize()) + ")";
		deleteItem.setTitle(label);
		boolean hasDownload = episode.hasDownloadFile();
		deleteItem.setVisible(hasDownload);
		popup.show();
	}
	
}

package com.tornedex.lucidpod.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tornedex.lucidpod.cache.EpisodeItem;

/**
 * Binds a context to PlayerService and receives player events. The handlers here are empty hooks.
 */
public class PlayerServiceConnection implements ServiceConnection, PlayerListener {
    private final String tag = "PlayerServiceConnection";
    private Context context = null;

    private PlayerService service = null;

    public PlayerServiceConnection(Context context) {
        this.context = context;
    }

    public void bind() {
        Intent intent = new Intent(context, PlayerService.class);

        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStateChanged(EpisodeItem episode, PlaybackState state) {
        //Do nothing
    }

    @Override
    public void onEpisodeChanged(EpisodeItem episode) {
        //Do nothing
    }

    public void unbind() {
        if (service != null) {
            service.removeListener(this);
            context.unbindService(this);

            service = null;

            Log.d(tag, "PlayerServiceConnection unbound");
        }
    }

    public EpisodeItem getCurrentEpisode() {
        // While stopped, no episode is reported even if the service still holds one.
        return ((service == null) || (service.getPlaybackState() == PlaybackState.STOPPED))? null: service.getCurrentEpisode();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d(tag, "PlayerServiceConnection connected");

        service = ((PlayerBinder)binder).getService();
        service.addListener(this);

        PlaybackState playbackState = service.getPlaybackState();
        EpisodeItem episode = service.getCurrentEpisode();

        //Start the state; then the episode
        onStateChanged(episode, playbackState);

        // The episode is sent only when something is loaded, always after the state.
        if ((playbackState != PlaybackState.STOPPED) && (episode != null)) {
            onEpisodeChanged(episode);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(tag, "PlayerServiceConnection disconnected");

        //Report the playback as stopped
        onStateChanged(null, PlaybackState.STOPPED);

        // service is still the bound object here, so the listener can be removed before it is
        // cleared.
        service.removeListener(this);
        service = null;
    }
}

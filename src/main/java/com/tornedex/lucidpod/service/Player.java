package com.tornedex.lucidpod.service;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.cache.EpisodeItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Holds the single active playback in the static instance. The task resolves the media URL off the
 * main thread, and onPostExecute prepares the MediaPlayer asynchronously. Static methods
 * synchronize on the class.
 */
public class Player extends AsyncTask<Void, Void, String> implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener  {
    private static final String TAG = "Player";

    /**
     * Static, so listeners stay registered when instance is replaced.
     */
    private static Vector<PlayerListener> listeners = new Vector<>();
    private static Player instance = null;

    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Set only in onPrepared. Until then isReady() is false and pause, seek and resume leave the
     * media player alone.
     */
    private boolean prepared = false;
    /**
     * Episode requested while this task was still running. onPrepared hands it to a new instance
     * instead of playing this one.
     */
    private EpisodeItem pendingEpisode;
    /**
     * Set by stop() while the task runs, so onPrepared releases instead of playing.
     */
    private boolean stopRequested;

    Handler handler;
    private Runnable periodicUpdater;

    private EpisodeItem episode;
    private PlaybackState state;

    public Player(EpisodeItem episode) {
        this.episode = episode;
        this.state = PlaybackState.STOPPED;
    }

    /**
     * Listeners and PAUSED are notified even when no player is ready.
     */
    public static synchronized void pause() {
        if (isReady()) {
            instance.mediaPlayer.pause();
            instance.stopPeriodicUpdate();
            instance.savePlayPosition();
        }

        updateListeners();
        notifyState(PlaybackState.PAUSED);
    }

    /**
     * Offset is in milliseconds. seekTo clamps the result, so -10000 at 4000 ms lands on 0.
     */
    public static synchronized void seekBy(int offset) {
        if (isReady()) {
            seekTo(instance.mediaPlayer.getCurrentPosition() + offset);
        }
    }

    public static synchronized void play(EpisodeItem episode) {
        EpisodeItem skipEpisode = null;

        if (instance == null) {
            instance = replaceInstance(episode);
            instance.executeOnExecutor(AppConfig.getExecutor());
        } else {
            skipEpisode = instance.episode;

            // A running task cannot be restarted, so the request is parked and picked up in
            // onPrepared.
            if (instance.getStatus() == AsyncTask.Status.RUNNING) {
                instance.pendingEpisode = episode;
            } else if (instance.getStatus() == AsyncTask.Status.FINISHED) {
                instance = replaceInstance(episode);
                instance.executeOnExecutor(AppConfig.getExecutor());
            }
        }

        // The episode that was playing is reported SKIPPED before the new state is sent.
        if (skipEpisode != null) {
            notifyStateUpdate(skipEpisode, PlaybackState.SKIPPED);
        }

        updateListeners();

        if (instance != null) {
            // getCurrentEpisode() is the requested episode, also when the request was parked as
            // pending.
            PlaybackState state = (getCurrentEpisode().getInfo().mediaUrl != null)? PlaybackState.BUFFERING: PlaybackState.ERROR;

            notifyState(state);
        } else {
            notifyState(PlaybackState.ERROR);
        }
    }

    /**
     * Also records the state on the instance, so getState() returns the last notified state.
     */
    private static void notifyStateUpdate(EpisodeItem episode, PlaybackState state) {
        Log.d(TAG, "notifyStateUpdate: " + state);

        if (instance != null) {
            instance.state = state;

            if (episode != null) {
                for (PlayerListener listener : listeners) {
                    listener.onStateChanged(episode, state);
                }
            } else {
                Log.e(TAG, "notifyStateUpdate: episode == null");
            }
        }
    }

    public static synchronized void addListener(PlayerListener listener) {
        Log.d(TAG, "addListener: " + listener);
        // Duplicates are refused so a listener is not called twice per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        } else {
            Log.w(TAG, "Attempt to add duplicated listener.");
        }
    }

    private static void notifyState(PlaybackState state) {
        if (instance != null) {
            notifyStateUpdate(getCurrentEpisode(), state);
        }
    }

    /**
     * release() runs while instance still points at the old player. savePlayPosition depends on
     * this because the static getters read instance.
     */
    private static Player replaceInstance(EpisodeItem episode) {
        if (instance != null) {
            instance.release();
        }

        instance = new Player(episode);

        return instance;
    }

    public static synchronized void resume() {
        updateListeners();

        if (isReady()) {
            instance.mediaPlayer.start();
            instance.startPeriodicUpdate();
            notifyState(PlaybackState.PLAYING);
        }
    }

    /**
     * Clamps to the range 0 to duration in milliseconds.
     */
    public static synchronized void seekTo(int msec) {
        if (isReady()) {
            if (msec < 0) {
                msec = 0;
            } else if (msec > instance.mediaPlayer.getDuration()) {
                msec = instance.mediaPlayer.getDuration();
            }

            instance.mediaPlayer.seekTo(msec);
        }
    }

    public static synchronized void removeListener(PlayerListener listener) {
        Log.d(TAG, "removeListener: " + listener);

        listeners.remove(listener);
    }

    public static synchronized void stop() {
        updateListeners();
        // STOPPED is sent before instance is dropped, since notifyState does nothing once instance
        // is null.
        notifyState(PlaybackState.STOPPED);

        if (instance != null) {
            // A running task cannot be stopped here. The flag makes onPrepared release the player.
            if (instance.getStatus() == AsyncTask.Status.RUNNING) {
                instance.stopRequested = true;
            } else {
                instance.release();
            }

            instance = null;
        }
    }

    public static synchronized EpisodeItem getCurrentEpisode() {
        EpisodeItem result = null;

        if (instance != null) {
            // The pending episode wins so callers see the requested episode while the old task
            // finishes.
            result = (instance.pendingEpisode != null)? instance.pendingEpisode: instance.episode;
        }

        return result;
    }

    public static synchronized int getDuration() {
        // -1 means no prepared player.
        return (isReady())? instance.mediaPlayer.getDuration(): -1;
    }

    public static synchronized int getCurrentPosition() {
        return (isReady())? instance.mediaPlayer.getCurrentPosition(): -1;
    }

    public static synchronized PlaybackState getState() {
        return (instance != null)? instance.state: PlaybackState.STOPPED;
    }

    private static boolean isReady() {
        return (instance != null) && (instance.mediaPlayer != null) && instance.prepared;
    }

    static void updateListeners() {
        // Called by PeriodicUpdater. Position and duration are updated in memory only. Nothing is
        // sent while STOPPED.
        if ((instance != null) && (instance.episode != null) && (instance.state != PlaybackState.STOPPED)) {
            if (isReady()) {
                int duration = getDuration();
                int position = getCurrentPosition();

                if ((duration >= 0) && (position >= 0)) {
                    instance.episode.setDuration(duration);
                    instance.episode.setPlayPosition(position);
                }
            }

            for (PlayerListener listener : listeners) {
                listener.onEpisodeChanged(getCurrentEpisode());
            }
        }
    }

    private void startPeriodicUpdate() {
        Log.d(TAG, "startPeriodicUpdate");

        if (handler == null) {
            handler = new Handler();
            periodicUpdater = new PeriodicUpdater(this);
        }

        // Removing first leaves at most one queued update when called repeatedly.
        handler.removeCallbacks(periodicUpdater);
        handler.postDelayed(periodicUpdater, 3000);
    }

    private void stopPeriodicUpdate() {
        Log.d(TAG, "stopPeriodicUpdate");

        if (handler != null) {
            handler.removeCallbacks(periodicUpdater);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            // The position is saved before release, after which the player can no longer be
            // queried.
            savePlayPosition();
            mediaPlayer.release();
            stopPeriodicUpdate();
        }
    }

    private void savePlayPosition() {
        int duration = getDuration();
        int position = getCurrentPosition();

        if ((episode != null) && (duration >= 0) && (position >= 0)) {
            Log.d(TAG, "saveCurrentPlayPosition: " + position);

            // Reload first so fields changed elsewhere are not overwritten with stale values.
            episode.reloadFromDb();
            episode.setDuration(duration);
            episode.setPlayPosition(position);
            episode.saveToDb();
        }
    }

    private void persistEpisode() {
        if (episode != null) {
            EpisodeItem.markAsPlayed(episode);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        return resolveMediaUrl(voids);
    }

    /**
     * A downloaded file is preferred over the remote URL. For http and https, one redirect hop is
     * read from the Location header. On an I/O error the unresolved URL is returned.
     */
    protected String resolveMediaUrl(Void... voids) {
        EpisodeItem item = this.episode;
        String mediaUrl = null;

        if (item.getDownloadFile() != null) {
            mediaUrl = MediaUtils.toFileUri(item.getDownloadFile());
        } else {
            mediaUrl = item.getInfo().mediaUrl;
        }

        Log.d(TAG, "PLAY mediaUrl: " + mediaUrl + " playPosition=" + item.getPlayPosition());

        if (mediaUrl != null) {
            try {
                if (mediaUrl.startsWith("http")) {
                    // Resolve the redirect target manually instead of letting the player follow it
                    URL url = new URL(mediaUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Without this the connection follows the redirect itself and no Location
                    // header is seen.
                    conn.setInstanceFollowRedirects(false);
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();

                    if (location != null) {
                        mediaUrl = location;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }

        return mediaUrl;
    }

    @Override
    protected void onPostExecute(String redirectedUrl) {
        startPlayback(redirectedUrl);
    }

    protected void startPlayback(String redirectedUrl) {
        Log.d(TAG, "onPostExecute redirectedUrl: " + redirectedUrl);

        // A null URL means there is nothing to play.
        if (redirectedUrl == null) {
            failPlayback();
        } else {
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setDataSource(redirectedUrl);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                failPlayback();
            }
        }
    }

    /**
     * A stop or a parked request that came in while the task ran is handled as onPrepared would;
     * otherwise the failure is reported.
     */
    private void failPlayback() {
        if (stopRequested || pendingEpisode != null) {
            onPrepared(mediaPlayer);
        } else {
            notifyState(PlaybackState.ERROR);
        }
    }

    // Callback from MediaPlayer when playback finishes
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds so a later resume starts from the beginning.
        mediaPlayer.seekTo(0);

        stopPeriodicUpdate();
        persistEpisode();
        updateListeners();
        notifyState(PlaybackState.FINISHED);
    }

    // Callback from MediaPlayer when buffering finishes
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");

        // Order matters: a stop request wins over a pending episode, which wins over playing this
        // one.
        if (stopRequested) {
            release();
        } else if (pendingEpisode != null) {
            instance = replaceInstance(pendingEpisode);
            // The parked request was announced as this task's state, so the new task starts in it.
            instance.state = state;
            instance.executeOnExecutor(AppConfig.getExecutor());
        } else {
            prepared = true;

            mp.setLooping(false);

            //Resume last play position or start from 0
            int playPosition = episode.getPlayPosition();

            // Resumes 3 seconds before the saved spot. 125000 ms becomes 122000, and anything
            // under 3000 becomes 0.
            playPosition = (playPosition - 3000 < 0) ? 0 : playPosition - 3000;

            if (playPosition > 0) {
                mp.seekTo(playPosition);
            }

            Log.d(TAG, "Buffering finished");

            // Starts only if still BUFFERING or PLAYING. After a pause during buffering, the
            // player stays prepared but silent.
            if ((state == PlaybackState.BUFFERING) || (state == PlaybackState.PLAYING)) {
                mp.start();
                startPeriodicUpdate();

                if (state == PlaybackState.BUFFERING) {
                    notifyState(PlaybackState.PLAYING);
                }
            }

            updateListeners();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "onSeekComplete");
    }
}

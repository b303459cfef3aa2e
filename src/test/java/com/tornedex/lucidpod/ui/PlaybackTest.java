/*
 * Drives playback of three downloaded episodes of one podcast and checks state, position, icons
 * and stored records after each step. It acts through the episode list, the player bottom sheet,
 * the notification's actions and the static Player and PlayerService calls. Each action is
 * followed by settle(), so started-service commands, background tasks and main-thread messages
 * finish before the assertions run. advance() instead moves the main looper's clock, which is what
 * moves the shadow media player's position. The row at list position i plays episode id 2 − i,
 * every file reports 60 s, and a resumed episode starts 3 s before its saved position.
 */
package com.tornedex.lucidpod.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.host.DownloadManagerHost;
import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.PlaybackState;
import com.tornedex.lucidpod.service.Player;
import com.tornedex.lucidpod.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends EpisodeScreenTest
{
    /**
     * Downloads episode ids 0 to 2 before each test and only then opens the screen, so every row
     * has a local file to play.
     */
    @Before
    public void downloadAll() throws Exception
    {
        for (int id = 0; id < 3; id++)
            download(id);
        open();
    }

    /**
     * Downloads the episode through the app and tells the device's decoder its length: 60 s.
     */
    private void download(int id) throws Exception
    {
        BackgroundService.startDownload(EpisodeItem.findEpisode(podcast.id, id));
        settle();
        // The episode is looked up again after settle() because its download id is known only once
        // the service has run the download request.
        File file = DownloadManagerHost.finish(app, EpisodeItem.findEpisode(podcast.id, id).getDownloadId());
        settle();
        // MediaInfo(60000, 0) gives a 60 000 ms duration and no preparation delay. The data source
        // is built from the same file Uri the app plays, so the shadow player matches it to this
        // file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Takes a list position, not an episode id. A click on the row that is already playing pauses
     * it instead, as tappingThePlayingEpisodeAgainPausesIt shows.
     */
    protected void play(int position)
    {
        row(all, position).performClick();
        settle();
    }

    /**
     * Returns the notification posted with id 1, or null once the player has removed it, which the
     * stop tests assert.
     */
    protected Notification notification()
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    protected View sheet(int id)
    {
        return activity.findViewById(id);
    }

    /**
     * Moving the clock runs delayed messages and moves the shadow player's position, so 7000 ms
     * plus advance(5) gives 12000 ms. settle() then drains the work that the passed time released.
     */
    protected void advance(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    @Test
    public void playingShowsSheetNotificationAndPauseIcon()
    {
        // The saved 10000 ms is picked up after the screen is reopened. The asserted 7000 ms is
        // that position minus the 3000 ms resume step.
        EpisodeItem saved = episode(1);
        saved.setPlayPosition(10000);
        saved.saveToDb();
        open();
        play(1);

        assertEquals(PlaybackState.PLAYING, Player.getState());
        assertEquals(7000, Player.getCurrentPosition());
        assertEquals(View.VISIBLE, sheet(R.id.player_bottom_panel).getVisibility());
        assertEquals("Two", ((TextView) sheet(R.id.episode_title)).getText().toString());
        Notification notification = notification();
        assertEquals("Two", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Show", notification.extras.getString(Notification.EXTRA_TEXT));
        // There are five actions, with the play/pause toggle at index 2; its title follows the
        // player's state.
        assertEquals(5, notification.actions.length);
        assertEquals("Pause", notification.actions[2].title);
        Button button = (Button) row(all, 1).findViewById(R.id.btn_play);
        // The row button draws its state as the top compound drawable (index 1), and the shadow
        // tells which resource that drawable came from.
        assertEquals(R.drawable.ic_pause, shadowOf((BitmapDrawable) button.getCompoundDrawables()[1]).getCreatedFromResId());
        advance(5);
        assertEquals(12000, Player.getCurrentPosition());
    }

    /**
     * Reads the drawable's resource id through its shadow. A view that is not an ImageView throws
     * ClassCastException.
     */
    private static int icon(View button)
    {
        return shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId();
    }

    /**
     * The actions are read again on every call, so titles reflect the current state. The first
     * action with a matching title has its PendingIntent fired and is then settled; no match fails
     * the test rather than skipping the step.
     */
    private void sendAction(String title) throws Exception
    {
        for (Notification.Action action : notification().actions)
            if (action.title.equals(title)) {
                action.actionIntent.send();
                settle();
                return;
            }
        throw new AssertionError("no action " + title);
    }

    @Test
    public void pauseAndResumeFromSheetAndNotification() throws Exception
    {
        play(1);
        // With no saved position, playback starts at 0, so the pause after five seconds stores
        // 5000 ms in the episode record.
        advance(5);
        sheet(R.id.btn_play_pause).performClick();
        settle();
        assertEquals(PlaybackState.PAUSED, Player.getState());
        assertEquals(5000, episode(1).getPlayPosition());
        assertEquals(R.drawable.ic_play_big, icon(sheet(R.id.btn_play_pause)));
        // Index 2 now reads Play, which is the title sendAction looks for next.
        assertEquals("Play", notification().actions[2].title);

        sendAction("Play");
        assertEquals(PlaybackState.PLAYING, Player.getState());
        // Both play/pause buttons on the sheet track the state: btn_play_pause showed the play
        // icon while paused, and btn_play_pause2 shows the pause icon while playing.
        assertEquals(R.drawable.ic_pause_big, icon(sheet(R.id.btn_play_pause2)));
        sendAction("Pause");
        assertEquals(PlaybackState.PAUSED, Player.getState());
        sheet(R.id.btn_play_pause2).performClick();
        settle();
        assertEquals(PlaybackState.PLAYING, Player.getState());
    }

    @Test
    public void seekRewindAndForward() throws Exception
    {
        play(1);
        android.widget.SeekBar seekBar = (android.widget.SeekBar) sheet(R.id.player_seekbar);
        // The seek comes from releasing the thumb, so the test sets the progress and then calls
        // the listener's onStopTrackingTouch, as the end of a drag would.
        seekBar.setProgress(15000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        settle();
        assertEquals(15000, Player.getCurrentPosition());
        // Replay steps back 10 s and forward steps ahead 30 s: 15000 → 5000 → 35000. The
        // notification's Rewind and Forward use the same steps: 35000 → 25000 → 55000, still under
        // the 60 s length.
        sheet(R.id.btn_replay).performClick();
        settle();
        assertEquals(5000, Player.getCurrentPosition());
        sheet(R.id.btn_forward2).performClick();
        settle();
        assertEquals(35000, Player.getCurrentPosition());
        sendAction("Rewind");
        assertEquals(25000, Player.getCurrentPosition());
        sendAction("Forward");
        assertEquals(55000, Player.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousAmongDownloads()
    {
        // Next moves to the higher id, from 1 to 2, and the notification takes that episode's
        // title, Three.
        play(1);
        sheet(R.id.btn_next).performClick();
        settle();
        assertEquals(2, Player.getCurrentEpisode().getEpisodeId());
        assertEquals("Three", notification().extras.getString(Notification.EXTRA_TITLE));
        // At id 2 there is no further download, so Next pauses instead of moving.
        sheet(R.id.btn_next).performClick();
        settle();
        assertEquals(PlaybackState.PAUSED, Player.getState());
        sheet(R.id.btn_prev).performClick();
        settle();
        assertEquals(1, Player.getCurrentEpisode().getEpisodeId());
        assertEquals(PlaybackState.PLAYING, Player.getState());
        // Previous from id 1 reaches id 0. A further Previous has nowhere to go and leaves id 0
        // paused.
        sheet(R.id.btn_prev).performClick();
        settle();
        sheet(R.id.btn_prev).performClick();
        settle();
        assertEquals(0, Player.getCurrentEpisode().getEpisodeId());
        assertEquals(PlaybackState.PAUSED, Player.getState());
    }

    @Test
    public void stopFromSheetAndFromDismissedNotification() throws Exception
    {
        play(1);
        sheet(R.id.btn_clear).performClick();
        settle();
        assertEquals(PlaybackState.STOPPED, Player.getState());
        // Stopping removes notification 1 and hides the sheet with GONE.
        assertNull(notification());
        assertEquals(View.GONE, sheet(R.id.player_bottom_panel).getVisibility());

        play(0);
        assertEquals(View.VISIBLE, sheet(R.id.player_bottom_panel).getVisibility());
        // deleteIntent is what the system sends when the user dismisses the notification. Firing
        // it has to stop playback the same way the clear button does.
        notification().deleteIntent.send();
        settle();
        assertEquals(PlaybackState.STOPPED, Player.getState());
        assertNull(notification());
        assertEquals(View.GONE, sheet(R.id.player_bottom_panel).getVisibility());
    }

    @Test
    public void finishedEpisodeIsMarkedPlayedAndNextPlays()
    {
        // Row 2 is episode id 0. After 61 s it has passed its 60 s end, so it is marked finished,
        // the unfinished count drops to 2 and id 1 starts.
        play(2);
        advance(61);
        assertTrue(episode(0).isPlayFinished());
        assertEquals(2, PodcastItem.findById(podcast.id).unfinishedCount);
        assertEquals(1, Player.getCurrentEpisode().getEpisodeId());
        assertEquals(PlaybackState.PLAYING, Player.getState());
        // Two more 61 s steps finish ids 1 and 2. With nothing after id 2, playback ends, the
        // count reaches 0 and the notification is removed.
        advance(61);
        advance(61);
        assertTrue(episode(2).isPlayFinished());
        assertEquals(0, PodcastItem.findById(podcast.id).unfinishedCount);
        assertNull(notification());
    }

    @Test
    public void tappingThePlayingEpisodeAgainPausesIt()
    {
        // The second click on the same row pauses the episode and keeps it current; it does not
        // restart it.
        play(1);
        play(1);
        assertEquals(PlaybackState.PAUSED, Player.getState());
        assertEquals(1, Player.getCurrentEpisode().getEpisodeId());
    }

    @Test
    public void ringingPausesAndIdleResumesUnlessTheUserPaused()
    {
        // A MainActivity is created first, and the last assertion checks that the call-state
        // changes did not finish it.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        play(1);
        // Ringing pauses playback, and returning to idle resumes it because the pause came from
        // the call.
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        settle();
        assertEquals(PlaybackState.PAUSED, Player.getState());
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertEquals(PlaybackState.PLAYING, Player.getState());

        // After a pause by the user, a ring followed by idle leaves playback paused. Both
        // call-state changes are set before a single settle().
        sheet(R.id.btn_play_pause).performClick();
        settle();
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertEquals(PlaybackState.PAUSED, Player.getState());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void markingOrUnsubscribingThePlayingEpisodeStopsIt()
    {
        play(1);
        advance(5);
        // The long-click opens the row's popup. Choosing Mark played on the episode that is
        // playing stops the player and records the episode as finished.
        row(all, 1).performLongClick();
        EpisodeListTest.clickPopupItem(app, "Mark played");
        settle();
        assertEquals(PlaybackState.STOPPED, Player.getState());
        assertTrue(episode(1).isPlayFinished());

        play(0);
        assertEquals(PlaybackState.PLAYING, Player.getState());
        // Storing the podcast record again through PodcastItem.store, which returns true here,
        // also stops the playing episode.
        assertTrue(PodcastItem.store(PodcastItem.findById(podcast.id)));
        settle();
        assertEquals(PlaybackState.STOPPED, Player.getState());
    }

    @Test
    public void sheetExpandsOnTapAndKeepsItsStateOnTheNextScreen()
    {
        // The collapsed sheet shows the brief panel and keeps the full panel INVISIBLE rather than
        // GONE.
        play(1);
        assertEquals(View.VISIBLE, sheet(R.id.brief_panel).getVisibility());
        assertEquals(View.INVISIBLE, sheet(R.id.full_panel).getVisibility());
        // advance(1) gives the bottom sheet's state change one second of looper time before the
        // panels are checked.
        sheet(R.id.player_bottom_panel).performClick();
        advance(1);
        assertEquals(View.INVISIBLE, sheet(R.id.brief_panel).getVisibility());
        assertEquals(View.VISIBLE, sheet(R.id.full_panel).getVisibility());

        // A new MainActivity opens with the sheet already expanded and the same episode showing,
        // so the expanded state outlives the activity that set it.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.full_panel).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.brief_panel).getVisibility());
        assertEquals("Two", ((TextView) main.findViewById(R.id.episode_title2)).getText().toString());

        // Collapsing through the BottomSheetBehavior directly, rather than by a tap, also swaps
        // the panels back.
        android.support.design.widget.BottomSheetBehavior.from(main.findViewById(R.id.player_bottom_panel))
                .setState(android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED);
        advance(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.brief_panel).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.full_panel).getVisibility());
    }

    @Test
    public void seekClampsAndResumeStartsThreeSecondsEarlierButNotBeforeZero()
    {
        // Episode id 0 was saved at 2000 ms. The 3 s step back would give −1000, so the resume
        // starts at 0, and the check only requires less than 1000 ms.
        EpisodeItem episode = episode(0);
        episode.setPlayPosition(2000);
        episode.saveToDb();
        open();
        play(2);
        assertTrue(Player.getCurrentPosition() < 1000);
        // A negative seek is clamped to 0.
        Player.seekTo(-500);
        settle();
        assertEquals(0, Player.getCurrentPosition());
        // A seek past the 60 000 ms end is treated as the episode's end: id 0 is marked finished
        // and id 1 becomes current.
        Player.seekTo(90000);
        settle();
        assertTrue(episode(0).isPlayFinished());
        assertEquals(1, Player.getCurrentEpisode().getEpisodeId());
    }

    @Test
    public void playRequestWhileTaskRunsIsParkedAndStopWhilePreparingReleases()
    {
        // The second play() arrives before settle() lets the first request run. The later request
        // is current at once and is the one that ends up playing.
        Player.play(episode(0));
        Player.play(episode(1));
        assertEquals(1, Player.getCurrentEpisode().getEpisodeId());
        settle();
        assertEquals(1, Player.getCurrentEpisode().getEpisodeId());
        assertEquals(PlaybackState.PLAYING, Player.getState());

        // Calling play() between two stop() calls, all before settle(), leaves no current episode
        // and the player STOPPED.
        Player.stop();
        Player.play(episode(2));
        Player.stop();
        settle();
        assertNull(Player.getCurrentEpisode());
        assertEquals(PlaybackState.STOPPED, Player.getState());
    }

    @Test
    public void sameEpisodeResumesWhenPausedAndFocusGainResumesOnlyAfterItsOwnPause()
    {
        play(1);
        // PlayerService.pause() counts as the user's pause, so play(1) on the same row resumes the
        // episode instead of pausing it.
        PlayerService.pause();
        settle();
        play(1);
        assertEquals(PlaybackState.PLAYING, Player.getState());

        // A pause caused by focus loss is undone by the next focus gain.
        PlayerService.pauseForFocusLoss();
        settle();
        PlayerService.resumeAfterFocusGain();
        settle();
        assertEquals(PlaybackState.PLAYING, Player.getState());
        // After a user pause, focus gain does not resume playback.
        PlayerService.pause();
        settle();
        PlayerService.resumeAfterFocusGain();
        settle();
        assertEquals(PlaybackState.PAUSED, Player.getState());
        // A focus loss while the user has already paused does not count as its own pause, so the
        // following gain leaves playback paused.
        PlayerService.pauseForFocusLoss();
        PlayerService.resumeAfterFocusGain();
        settle();
        assertEquals(PlaybackState.PAUSED, Player.getState());
    }

    @Test
    public void slideOffsetPadsThePagerBetweenPeekAndPanelHeight()
    {
        // Builds a second PlayerBottomSheet directly on a new MainActivity's root container, so
        // the padding rule can be tested on its own. panel and sheetBehavior are read as fields
        // from this package.
        PlayerBottomSheet sheet = new PlayerBottomSheet((ViewGroup) Robolectric.setupActivity(MainActivity.class)
                .findViewById(R.id.root_container));
        sheet.setPlayerVisible(true);
        settle();
        // The pager is looked up under the panel's parent view.
        View pager = ((View) sheet.panel.getParent()).findViewById(R.id.pager_container);
        int peek = sheet.sheetBehavior.getPeekHeight();
        int height = sheet.panel.getHeight();
        sheet.applySlideOffset(0f);
        assertEquals(peek, pager.getPaddingBottom());
        // The padding is peek + offset × (panel height − peek), truncated to int. With a peek of
        // 100 and a height of 500, offset 0.5 gives 300.
        sheet.applySlideOffset(0.5f);
        assertEquals((int) (peek + 0.5f * (height - peek)), pager.getPaddingBottom());
        // Hiding the player removes the padding entirely.
        sheet.setPlayerVisible(false);
        assertEquals(0, pager.getPaddingBottom());
    }
}

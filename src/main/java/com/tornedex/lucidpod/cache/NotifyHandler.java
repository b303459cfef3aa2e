/*
 * Main-thread handler that turns DbHub messages back into typed items and enums and hands them to
 * the hub's notify methods.
 */
package com.tornedex.lucidpod.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class NotifyHandler extends Handler
{
    NotifyHandler(DbHub hub, Looper looper)
    {
        super(looper);
        this.hub = hub;
    }

    @Override
    public void handleMessage(Message msg)
    {
        // arg1 and arg2 hold ordinals set by DbHub's post methods; any other value would fall
        // outside values() and throw.
        final ChangeType type = ChangeType.values()[msg.arg1];
        final UpdateFlag flag = UpdateFlag.values()[msg.arg2];
        // Any other code is ignored.
        switch (msg.what) {
            case DbHub.podcastMessage: {
                final PodcastItem item = (PodcastItem)msg.obj;
                hub.notifyPodcastUi(item, type, flag);
                break;
            }
            case DbHub.episodeMessage: {
                final EpisodeItem item = (EpisodeItem)msg.obj;
                hub.notifyEpisodeUi(item, type, flag);
                break;
            }

        }
    }

    final DbHub hub;
}

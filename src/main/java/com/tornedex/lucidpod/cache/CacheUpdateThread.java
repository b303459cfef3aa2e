/*
 * Runs podcast cache reloads on a dedicated background looper thread, one posted task per request.
 */
package com.tornedex.lucidpod.cache;

import android.os.Handler;
import android.os.HandlerThread;

class CacheUpdateThread extends HandlerThread
{
    CacheUpdateThread(PodcastCache cache)
    {
        super("DbCacheUpdateThread");
        this.cache = cache;
        // Starting the thread first lets getLooper return its looper instead of null.
        start();
        handler = new Handler(getLooper());
    }

    void scheduleReload()
    {
        handler.post(new UpdateTask(this));
    }

    Handler handler = null;
    final PodcastCache cache;
}

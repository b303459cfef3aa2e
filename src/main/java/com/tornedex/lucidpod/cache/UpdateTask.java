/*
 * Reloads the podcast cache from the database when run on the update thread.
 */
package com.tornedex.lucidpod.cache;

class UpdateTask implements Runnable
{
    @Override
    public void run()
    {
        thread.cache.reloadFromDb();
    }

    UpdateTask(CacheUpdateThread thread)
    {
        this.thread = thread;
    }

    final CacheUpdateThread thread;
}

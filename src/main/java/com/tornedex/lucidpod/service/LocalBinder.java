package com.tornedex.lucidpod.service;

import android.os.Binder;

/**
 * Binder returned to in-process clients so they can call the BackgroundService object directly.
 */
public class LocalBinder extends Binder{
    final BackgroundService service;

    public LocalBinder(BackgroundService service) {
        super();
        this.service = service;
    }

    public BackgroundService getService() {
        return service;
    }
}

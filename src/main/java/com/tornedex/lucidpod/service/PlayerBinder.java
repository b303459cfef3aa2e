package com.tornedex.lucidpod.service;

import android.os.Binder;

/**
 * Binder returned to in-process clients so they get the PlayerService object itself.
 */
public class PlayerBinder extends Binder {
    final PlayerService service;

    public PlayerBinder(PlayerService service) {
        super();
        this.service = service;
    }

    public PlayerService getService() {
        return service;
    }
}

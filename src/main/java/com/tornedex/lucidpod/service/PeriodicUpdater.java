package com.tornedex.lucidpod.service;

/**
 * Refreshes listeners every 3 seconds until stopPeriodicUpdate removes it from the handler.
 */
class PeriodicUpdater implements Runnable {

    final Player player;

    PeriodicUpdater(Player player) {
        this.player = player;
    }

    @Override
    public void run() {
        Player.updateListeners();
        player.handler.postDelayed(this, 3000);
    }
}

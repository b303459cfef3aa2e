/*
 * Posted by setRefreshing, it enables and starts the spinner only if a load task is still set when
 * it runs.
 */
package com.tornedex.lucidpod.ui;

class RefreshRunnable implements Runnable {
    final PodcastListFragment fragment;

    RefreshRunnable(PodcastListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.loadTask != null) {
            fragment.refreshLayout.setEnabled(true);
            fragment.refreshLayout.setRefreshing(true);
        }
    }
}

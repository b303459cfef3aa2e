/*
 * Forwards each DbHub podcast change to the fragment's onPodcastChanged, holding a reference to
 * the fragment for as long as it stays registered.
 */
package com.tornedex.lucidpod.ui;

import com.tornedex.lucidpod.cache.ChangeType;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.cache.PodcastListener;
import com.tornedex.lucidpod.cache.UpdateFlag;

class PodcastUpdateListener implements PodcastListener {

    final PodcastListFragment fragment;

    PodcastUpdateListener(PodcastListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPodcastChanged(PodcastItem podcast, ChangeType type, UpdateFlag flag) {
        fragment.onPodcastChanged(podcast, type, flag);
    }
}

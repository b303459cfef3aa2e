/*
 * Forwards each download state change, with its episode, to
 * BackgroundService.dispatchDownloadStatus, which passes it on to every listener added through
 * addDownloadListener.
 */
package com.tornedex.lucidpod.service;

import com.tornedex.lucidpod.cache.DownloadListener;
import com.tornedex.lucidpod.cache.DownloadState;
import com.tornedex.lucidpod.cache.EpisodeItem;

class DownloadListenerAdapter implements DownloadListener {
  final BackgroundService service;

  DownloadListenerAdapter(BackgroundService service) {
    this.service = service;
  }

  @Override
  public void onStateChanged(EpisodeItem episode, DownloadState state) {
    service.dispatchDownloadStatus(episode, state);
  }
}

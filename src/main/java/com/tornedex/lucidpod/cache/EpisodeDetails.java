/*
 * Holds an episode's display metadata, starting with placeholders: a localized unknown-episode
 * title, the current time as publication date, empty details and zero size.
 */
package com.tornedex.lucidpod.cache;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;

import java.io.Serializable;
import java.util.Date;

public class EpisodeDetails implements Serializable {
  final EpisodeItem parent;
  public String title;
  public Date pubDate;
  public String details;
  public String imageUrl;
  public String mediaUrl;
  public long size;

  public EpisodeDetails(EpisodeItem parent) {
    this.parent = parent;
    title = MediaUtils.getString(R.string.unknown_episode);
    pubDate = new Date();
    details = "";
    size = 0;
  }
}

/*
 * Descriptive podcast text fields, kept with a back-reference to the PodcastItem that owns them.
 */
package com.tornedex.lucidpod.cache;

import java.io.Serializable;

public class PodcastDetails implements Serializable {
    public PodcastDetails(PodcastItem item) {
        owner = item;
    }

    public String title;
    public String author;
    public String imageUrl;
    public String feedUrl;
    public String detailsHtml;
    final PodcastItem owner;
}

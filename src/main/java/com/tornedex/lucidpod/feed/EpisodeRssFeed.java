/*
 * Fetches a podcast's RSS feed, collects the episodes that come before the first one already
 * stored for that podcast, and saves them with fresh ids. load first reads the stored episodes
 * into existingEpisodes and notes the highest id. It then pull-parses the feed, filling one
 * EpisodeItem per item element through parseEnclosure and parseMediaContent. Each new item goes
 * through addNewEpisode, which publishes it to the listener at once. Unless the task was
 * cancelled, flushNewEpisodes then writes the collected episodes, and complete reports the podcast
 * id.
 */
package com.tornedex.lucidpod.feed;

import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastCache;
import com.tornedex.lucidpod.cache.PodcastItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
    Feed to read episodes from an RSS / XML podcast feed.
 */
public class EpisodeRssFeed extends FeedTask {

    /**
     * flushNewEpisodes replaces this with the podcast held by PodcastCache, so complete reports
     * the id of that object.
     */
    private PodcastItem podcast;    // the parent podcast

    /**
     * Keyed by episode id and filled from the database at the start of load; isNewEpisode only
     * scans its values.
     */
    private SparseArray<EpisodeItem> existingEpisodes = new SparseArray<>();
    /**
     * SparseArray keeps keys in ascending order, and flushNewEpisodes relies on that order when it
     * hands out ids.
     */
    private SparseArray<EpisodeItem> newEpisodes = new SparseArray<>();
    /**
     * Starts at -1 so that a podcast with no stored episodes gets new ids from 0 upward.
     */
    private int maxEpisodeId = -1;

    // Creates a feed that fetches episodes from an XML RSS feed, based on a parent podcast
    public EpisodeRssFeed(FeedListener listener, PodcastItem podcast) {
        super(listener);
        this.podcast = podcast;
    }

    // Parse the enclosure tag to get media info
    private void parseEnclosure(XmlPullParser xpp, EpisodeItem episode){
        String url = null;

        // Attribute names are lowercased, so URL or Length also match; the type attribute is read
        // but ignored.
        for (int i=0;i<xpp.getAttributeCount();i++) {
            String at = xpp.getAttributeName(i).toLowerCase();
            String av = xpp.getAttributeValue(i);
            switch (at) {
                case "url":
                    url = av;
                    break;
                case "type":
                    break;
                case "length":
                    // An unparsable length is only logged and leaves size unchanged.
                    try { episode.getInfo().size = MediaUtils.parseLength(av); } catch (NumberFormatException e) { Log.d("EpisodeRssFeed","length parse error: "+av); }
                    break;
            }
        }

        // Assigned even when there was no url attribute, in which case mediaUrl becomes null.
        episode.getInfo().mediaUrl = url;
    }

    // Indicates if the given episode is not among the already loaded items
    private boolean isNewEpisode(EpisodeItem episode) {
        // Linear scan, so every parsed item is compared against every stored episode with
        // isSameMedia.
        for (int i=0; i<existingEpisodes.size(); i++) {
            EpisodeItem item = existingEpisodes.valueAt(i);
            if (item.isSameMedia(episode))
                return false;
        }

        return true;
    }

    // Save all new episodes to db
    private void flushNewEpisodes() {
        Log.d("EpisodeRssFeed", "flushNewEpisodes: num="+newEpisodes.size());

        // For an unsubscribed podcast nothing is stored and neither the counts nor lastUpdate
        // change, although the episodes were already published.
        if (!podcast.isInDb()) {
            Log.d("EpisodeRssFeed", "flushNewEpisodes: ignored, podcast isn't subscribed!");
            return;
        }

        // start at the oldest episode
        for (int i=newEpisodes.size()-1; i>=0; i--) {
            EpisodeItem episode = newEpisodes.valueAt(i);
            // Ids continue after the stored maximum: with a stored maximum of 4 and three new
            // episodes, the largest key gets 5 and the smallest gets 7.
            maxEpisodeId++;
            episode.setEpisodeId(maxEpisodeId);

            episode.saveToDb();
        }

        PodcastItem.incUnfinishedCount(podcast.id, newEpisodes.size());
        // The podcast is re-read from the cache after the count change and before lastUpdate is
        // set and saved.
        podcast = PodcastCache.getInstance().getPodcast(podcast.id);
        podcast.lastUpdate = new Date();
        podcast.save();
    }

    // Adds new episode to the set of new episodes, to be saved to the db later
    private void addNewEpisode(EpisodeItem episode){
        Log.v("EpisodeRssFeed", "addNewEpisode: "+episode.getInfo().title);
        // A second episode with the same id replaces the first. The position is the map size after
        // the put, so the third distinct episode is published at position 2.
        newEpisodes.put(episode.getEpisodeId(), episode);
        publishValue(episode, newEpisodes.size() - 1);
    }

    // Parse media:content to get the image, if any
    private void parseMediaContent(XmlPullParser xpp, EpisodeItem episode){
        String url = null;
        boolean isImage = false;

        for (int i=0;i<xpp.getAttributeCount();i++) {
            String at = xpp.getAttributeName(i).toLowerCase();
            String av = xpp.getAttributeValue(i);
            switch (at) {
                case "url":
                    url = av;
                    break;
                case "medium":
                    // Only medium="image" counts, and then url is used as the image; otherwise the
                    // url is dropped.
                    if (av.equals("image"))
                        isImage = true;
                    break;
            }
        }

        if (isImage) {
            episode.getInfo().imageUrl = url;
        }
    }


    // Async task to load the episodes in to cache and then into the list
    // returns null when the task is finished
    @Override
    protected Void load(String... params) {
        // load any existing episodes into a collection
        Cursor cursor = EpisodeItem.queryByPodcast(podcast.id, 0);
        // All stored episodes are read here, with no cancellation check.
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                EpisodeItem ep = new EpisodeItem(cursor);
                existingEpisodes.put(ep.getEpisodeId(), ep);

                if (maxEpisodeId < ep.getEpisodeId())
                    maxEpisodeId = ep.getEpisodeId();

                cursor.moveToNext();
            }
            cursor.close();
        }

        // load and parse the RSS feed from the given url
        InputStream in = null;
        try {
            XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
            // Without namespaces, prefixed names such as media:content arrive as literal tag
            // names.
            xppf.setNamespaceAware(false);

            XmlPullParser xpp = xppf.newPullParser();
            in = new URL(podcast.details.feedUrl).openConnection().getInputStream();
            xpp.setInput(in, "UTF-8");

            int eventType = xpp.getEventType();
            EpisodeItem episode = null;
            int itemIndex = 0;
            while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Lowercased so that pubDate matches the "pubdate" case.
                    String tag = xpp.getName().toLowerCase();
                    if (tag.equals("item")) {
                        // Tags seen before the first item, such as the channel title, are skipped
                        // because episode is still null.
                        episode = new EpisodeItem(podcast.id, itemIndex++);
                    } else if (episode != null) {
                        switch (tag) {
                            case "title":
                                episode.getInfo().title = xpp.nextText().trim();
                                break;
                            case "description":
                                episode.getInfo().details = xpp.nextText();
                                break;
                            case "enclosure":
                                parseEnclosure(xpp, episode);
                                break;
                            case "pubdate":
                                // Locale.US lets English day and month names parse on any device
                                // locale, e.g. "Tue, 3 Mar 2015 10:00:00 +0000".
                                final DateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                                String value = xpp.nextText();
                                try {
                                    episode.getInfo().pubDate = fmt.parse(value);
                                } catch (ParseException e) {
                                    Log.d("EpisodeRssFeed", "pubDate parse error: "+value);
                                }
                                break;
                            case "media:content":
                                parseMediaContent(xpp, episode);
                                break;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("item")) {
                    // Leaving the loop at the first known episode still lets flushNewEpisodes run,
                    // so items parsed before it are kept.
                    if (episode != null) {
                        // stop at the first episode that is already known
                        if (!isNewEpisode(episode))
                            break;
                        addNewEpisode(episode);
                    }
                    episode = null;
                }

                eventType = xpp.next();
            }

            // save any new episodes to the database
            if (!isCancelled())
                flushNewEpisodes();

        } catch (IOException  | XmlPullParserException e) {
            // A network or parse error skips flushNewEpisodes, so nothing from this run is stored.
            Log.d("EpisodeRssFeed", e.toString());

        } finally {
            // Runs on every exit, so the connection stream is closed after success, error or
            // cancellation.
            if (in != null) {
                Log.d("EpisodeRssFeed", "in.close()");
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        return null;
    }

    @Override
    protected void complete(Void result) {
        // Uses the podcast id, which is kept when flushNewEpisodes swaps in the cached object.
        notifyListener(podcast.id);
    }

}

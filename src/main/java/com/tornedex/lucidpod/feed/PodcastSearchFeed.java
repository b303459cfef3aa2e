/*
 * Finds podcasts from a user query and publishes each one as a PodcastItem. load routes the
 * trimmed query by its text. A query that looks like a feed address goes to parseFeed, which reads
 * only the channel header of that RSS document and publishes a single item. Any other query goes
 * to searchPodcasts, which calls the search URL from Preferences and streams the JSON response
 * through parseJsonResults, publishing one item per result. Both paths open connections through
 * openStream, log IO and parse errors, and stop reading when the task is cancelled.
 */
package com.tornedex.lucidpod.feed;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.Preferences;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.PodcastItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
    Feed to search podcasts with the Apple iTunes search service, or to read one from an RSS feed url.
 */
public class PodcastSearchFeed extends FeedTask {

    // text query string to send to search
    private String query;

    // Creates a feed that searches all podcasts
    public PodcastSearchFeed(String query, FeedListener listener) {
        super(listener);
        // Trimmed once here; load and both search paths use this trimmed value.
        this.query = query.trim();
    }

    // Parse the JSON results array of the iTunes search
    private void parseJsonResults(JsonReader reader) throws IOException {
        // Each object in the results array becomes one PodcastItem; fields missing from an object
        // keep the PodcastItem defaults.
        reader.beginArray();
        while (reader.hasNext()) {
            PodcastItem item = new PodcastItem();
            reader.beginObject();
            while (reader.hasNext()) {
                String field = reader.nextName();
                switch (field) {
                    case "collectionName":
                        item.details.title = reader.nextString();
                        break;
                    case "artistName":
                        item.details.author = reader.nextString();
                        break;
                    case "feedUrl":
                        item.details.feedUrl = reader.nextString();
                        break;
                    case "artworkUrl600":
                        item.details.imageUrl = reader.nextString();
                        break;
                    // Every other field is skipped, including nested objects and arrays.
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // Published as soon as its object closes, before later results are read.
            publishValue(item);
        }
        reader.endArray();
    }

    // Parse a podcast feed from an RSS url
    private void parseFeed(String url) {
        InputStream in = null;
        try {
            XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
            // Without namespaces, itunes:image and itunes:author arrive as literal tag names.
            xppf.setNamespaceAware(false);

            XmlPullParser xpp = xppf.newPullParser();
            in = openStream(url);
            xpp.setInput(in, "UTF-8");

            int eventType = xpp.getEventType();
            PodcastItem details = null;
            while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName().toLowerCase();
                    if (tag.equals("channel")) {
                        details = new PodcastItem();
                        details.details.feedUrl = url;
                        // The title defaults to the localized "unknown" string; author and image
                        // start null so the fallbacks below can detect them.
                        details.details.title = MediaUtils.getString(R.string.unknown);
                        details.details.author = null;
                        details.details.imageUrl = null;
                    } else if (tag.equals("item")) {
                        // must have got to the last episode, exit now
                        break;
                    } else if (details != null) {
                        // Tags before the channel element are skipped because details is still
                        // null.
                        switch (tag) {
                            case "title":
                                details.details.title = xpp.nextText().trim();
                                break;
                            case "itunes:image":
                                // Only the first href attribute is used. Because this runs
                                // regardless of what is already set, itunes:image overrides an
                                // image element in either order.
                                for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                    String at = xpp.getAttributeName(i);
                                    String av = xpp.getAttributeValue(i);
                                    if (at.equalsIgnoreCase("href")) {
                                        details.details.imageUrl = av;
                                        break;
                                    }
                                }
                                break;
                            case "image":
                                // The image element is only consulted when itunes:image has not
                                // already supplied a url.
                                if (details.details.imageUrl == null)
                                    parseImage(xpp, details);
                                break;
                            case "itunes:author":
                                details.details.author = xpp.nextText().trim();
                                break;
                            case "description":
                                details.details.detailsHtml = xpp.nextText().trim();
                                break;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("channel")) {
                    // got to the end of the channel attributes, exit now
                    break;
                }
                eventType = xpp.next();
            }

            // set author to something if there is no field
            if (details != null) {
                // With no itunes:author, the channel description stands in as the author.
                if (details.details.author == null)
                    details.details.author = details.details.detailsHtml;
                // An empty string, not null, marks a channel with no image.
                if (details.details.imageUrl == null)
                    details.details.imageUrl = "";
                // At most one item is published per feed, and none if no channel element was found
                // or an error occurred first.
                publishValue(details);
            }

        } catch (IOException | XmlPullParserException e) {
            Log.d("PodcastSearchFeed", e.toString());

        } finally {
            if (in != null) {
                Log.d("PodcastSearchFeed", "in.close()");
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    // Called from the channel, to parse the inner image element
    private void parseImage(XmlPullParser xpp, PodcastItem pi) throws IOException, XmlPullParserException {
        // Consumes events up to the matching end tag, so the image's child tags never reach the
        // channel switch in parseFeed.
        int eventType = xpp.next();
        while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName().toLowerCase();
                switch (tag) {
                    case "url":
                        // Only the url child is read; its text is trimmed.
                        pi.details.imageUrl = xpp.nextText().trim();
                        break;
                }

            } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("image")) {
                // reached the end, all done
                return;
            }
            eventType = xpp.next();
        }
    }

    // Searches iTunes for the query, publishes items as they are loaded
    private void searchPodcasts(String term) {
        JsonReader reader = null;
        try {
            // URLEncoder encodes spaces as '+', so the query "tech talk" is sent as
            // term=tech+talk.
            String url = Preferences.getInstance().searchUrl + "?entity=podcast&term="+URLEncoder.encode(query, "UTF-8");
            reader = new JsonReader(new InputStreamReader(openStream(url),"UTF-8"));
            reader.beginObject();
            while (reader.hasNext() && !isCancelled()) {
                String field = reader.nextName();
                if (field.equals("resultCount")) {
                    // The count is read and discarded; results are counted by iterating instead.
                    reader.nextInt();

                } else if (field.equals("results") && reader.peek() != JsonToken.NULL) {
                    // A null results value goes to skipValue instead.
                    parseJsonResults(reader);

                } else {
                    // Any other top-level field is skipped whole.
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();

        } catch (IOException e) {
            Log.d("PodcastSearchFeed", e.toString());

        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
        }
    }

    // Open stream from url
    private InputStream openStream(String url) throws IOException {
        // A failed connection throws IOException, which both callers catch and log.
        return new URL(url).openConnection().getInputStream();
    }

    // Async task to parse or search, according to the type of query given
    // returns null when the task is finished
    @Override
    protected Void load(String... params) {
        String cmp = query.toLowerCase();
        // Matching uses lowercased text but passes the original query, so "My.XML" is treated as a
        // feed address; every other query is searched.
        if (cmp.startsWith("http") || cmp.contains("rss") || cmp.contains(".xml"))
            parseFeed(query);
        else
            searchPodcasts(query);
        return null;
    }
}

package com.tornedex.lucidpod.feed;

/*
    Message to be passed back in the Handler, with data payload
 */
public class ProgressUpdate {

    final FeedTask owner;

    public Object value;
    /**
     * Position passed to onItemAt, or -1 when the item has none.
     */
    public int position;

    // Create message by initializing the value
    ProgressUpdate(FeedTask owner, Object value, int position) {

        this.owner = owner;
        this.value = value;
        this.position = position;
    }
}

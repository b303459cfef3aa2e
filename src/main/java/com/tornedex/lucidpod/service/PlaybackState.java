package com.tornedex.lucidpod.service;

/**
 * States sent by Player. SKIPPED goes to the episode replaced by a new play request.
 */
public enum PlaybackState {
    BUFFERING,
    PLAYING,
    PAUSED,
    STOPPED,
    FINISHED,
    SKIPPED,
    ERROR
};

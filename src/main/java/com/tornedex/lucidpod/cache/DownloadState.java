/*
 * Download stages passed to DownloadListener with the affected episode.
 */
package com.tornedex.lucidpod.cache;

public enum DownloadState
{
    STARTED,
    PROGRESS_UPDATE,
    COMPLETED,
    FAILED,
    DELETED
}

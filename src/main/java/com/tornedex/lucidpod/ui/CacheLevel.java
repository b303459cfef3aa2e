/*
 * How far a requested image may be cached: nowhere, memory only, or memory and disk.
 */
package com.tornedex.lucidpod.ui;

public enum CacheLevel {
    NO_CACHE, MEMORY_ONLY, MEMORY_AND_DISK
};

/*
 * Kind of change reported with each podcast or episode update.
 */
package com.tornedex.lucidpod.cache;

public enum ChangeType
{
    ADDED,
    REMOVED,
    UPDATED
}

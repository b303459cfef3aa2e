/*
 * Extra qualifier sent with each update; DEFAULT is its only value.
 */
package com.tornedex.lucidpod.cache;

public enum UpdateFlag
{
    DEFAULT
}

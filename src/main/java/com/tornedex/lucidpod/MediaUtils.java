/*
 * Static helpers that resolve resources, compare and parse text, and derive file URIs, time spans,
 * sizes and colours. The ones that touch resources read AppConfig.context, so they need the
 * application to have been created first.
 */
package com.tornedex.lucidpod;

import android.graphics.Color;
import android.net.Uri;
import android.text.format.Formatter;

import java.io.File;
import java.util.Date;

/**
 * Small helpers for strings, sizes, dates and colours, read through the application context.
 */
public class MediaUtils
{
    public static String getString(int resId)
    {
        return AppConfig.context.getString(resId);
    }

    /**
     * Two nulls are equal; a null never equals a string.
     */
    public static boolean stringsEqual(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A byte count as written in an enclosure's length; a malformed one throws
     * NumberFormatException.
     */
    public static long parseLength(String value)
    {
        // Whitespace around the digits is trimmed first, so " 1000 " gives 1000. A null value
        // throws NullPointerException before parsing.
        return Long.parseLong(value.trim());
    }

    public static String toFileUri(String path)
    {
        return Uri.fromFile(new File(path)).toString();
    }

    /**
     * Whole hours from one date to the other, rounded down.
     */
    public static long hoursBetween(Date from, Date to)
    {
        // Integer division truncates toward zero, so a 90 minute span gives 1 and a span of minus
        // 90 minutes gives -1.
        return (to.getTime() - from.getTime()) / 3600000L;
    }

    public static String formatFileSize(long size)
    {
        // The size is formatted with the units and locale of the application context.
        return Formatter.formatFileSize(AppConfig.context, size);
    }

    /**
     * A colour of the given saturation and value whose hue comes from the first prefixLength
     * characters of the text, so the same text always gets the same colour.
     */
    public static int getColor(String text, float saturation, float value, int prefixLength)
    {
        // A text no longer than prefixLength is used whole. With prefixLength 2, "Hello" hashes
        // only "He".
        String key = text.length() > prefixLength ? text.substring(0, prefixLength) : text;
        // Clearing the sign bit keeps the hash non-negative, so the remainder is a hue from 0 to
        // 359.
        float hue = (key.hashCode() & 0x7fffffff) % 360;
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }

    public static int getDimensionPixelSize(int resId)
    {
        return AppConfig.context.getResources().getDimensionPixelSize(resId);
    }
}

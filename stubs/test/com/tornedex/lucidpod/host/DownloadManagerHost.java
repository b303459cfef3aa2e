package com.tornedex.lucidpod.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the device's DownloadManager (Robolectric's shadow has no local files). Requests
 * are kept in a table answered by query and remove (which, as on a device, deletes the request's
 * file); a test or the start plays the device's part with progress(), finish() (which really
 * fetches the file) and fail(), which end with the ACTION_DOWNLOAD_COMPLETE broadcast as on a
 * device.
 */
@Implements(DownloadManager.class)
public class DownloadManagerHost
{
    private static final Map<Long, Object[]> rows = new LinkedHashMap<>();
    private static long nextId = 1;

    // Row columns, in this order.
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_URI};

    @Resetter
    public static void reset()
    {
        rows.clear();
        nextId = 1;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request)
    {
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        long id = nextId++;
        rows.put(id, new Object[]{id, DownloadManager.STATUS_PENDING, -1L, 0L, null, uri.toString()});
        return id;
    }

    @Implementation
    protected int remove(long... ids)
    {
        int removed = 0;
        for (long id : ids) {
            Object[] row = rows.remove(id);
            if (row != null) {
                if (row[4] != null)
                    new File((String) row[4]).delete();
                removed++;
            }
        }
        return removed;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query)
    {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows.values()) {
            boolean idMatches = ids == null;
            for (int i = 0; ids != null && i < ids.length; i++)
                idMatches |= ids[i] == (long) row[0];
            if (idMatches && (statuses == null || (statuses & (int) row[1]) != 0))
                cursor.addRow(row);
        }
        return cursor;
    }

    public static boolean has(long id)
    {
        return rows.containsKey(id);
    }

    public static void progress(long id, long bytes, long total)
    {
        Object[] row = rows.get(id);
        row[1] = DownloadManager.STATUS_RUNNING;
        row[2] = total;
        row[3] = bytes;
    }

    /**
     * Fetches the request's address into a file of the app's download folder and reports success.
     */
    public static File finish(Context context, long id) throws Exception
    {
        Object[] row = rows.get(id);
        File file = new File(context.getExternalFilesDir(null), "download-" + id);
        file.getParentFile().mkdirs();
        try (InputStream in = new URL((String) row[5]).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        row[1] = DownloadManager.STATUS_SUCCESSFUL;
        row[2] = row[3] = file.length();
        row[4] = file.getAbsolutePath();
        complete(context, id);
        return file;
    }

    public static void fail(Context context, long id)
    {
        rows.get(id)[1] = DownloadManager.STATUS_FAILED;
        complete(context, id);
    }

    private static void complete(Context context, long id)
    {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}

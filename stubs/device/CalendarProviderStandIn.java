/*
 * Rows live only in memory and every public data method locks the provider; unlike the system
 * provider, a selection may hold only one "column=?" test, compared as text with the first
 * argument, and sortOrder is ignored.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's system calendar provider (authority com.android.calendar), which
 * Robolectric lacks: in-memory "calendars" and "events" tables with insert, query (all rows, or a
 * selection of the form "column=?"), update and delete, by table or by row id. The host registers
 * it; the app never does.
 */
public class CalendarProviderStandIn extends ContentProvider {

    private final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        tables.put("calendars", new LinkedHashMap<>());
        tables.put("events", new LinkedHashMap<>());
        return true;
    }

    private Map<Long, ContentValues> table(Uri uri) {
        Map<Long, ContentValues> table = tables.get(uri.getPathSegments().get(0));
        if (table == null) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return table;
    }

    /** The rows a uri (table or table/id) and selection name. */
    private List<ContentValues> rows(Uri uri, String selection, String[] args) {
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : table(uri).values()) {
            boolean idMatches = uri.getPathSegments().size() < 2
                    || row.getAsLong(CalendarContract.Events._ID) == ContentUris.parseId(uri);
            boolean selected = selection == null
                    || String.valueOf(row.get(selection.replace("=?", "").trim())).equals(args[0]);
            if (idMatches && selected) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<ContentValues> rows = rows(uri, selection, selectionArgs);
        // With no projection, the columns of the first matching row are used.
        String[] columns = projection != null ? projection
                : rows.isEmpty() ? new String[]{CalendarContract.Events._ID} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // One counter hands out ids for both tables, so a calendar and an event never share an id.
        long id = nextId++;
        row.put(CalendarContract.Events._ID, id);
        table(uri).put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri, selection, selectionArgs);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri, selection, selectionArgs);
        for (ContentValues row : rows) {
            table(uri).remove(row.getAsLong(CalendarContract.Events._ID));
        }
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

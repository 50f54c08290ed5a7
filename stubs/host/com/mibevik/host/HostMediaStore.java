package com.mibevik.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the media store (authority "media", e.g. MediaStore.Images.Media's table) as the
 * gallery keeps it for an app that targets API 23: an insert makes a row and returns its content
 * Uri; opening that Uri opens the file named in the row's DATA column, so openOutputStream writes
 * the JPEG to the path the app names; a query returns the row's columns.
 */
public class HostMediaStore extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    /** Registers the provider, as the system has it. */
    static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(HostMediaStore.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, ++lastId);
        rows.put(lastId, row);
        return ContentUris.withAppendedId(uri, lastId);
    }

    /** The rows the Uri names: one row for an item Uri, every row for a table Uri. */
    private List<ContentValues> rows(Uri uri) {
        List<ContentValues> out = new ArrayList<>();
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            ContentValues row = rows.get(Long.parseLong(last));
            if (row != null) {
                out.add(row);
            }
        } else {
            out.addAll(rows.values());
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = rows(uri);
        if (projection == null) {
            projection = found.isEmpty() ? new String[]{BaseColumns._ID} : found.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor c = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            c.addRow(values);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> found = rows(uri);
        String path = found.size() == 1 ? found.get(0).getAsString(MediaStore.MediaColumns.DATA) : null;
        if (path == null) {
            throw new FileNotFoundException("no file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        List<ContentValues> found = rows(uri);
        return found.size() == 1 ? found.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> found = rows(uri);
        for (ContentValues row : found) {
            row.putAll(values);
        }
        return found.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = rows(uri);
        rows.values().removeAll(found);
        return found.size();
    }
}

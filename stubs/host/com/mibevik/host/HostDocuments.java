/*
 * Turns each document id, split at its first colon into a volume id and a relative path, into a
 * file under the folders given to install, which registers the provider; the queries, open and
 * create calls all resolve ids through that one mapping.
 */
package com.mibevik.host;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Android's external storage documents provider
 * (com.android.externalstorage.documents), over the host's volume folders. Document ids are as
 * Android gives them, "volume:path in the volume" (e.g. "1A2B-3C4D:DCIM/NightShooting", "primary:"
 * for a volume's root), so DocumentFile.fromTreeUri, findFile, createDirectory, createFile and
 * openOutputStream on a granted tree reach real files.
 */
public class HostDocuments extends DocumentsProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Volume id to its folder. */
    static final Map<String, File> volumes = new LinkedHashMap<>();

    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOC_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    /** Registers the provider, as the system has it, over the given volumes. */
    static void install(Map<String, File> vols) {
        volumes.clear();
        volumes.putAll(vols);
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(HostDocuments.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String docId) throws FileNotFoundException {
        int c = docId.indexOf(':');
        File root = (c < 0) ? null : volumes.get(docId.substring(0, c));
        if (root == null) {
            throw new FileNotFoundException("no volume for " + docId);
        }
        String rest = docId.substring(c + 1);
        return rest.isEmpty() ? root : new File(root, rest);
    }

    private static String child(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private static void row(MatrixCursor c, String docId, File f) {
        String mime = f.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(f.getName());
        int flags = !f.canWrite() ? 0
                : Document.FLAG_SUPPORTS_DELETE | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, docId)
                .add(Document.COLUMN_MIME_TYPE, mime != null ? mime : "application/octet-stream")
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, f.length());
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        for (String id : volumes.keySet()) {
            c.newRow().add(Root.COLUMN_ROOT_ID, id).add(Root.COLUMN_DOCUMENT_ID, id + ":").add(Root.COLUMN_TITLE, id)
                    .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        }
        return c;
    }

    @Override
    public Cursor queryDocument(String docId, String[] projection) throws FileNotFoundException {
        File f = file(docId);
        if (!f.exists()) {
            throw new FileNotFoundException(docId);
        }
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
        row(c, docId, f);
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
        File[] list = file(parentId).listFiles();
        if (list != null) {
            for (File f : list) {
                row(c, child(parentId, f.getName()), f);
            }
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openDocument(String docId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(docId), ParcelFileDescriptor.parseMode(mode));
    }

    /** Makes the folder or empty file; fails if the name is taken. */
    @Override
    public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        String id = child(parentId, displayName);
        File f = file(id);
        boolean made;
        try {
            // When the name is taken, Android's own storage provider picks a free name such as
            // "name (1)" and returns that id, while this stub fails instead.
            made = Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile();
        } catch (IOException e) {
            made = false;
        }
        if (!made) {
            throw new FileNotFoundException("cannot create " + id);
        }
        return id;
    }

    @Override
    public boolean isChildDocument(String parentId, String docId) {
        return docId.startsWith(child(parentId, ""));
    }

    /**
     * Robolectric's content resolver asks a provider with the pre-Android-O query, which
     * DocumentsProvider refuses; this passes it on as the query that Android sends.
     */
    @Implements(DocumentsProvider.class)
    public static class ShadowQuery {
        @RealObject
        private DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }
}

package com.mibevik.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.provider.DocumentFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths of the app's working files and plain file operations on them.
 */
public class FileUtil {
    /** The app's folder name. */
    public static String applicationPath = "NightShooting/";
    /** The app's package name; the SD card's app folder is <card>/Android/data/<packageName>/files. */
    public static String packageName;

    /** The storage a working file lives in. */
    public enum FileSystemType {
        kFsApplicationCache,    // the app's cache folder
        kFsApplicationData,     // the app's internal data folder
        kFsSdCardAppData,       // the app's folder on the removable SD card
    }

    /** The application context of the last call that passed one, for the calls that take none. */
    private static Context appContext;

    private static void keepContext(Context ctx) {
        if (ctx != null) {
            appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    /**
     * Returns the root of fs, "/", then name as it is given (a name ending in "/" stays a folder
     * path). Null when the root is not available: no SD card, or no context has been seen yet.
     * A null ctx uses the context of an earlier call.
     */
    public static String getWorkingFilename(String name, FileSystemType fs, Context ctx) {
        keepContext(ctx);
        Context c = appContext;
        if (c == null) {
            return null;
        }
        File root = null;
        switch (fs) {
            case kFsApplicationCache:
                root = c.getCacheDir();
                break;
            case kFsApplicationData:
                root = c.getFilesDir();
                break;
            case kFsSdCardAppData:
                String sd = searchSdCardRoot(c);
                root = (sd != null) ? new File(sd + appDataDir(c)) : null;
                break;
        }
        return (root != null) ? root.getPath() + "/" + name : null;
    }

    /** The app's own folder on a volume, below the volume's root. */
    private static String appDataDir(Context c) {
        String pkg = (packageName != null) ? packageName : c.getPackageName();
        return "/Android/data/" + pkg + "/files";
    }

    /** The root of a mounted removable volume (the SD card), or null. */
    private static String searchSdCardRoot(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume v : sm.getStorageVolumes()) {
                if (v.isRemovable() && Environment.MEDIA_MOUNTED.equals(v.getState())
                        && v.getDirectory() != null) {
                    return v.getDirectory().getPath();
                }
            }
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        // the app's folder on every volume; the first one is on the primary (built-in) storage
        File[] dirs = c.getExternalFilesDirs(null);
        String appDir = appDataDir(c);
        for (int i = 1; i < dirs.length; i++) {
            File f = dirs[i];
            if (f == null || !f.getPath().endsWith(appDir)) {
                continue;
            }
            String state;
            boolean removable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                state = Environment.getExternalStorageState(f);
                removable = Environment.isExternalStorageRemovable(f);
            } else {
                // before Lollipop a secondary volume is the SD card
                state = Environment.getStorageState(f);
                removable = true;
            }
            if (removable && Environment.MEDIA_MOUNTED.equals(state)) {
                String path = f.getPath();
                return path.substring(0, path.length() - appDir.length());
            }
        }
        return null;
    }

    /**
     * Returns the removable SD card's root, such as /storage/XXXX-XXXX (no trailing "/"), or null
     * when there is none or no context has been seen yet.
     */
    public static String searchSdCardPath() {
        Context c = appContext;
        return (c != null) ? searchSdCardRoot(c) : null;
    }

    /**
     * Returns <card>/DCIM/<sub>/<fname>, for writing the SD card by file path where no document
     * tree is granted. Null when there is no card.
     */
    public static String getSdcardDCIMPathForOldApi(String fname, String sub) {
        String root = searchSdCardPath();
        if (root == null) {
            return null;
        }
        return root + "/" + Environment.DIRECTORY_DCIM + "/" + sub + "/" + fname;
    }

    /**
     * Finds, or creates, the folder sub in the SD card's DCIM tree the user granted. Null when the
     * tree can't be opened or the folder can't be made.
     */
    public static DocumentFile getSdGalleryDocument(Context ctx, Uri dcimTreeUri, String sub) {
        keepContext(ctx);
        DocumentFile tree = DocumentFile.fromTreeUri(ctx, dcimTreeUri);
        if (tree == null || !tree.exists()) {
            return null;
        }
        DocumentFile dir = tree.findFile(sub);
        if (dir == null) {
            dir = tree.createDirectory(sub);
        } else if (!dir.isDirectory()) {
            dir = null;
        }
        return dir;
    }

    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    /** Deletes a file, or a folder with everything in it. A null path does nothing. */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return f.delete();
    }

    /** Makes the folder and its parents. */
    public static boolean mkPath(String dir) {
        if (dir == null) {
            return false;
        }
        File f = new File(dir);
        return f.mkdirs() || f.isDirectory();
    }

    /**
     * Moves a file or a whole folder to dst, making dst's parent folders. Where a rename is not
     * possible (another volume) it copies and then deletes the source. False for a null path or
     * when nothing was moved.
     */
    public static boolean move(String src, String dst) {
        if (src == null || dst == null) {
            return false;
        }
        File s = new File(src);
        File d = new File(dst);
        if (!s.exists()) {
            return false;
        }
        File parent = d.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (s.renameTo(d)) {
            return true;
        }
        if (!copyFile(s, d)) {
            deleteFile(d);
            return false;
        }
        deleteFile(s);
        return true;
    }

    private static boolean copyFile(File s, File d) {
        if (s.isDirectory()) {
            if (!d.mkdirs() && !d.isDirectory()) {
                return false;
            }
            File[] children = s.listFiles();
            if (children == null) {
                return false;
            }
            for (File child : children) {
                if (!copyFile(child, new File(d, child.getName()))) {
                    return false;
                }
            }
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        boolean rc = false;
        try {
            in = new FileInputStream(s);
            out = new FileOutputStream(d);
            rc = copy(in, out);
        } catch (IOException e) {
            rc = false;
        } finally {
            rc &= close(in) & close(out);
        }
        return rc;
    }

    /** Copies every byte of in to out. Neither stream is closed. */
    public static boolean copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[64 * 1024];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /** Writes text (UTF-8) to the file at path, replacing what was there. */
    public static boolean saveFile(Context ctx, String path, String text) {
        OutputStream out = null;
        boolean rc = false;
        try {
            out = new FileOutputStream(path);
            out.write(text.getBytes("UTF-8"));
            rc = true;
        } catch (IOException e) {
            rc = false;
        } finally {
            rc &= close(out);
        }
        return rc;
    }

    /** Closes a stream that may be null; false when closing fails (the data may not be written). */
    private static boolean close(Closeable c) {
        if (c == null) {
            return true;
        }
        try {
            c.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

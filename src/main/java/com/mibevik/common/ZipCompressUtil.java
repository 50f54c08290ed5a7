package com.mibevik.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs a data folder into a zip archive (.rns) and unpacks one again.
 */
public class ZipCompressUtil {
    /** Progress reports, one line per file. */
    public interface ZipCallback {
        void onProgress(String msg);
    }

    /**
     * Writes every file under srcDir to the archive zipPath. The entry names start with the
     * folder's own name ("20160102_123456/icon.jpg"), and a folder's files come before its
     * sub-folders. False when anything fails; no archive is left then.
     */
    public static boolean compressDirectory(String zipPath, String srcDir, ZipCallback cb) {
        File src = new File(srcDir);
        if (!src.isDirectory()) {
            return false;
        }
        ZipOutputStream zos = null;
        boolean rc = false;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
            addDirectory(zos, src, src.getName(), cb);
            zos.close();
            zos = null;
            rc = true;
        } catch (IOException e) {
            progress(cb, "error : " + e.getMessage());
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    // the archive is deleted below
                }
            }
        }
        if (!rc) {
            new File(zipPath).delete();
        }
        return rc;
    }

    private static void addDirectory(ZipOutputStream zos, File dir, String name, ZipCallback cb)
            throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("can't list " + dir);
        }
        Arrays.sort(children);
        for (File f : children) {
            if (f.isFile()) {
                String entry = name + "/" + f.getName();
                progress(cb, "add : " + entry);
                zos.putNextEntry(new ZipEntry(entry));
                InputStream in = new BufferedInputStream(new FileInputStream(f));
                try {
                    if (!FileUtil.copy(in, zos)) {
                        throw new IOException("can't read " + f);
                    }
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
        for (File f : children) {
            if (f.isDirectory()) {
                addDirectory(zos, f, name + "/" + f.getName(), cb);
            }
        }
    }

    /**
     * Unpacks the archive into destDir. Returns the paths of the files written, relative to
     * destDir, in archive order (folders are made but not listed), or null when it fails.
     */
    public static List<String> extract(File zip, String destDir, ZipCallback cb) {
        List<String> list = new ArrayList<String>();
        ZipFile zf = null;
        try {
            zf = new ZipFile(zip);
            File dest = new File(destDir);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                File f = new File(dest, name);
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                progress(cb, "extract : " + name);
                f.getParentFile().mkdirs();
                InputStream in = zf.getInputStream(entry);
                OutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(f));
                    if (!FileUtil.copy(in, out)) {
                        throw new IOException("can't extract " + name);
                    }
                } finally {
                    in.close();
                    if (out != null) {
                        out.close();
                    }
                }
                list.add(name);
            }
        } catch (IOException e) {
            progress(cb, "error : " + e.getMessage());
            list = null;
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    // everything has been read
                }
            }
        }
        return list;
    }

    private static void progress(ZipCallback cb, String msg) {
        if (cb != null) {
            cb.onProgress(msg);
        }
    }
}

package com.mibevik.Native;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's image engine: shooting records, colour records, the captured frames of a data folder
 * and the edited image made from them.
 * Every object is given out as a long handle, 0 meaning none. Every call takes 0 or an unknown
 * handle without harm: getters then answer 0 / false / null and setters change nothing.
 * The files it keeps in a data folder: shootingInfo.sif and colorParam.cpf (key=value),
 * frameNNNN.img (one captured NV21 preview frame each) and bulb.img (the bulb image, ARGB). Each is
 * written to a temp file and renamed, so a reader never sees half a file.
 */
public class NdkCapture {

    private static final String logName = "NdkCapture";

    private static final int kMagic = 0x4E53494D;     // "NSIM": the image container
    private static final int kFormatArgb = 1;
    private static final int kFormatNv21 = 17;        // ImageFormat.NV21
    private static final String kBulbName = "bulb.img";
    private static final Pattern kFrameName = Pattern.compile("frame([0-9]+)\\.img");

    private static NdkCapture instance = null;

    private final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong(1);

    /** The bulb image being accumulated (one per process), guarded by bulbLock */
    private final Object bulbLock = new Object();
    private Img bulb = null;

    public static synchronized NdkCapture getInstance() {
        if (instance == null) {
            instance = new NdkCapture();
        }
        return instance;
    }

    /** One ShootingInfo record (shootingInfo.sif); a record made by new has every field 0 / null */
    static final class ShootingInfo {
        long mode, frames, stitchCount;
        boolean enableStitch;
        float[] imgmtx;         // Android Matrix values, row-major 3x3
        long trimWidth, trimHeight, rawWidth, rawHeight, rotation;
        long year, month, day, hour, minute, second;
        boolean saved, shared;
        float shutterSpeed, focalLength, exposureCompensation, iso, iris;
        double longitude, latitude, altitude;
        String whiteBalance;
    }

    /** A picture: w*h ARGB pixels */
    static final class Img {
        final int w, h;
        final int[] px;

        Img(int w, int h, int[] px) {
            this.w = w;
            this.h = h;
            this.px = px;
        }
    }

    /** The frames of one data folder and the edit made from them */
    private static final class ImageSet {
        final List<File> files;             // frames in order; a bulb shot has its bulb image only
        final ShootingInfo info;            // the record given to loadImages, read live
        int frameIdx = -1;                  // the frame behind frameRef, guarded by the set
        long frameRef;
        volatile Img source;                // the un-coloured edit source
        volatile long edited;
        volatile boolean busy;
        volatile Thread worker;
        final AtomicLong total = new AtomicLong(), done = new AtomicLong();

        ImageSet(List<File> files, ShootingInfo info) {
            this.files = files;
            this.info = info;
        }
    }

    private long add(Object o) {
        long h = nextHandle.getAndIncrement();
        handles.put(h, o);
        return h;
    }

    private <T> T get(long h, Class<T> c) {
        Object o = handles.get(h);
        return c.isInstance(o) ? c.cast(o) : null;
    }

    /** The record of the handle, or a blank one that no handle refers to */
    private ShootingInfo si(long h) {
        ShootingInfo s = get(h, ShootingInfo.class);
        return s != null ? s : new ShootingInfo();
    }

    private UserColorParams cp(long h) {
        UserColorParams p = get(h, UserColorParams.class);
        return p != null ? p : new UserColorParams();
    }

    //-----------------------------------------------------------------------------------------
    // Records as key=value files
    //-----------------------------------------------------------------------------------------

    private static Properties toProps(Object rec) {
        Properties p = new Properties();
        for (Field f : rec.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
            try {
                Object v = f.get(rec);
                if (v != null) {
                    p.setProperty(f.getName(), v instanceof float[] ? Arrays.toString((float[]) v) : String.valueOf(v));
                }
            } catch (IllegalAccessException e) {
                Log.e(logName, "record field " + f.getName() + " : " + e);
            }
        }
        return p;
    }

    /** Sets the fields of rec named in p; a missing or bad value keeps the field as it was */
    private static <T> T fromProps(T rec, Properties p) {
        for (Field f : rec.getClass().getDeclaredFields()) {
            String s = p.getProperty(f.getName());
            if (s == null || Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
            try {
                Class<?> t = f.getType();
                if (t == long.class) f.setLong(rec, Long.parseLong(s));
                else if (t == float.class) f.setFloat(rec, Float.parseFloat(s));
                else if (t == double.class) f.setDouble(rec, Double.parseDouble(s));
                else if (t == boolean.class) f.setBoolean(rec, Boolean.parseBoolean(s));
                else if (t == String.class) f.set(rec, s);
                else if (t == float[].class) {
                    String[] a = s.replaceAll("[\\[\\] ]", "").split(",");
                    float[] v = new float[a.length];
                    for (int i = 0; i < a.length; i++) v[i] = Float.parseFloat(a[i]);
                    if (v.length == 9) f.set(rec, v);
                }
            } catch (RuntimeException | IllegalAccessException e) {
                Log.w(logName, "bad value " + f.getName() + "=" + s);
            }
        }
        return rec;
    }

    private static boolean record(Object rec, String path) {
        if (rec == null || path == null) return false;
        File file = new File(path);
        try {
            File tmp = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
            try (OutputStream out = new FileOutputStream(tmp)) {
                toProps(rec).store(out, null);
            }
            if (tmp.renameTo(file)) return true;
            tmp.delete();
        } catch (IOException e) {
            Log.e(logName, "can't write " + path + " : " + e);
        }
        return false;
    }

    /** Reads path into rec; false when it is missing or unreadable */
    private static boolean load(Object rec, String path) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        } catch (Exception e) {
            return false;
        }
        fromProps(rec, p);
        return true;
    }

    //-----------------------------------------------------------------------------------------
    // ShootingInfo
    //-----------------------------------------------------------------------------------------

    private static ShootingInfo newShootingInfo() {
        ShootingInfo s = new ShootingInfo();
        s.frames = 1;
        s.stitchCount = 1;
        s.enableStitch = true;  // the shooting never sets it; the editor's composite switch turns it off
        s.imgmtx = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        s.whiteBalance = "";
        return s;
    }

    public long createShootingInfo() {
        return add(newShootingInfo());
    }

    /** @return 0 when the file is missing or unreadable */
    public long loadShootingInfo(String path) {
        ShootingInfo s = newShootingInfo();
        return path != null && load(s, path) ? add(s) : 0;
    }

    public boolean recordShootingInfo(long info, String path) {
        return record(get(info, ShootingInfo.class), path);
    }

    /** Image sets loaded with the record keep it */
    public void deleteShootingInfo(long info) {
        if (get(info, ShootingInfo.class) != null) handles.remove(info);
    }

    public long get_ShootingInfo_mode(long info) { return si(info).mode; }
    public void set_ShootingInfo_mode(long info, long v) { si(info).mode = v; }
    public long get_ShootingInfo_frames(long info) { return si(info).frames; }
    public void set_ShootingInfo_frames(long info, long v) { si(info).frames = v; }
    public long get_ShootingInfo_stitchCount(long info) { return si(info).stitchCount; }
    public void set_ShootingInfo_stitchCount(long info, long v) { si(info).stitchCount = v; }
    public boolean get_ShootingInfo_enableStitch(long info) { return si(info).enableStitch; }
    public void set_ShootingInfo_enableStitch(long info, boolean v) { si(info).enableStitch = v; }
    public long get_ShootingInfo_trimWidth(long info) { return si(info).trimWidth; }
    public void set_ShootingInfo_trimWidth(long info, long v) { si(info).trimWidth = v; }
    public long get_ShootingInfo_trimHeight(long info) { return si(info).trimHeight; }
    public void set_ShootingInfo_trimHeight(long info, long v) { si(info).trimHeight = v; }
    public long get_ShootingInfo_rawWidth(long info) { return si(info).rawWidth; }
    public void set_ShootingInfo_rawWidth(long info, long v) { si(info).rawWidth = v; }
    public long get_ShootingInfo_rawHeight(long info) { return si(info).rawHeight; }
    public void set_ShootingInfo_rawHeight(long info, long v) { si(info).rawHeight = v; }
    public long get_ShootingInfo_rotation(long info) { return si(info).rotation; }
    public void set_ShootingInfo_rotation(long info, long v) { si(info).rotation = v; }
    public long get_ShootingInfo_year(long info) { return si(info).year; }
    public void set_ShootingInfo_year(long info, long v) { si(info).year = v; }
    public long get_ShootingInfo_month(long info) { return si(info).month; }
    public void set_ShootingInfo_month(long info, long v) { si(info).month = v; }
    public long get_ShootingInfo_day(long info) { return si(info).day; }
    public void set_ShootingInfo_day(long info, long v) { si(info).day = v; }
    public long get_ShootingInfo_hour(long info) { return si(info).hour; }
    public void set_ShootingInfo_hour(long info, long v) { si(info).hour = v; }
    public long get_ShootingInfo_minute(long info) { return si(info).minute; }
    public void set_ShootingInfo_minute(long info, long v) { si(info).minute = v; }
    public long get_ShootingInfo_second(long info) { return si(info).second; }
    public void set_ShootingInfo_second(long info, long v) { si(info).second = v; }
    public boolean get_ShootingInfo_saved(long info) { return si(info).saved; }
    public void set_ShootingInfo_saved(long info, boolean v) { si(info).saved = v; }
    public boolean get_ShootingInfo_shared(long info) { return si(info).shared; }
    public void set_ShootingInfo_shared(long info, boolean v) { si(info).shared = v; }
    public float get_ShootingInfo_shutterSpeed(long info) { return si(info).shutterSpeed; }
    public void set_ShootingInfo_shutterSpeed(long info, float v) { si(info).shutterSpeed = v; }
    public float get_ShootingInfo_focalLength(long info) { return si(info).focalLength; }
    public void set_ShootingInfo_focalLength(long info, float v) { si(info).focalLength = v; }
    public float get_ShootingInfo_exposureCompensation(long info) { return si(info).exposureCompensation; }
    public void set_ShootingInfo_exposureCompensation(long info, float v) { si(info).exposureCompensation = v; }
    public float get_ShootingInfo_iso(long info) { return si(info).iso; }
    public void set_ShootingInfo_iso(long info, float v) { si(info).iso = v; }
    public float get_ShootingInfo_iris(long info) { return si(info).iris; }
    public void set_ShootingInfo_iris(long info, float v) { si(info).iris = v; }
    public double get_ShootingInfo_longitude(long info) { return si(info).longitude; }
    public void set_ShootingInfo_longitude(long info, double v) { si(info).longitude = v; }
    public double get_ShootingInfo_latitude(long info) { return si(info).latitude; }
    public void set_ShootingInfo_latitude(long info, double v) { si(info).latitude = v; }
    public double get_ShootingInfo_altitude(long info) { return si(info).altitude; }
    public void set_ShootingInfo_altitude(long info, double v) { si(info).altitude = v; }
    public String get_ShootingInfo_whiteBalance(long info) { return si(info).whiteBalance; }
    public void set_ShootingInfo_whiteBalance(long info, String v) { si(info).whiteBalance = v == null ? "" : v; }

    /** Fills ary[0..8] with the matrix values; ary is left as it is for an unknown handle */
    public void get_ShootingInfo_imgmtx(long info, float[] ary) {
        float[] m = si(info).imgmtx;
        if (m != null && ary != null) System.arraycopy(m, 0, ary, 0, Math.min(9, ary.length));
    }

    public void set_ShootingInfo_imgmtx(long info, float[] ary) {
        if (ary != null && ary.length >= 9) si(info).imgmtx = Arrays.copyOf(ary, 9);
    }

    //-----------------------------------------------------------------------------------------
    // UserColorParamsNS
    //-----------------------------------------------------------------------------------------

    public long createUserColorParamsNS() {
        return add(new UserColorParams());
    }

    /** A missing file (a new shot has none yet) gives the neutral defaults */
    public long loadUserColorParamsNS(String path) {
        UserColorParams p = new UserColorParams();
        if (path != null) load(p, path);
        return add(p);
    }

    public boolean recordUserColorParamsNS(long prm, String path) {
        return record(get(prm, UserColorParams.class), path);
    }

    public void deleteUserColorParamsNS(long prm) {
        if (get(prm, UserColorParams.class) != null) handles.remove(prm);
    }

    public float get_UserColorParamsNS_brightness(long prm) { return cp(prm).brightness; }
    public void set_UserColorParamsNS_brightness(long prm, float v) { cp(prm).brightness = v; }
    public boolean get_UserColorParamsNS_autoLevel(long prm) { return cp(prm).autoLevel; }
    public void set_UserColorParamsNS_autoLevel(long prm, boolean v) { cp(prm).autoLevel = v; }
    public float get_UserColorParamsNS_levRange(long prm) { return cp(prm).levRange; }
    public void set_UserColorParamsNS_levRange(long prm, float v) { cp(prm).levRange = v; }
    public float get_UserColorParamsNS_levMedium(long prm) { return cp(prm).levMedium; }
    public void set_UserColorParamsNS_levMedium(long prm, float v) { cp(prm).levMedium = v; }
    public float get_UserColorParamsNS_vibrance(long prm) { return cp(prm).vibrance; }
    public void set_UserColorParamsNS_vibrance(long prm, float v) { cp(prm).vibrance = v; }
    public float get_UserColorParamsNS_contrast(long prm) { return cp(prm).contrast; }
    public void set_UserColorParamsNS_contrast(long prm, float v) { cp(prm).contrast = v; }
    public boolean get_UserColorParamsNS_colorBalanceEasyMode(long prm) { return cp(prm).colorBalanceEasyMode; }
    public void set_UserColorParamsNS_colorBalanceEasyMode(long prm, boolean v) { cp(prm).colorBalanceEasyMode = v; }
    public float get_UserColorParamsNS_colorBalanceE(long prm) { return cp(prm).colorBalanceE; }
    public void set_UserColorParamsNS_colorBalanceE(long prm, float v) { cp(prm).colorBalanceE = v; }
    public float get_UserColorParamsNS_colorBalanceR(long prm) { return cp(prm).colorBalanceR; }
    public void set_UserColorParamsNS_colorBalanceR(long prm, float v) { cp(prm).colorBalanceR = v; }
    public float get_UserColorParamsNS_colorBalanceG(long prm) { return cp(prm).colorBalanceG; }
    public void set_UserColorParamsNS_colorBalanceG(long prm, float v) { cp(prm).colorBalanceG = v; }
    public float get_UserColorParamsNS_colorBalanceB(long prm) { return cp(prm).colorBalanceB; }
    public void set_UserColorParamsNS_colorBalanceB(long prm, float v) { cp(prm).colorBalanceB = v; }
    public long get_UserColorParamsNS_toneCurvesType(long prm) { return cp(prm).toneCurvesType; }
    public void set_UserColorParamsNS_toneCurvesType(long prm, long v) { cp(prm).toneCurvesType = v; }
    public float get_UserColorParamsNS_toneCurvesAlpha(long prm) { return cp(prm).toneCurvesAlpha; }
    public void set_UserColorParamsNS_toneCurvesAlpha(long prm, float v) { cp(prm).toneCurvesAlpha = v; }
    public boolean get_UserColorParamsNS_vignetting(long prm) { return cp(prm).vignetting; }
    public void set_UserColorParamsNS_vignetting(long prm, boolean v) { cp(prm).vignetting = v; }
    public long get_UserColorParamsNS_vignettingType(long prm) { return cp(prm).vignettingType; }
    public void set_UserColorParamsNS_vignettingType(long prm, long v) { cp(prm).vignettingType = v; }
    public float get_UserColorParamsNS_vignettingLevel(long prm) { return cp(prm).vignettingLevel; }
    public void set_UserColorParamsNS_vignettingLevel(long prm, float v) { cp(prm).vignettingLevel = v; }
    public long get_UserColorParamsNS_sharpness(long prm) { return cp(prm).sharpness; }
    public void set_UserColorParamsNS_sharpness(long prm, long v) { cp(prm).sharpness = v; }

    //-----------------------------------------------------------------------------------------
    // Capture
    //-----------------------------------------------------------------------------------------

    private static int nv21Size(int w, int h) {
        return w * h + (w + 1) / 2 * ((h + 1) / 2) * 2;
    }

    /** Writes the container: magic, width, height, format, then len bytes of data */
    private static boolean writeImage(File file, int w, int h, int format, byte[] data, int len) {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(kMagic);
            out.writeInt(w);
            out.writeInt(h);
            out.writeInt(format);
            out.write(data, 0, len);
        } catch (IOException e) {
            Log.e(logName, "can't write " + file + " : " + e);
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }

    private static boolean writeArgb(File file, int w, int h, int[] px) {
        ByteBuffer bb = ByteBuffer.allocate(w * h * 4);
        bb.asIntBuffer().put(px, 0, w * h);
        return writeImage(file, w, h, kFormatArgb, bb.array(), w * h * 4);
    }

    /** Reads a container as it was captured (not rotated); null when it can't be read */
    private static Img readImage(File file) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int magic = in.readInt(), w = in.readInt(), h = in.readInt(), format = in.readInt();
            if (magic != kMagic || w <= 0 || h <= 0 || (format != kFormatArgb && format != kFormatNv21)) return null;
            byte[] data = new byte[format == kFormatArgb ? w * h * 4 : nv21Size(w, h)];
            in.readFully(data);
            int[] px = new int[w * h];
            if (format == kFormatArgb) {
                ByteBuffer.wrap(data).asIntBuffer().get(px);
            } else {
                nv21ToArgb(data, w, h, px, false);
            }
            return new Img(w, h, px);
        } catch (IOException e) {
            Log.e(logName, "can't read " + file + " : " + e);
            return null;
        }
    }

    private static int clamp255(float v) {
        return v <= 0 ? 0 : v >= 255 ? 255 : (int) (v + 0.5f);
    }

    /**
     * Converts an NV21 frame (full-range BT.601, as the camera gives it) to ARGB into px. With
     * lighten each channel keeps the larger of px's value and the frame's.
     */
    private static void nv21ToArgb(byte[] yuv, int w, int h, int[] px, boolean lighten) {
        int stride = (w + 1) / 2 * 2;
        for (int y = 0; y < h; y++) {
            int uvRow = w * h + (y / 2) * stride;
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int c = uvRow + (x & ~1);
                float lum = yuv[i] & 0xff, v = (yuv[c] & 0xff) - 128, u = (yuv[c + 1] & 0xff) - 128;
                int argb = 0xff000000 | clamp255(lum + 1.402f * v) << 16
                        | clamp255(lum - 0.344136f * u - 0.714136f * v) << 8 | clamp255(lum + 1.772f * u);
                if (lighten) {
                    int o = px[i];
                    argb = 0xff000000 | Math.max(o & 0xff0000, argb & 0xff0000)
                            | Math.max(o & 0xff00, argb & 0xff00) | Math.max(o & 0xff, argb & 0xff);
                }
                px[i] = argb;
            }
        }
    }

    /** Stores one preview frame as frameNNNN.img of the folder; re-entrant, one file per frame */
    public boolean captureImage(byte[] data, int w, int h, int frame, String path) {
        if (data == null || path == null || w <= 0 || h <= 0 || frame < 0 || data.length < nv21Size(w, h)) return false;
        File file = new File(path, String.format(Locale.US, "frame%04d.img", frame));
        return writeImage(file, w, h, kFormatNv21, data, nv21Size(w, h));
    }

    /**
     * Adds a preview frame to the bulb image; frame 0 starts a new one. The frames are merged by
     * lightening (each channel keeps its brightest value): every light seen while the shutter is
     * open stays in the picture, as on a film exposure, and the picture never burns out however
     * long the session runs (a bulb time of 0 has no end, NgtShtShooting.onCaptureFinishedSub).
     * One pass over the frame, on the caller's (camera) thread.
     */
    public boolean addBulbImage(byte[] data, int w, int h, int frame) {
        if (data == null || w <= 0 || h <= 0 || data.length < nv21Size(w, h)) return false;
        synchronized (bulbLock) {
            boolean restart = frame == 0 || bulb == null;
            if (!restart && (bulb.w != w || bulb.h != h)) return false;
            if (restart) bulb = new Img(w, h, new int[w * h]);
            nv21ToArgb(data, w, h, bulb.px, !restart);
            return true;
        }
    }

    /** Writes the bulb image as bulb.img of the folder; release drops it afterwards */
    public boolean saveBulbImage(String path, boolean release) {
        synchronized (bulbLock) {
            if (bulb == null || path == null) return false;
            boolean ret = writeArgb(new File(path, kBulbName), bulb.w, bulb.h, bulb.px);
            if (release) bulb = null;
            return ret;
        }
    }

    /** Writes an accumulated bulb image (w*h ARGB pixels, from the old data) as bulb.img */
    public boolean saveBulbBuffer(String path, int[] data, int w, int h) {
        if (data == null || path == null || w <= 0 || h <= 0 || data.length < w * h) return false;
        return writeArgb(new File(path, kBulbName), w, h, data);
    }

    //-----------------------------------------------------------------------------------------
    // Image sets
    //-----------------------------------------------------------------------------------------

    /** @return 0 when the folder holds no frame */
    public long loadImages(String path, long shootingInfo) {
        File[] list = path == null ? null : new File(path).listFiles();
        if (list == null) return 0;
        TreeMap<Integer, File> frames = new TreeMap<>();
        for (File f : list) {
            Matcher m = kFrameName.matcher(f.getName());
            if (m.matches()) frames.put(Integer.parseInt(m.group(1)), f);
        }
        File bulbFile = new File(path, kBulbName);
        List<File> files = bulbFile.isFile() ? Collections.singletonList(bulbFile) : new ArrayList<>(frames.values());
        if (files.isEmpty()) return 0;
        return add(new ImageSet(files, si(shootingInfo)));
    }

    /** Cancels the set's edit and waits for it, then frees the set and its images */
    public void freeImages(long capImgData) {
        ImageSet s = get(capImgData, ImageSet.class);
        if (s == null) return;
        handles.remove(capImgData);
        synchronized (s) {
            stopJob(s);
            handles.remove(s.frameRef);
            handles.remove(s.edited);
            s.source = null;
        }
    }

    private static Img rotate(Img s, long rotation) {
        int r = (int) (rotation % 360 + 360) % 360;
        if (r != 90 && r != 180 && r != 270) return s;
        int ow = r == 180 ? s.w : s.h, oh = r == 180 ? s.h : s.w;
        int[] o = new int[s.w * s.h];
        for (int y = 0; y < s.h; y++) {
            for (int x = 0; x < s.w; x++) {
                int dx = r == 90 ? s.h - 1 - y : r == 180 ? s.w - 1 - x : y;
                int dy = r == 90 ? x : r == 180 ? s.h - 1 - y : s.w - 1 - x;
                o[dy * ow + dx] = s.px[y * s.w + x];
            }
        }
        return new Img(ow, oh, o);
    }

    /** Frame i of the set, turned upright by the record's clockwise rotation */
    private static Img frameImage(ImageSet s, int i) {
        Img img = readImage(s.files.get(i));
        return img == null ? null : rotate(img, s.info.rotation);
    }

    /** The set keeps the ref of the frame asked for last; asking for another frame frees it */
    public long getFrameImageRef(long capImgData, int frame) {
        ImageSet s = get(capImgData, ImageSet.class);
        if (s == null || frame < 0 || frame >= s.files.size()) return 0;
        synchronized (s) {
            if (s.frameIdx != frame || get(s.frameRef, Img.class) == null) {
                Img img = frameImage(s, frame);
                if (img == null) return 0;
                handles.remove(s.frameRef);
                s.frameRef = add(img);
                s.frameIdx = frame;
            }
            return s.frameRef;
        }
    }

    /** @return 0 until an edit has finished */
    public long getEditedImageRef(long capImgData) {
        ImageSet s = get(capImgData, ImageSet.class);
        return s == null ? 0 : s.edited;
    }

    //-----------------------------------------------------------------------------------------
    // Editing: one worker thread per set builds the source and applies the colours
    //-----------------------------------------------------------------------------------------

    /**
     * Builds the edit source in the background, applies the colour parameters and publishes the
     * edited image: frame frameIndex, or in composite mode with enableStitch the stack of frames
     * 0..stitchCount-1 (read from the live record); a bulb shot's only frame is its bulb image.
     */
    public void buildEditSource(long capImgData, long colorParams, int frameIndex) {
        ImageSet s = get(capImgData, ImageSet.class);
        if (s != null) startJob(s, colorParams, true, frameIndex);
    }

    /** Re-applies the colour parameters to the existing source (built from frame 0 if none) */
    public void editColors(long capImgData, long colorParams) {
        ImageSet s = get(capImgData, ImageSet.class);
        if (s != null) startJob(s, colorParams, s.source == null, 0);
    }

    /** @return true while a build or edit runs; stat[2] = total work, stat[3] = done */
    public boolean checkEditSource(long capImgData, long[] stat) {
        ImageSet s = get(capImgData, ImageSet.class);
        boolean busy = s != null && s.busy;
        if (s != null && stat != null && stat.length > 3) {
            stat[2] = s.total.get();
            stat[3] = s.done.get();
        }
        return busy;
    }

    private static void stopJob(ImageSet s) {
        Thread t = s.worker;
        if (t == null) return;
        t.interrupt();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The job is busy from this call on, so the caller's next check already sees it */
    private void startJob(final ImageSet s, long colorParams, final boolean build, final int frameIndex) {
        // A copy: the sliders may change the record while the job runs.
        final UserColorParams p = fromProps(new UserColorParams(), toProps(cp(colorParams)));
        synchronized (s) {
            stopJob(s);
            s.total.set(0);
            s.done.set(0);
            s.busy = true;
            Thread t = new Thread(new Runnable() { public void run() {
                try {
                    Img src = build || s.source == null ? buildSource(s, frameIndex) : s.source;
                    if (src == null) return;
                    s.source = src;
                    s.total.addAndGet(src.h);
                    int[] px = ColorEdit.apply(src.px, src.w, src.h, p, s.done);
                    if (Thread.currentThread().isInterrupted()) return;
                    long old = s.edited;
                    s.edited = add(new Img(src.w, src.h, px));
                    handles.remove(old);
                } catch (Throwable e) {
                    Log.e(logName, "edit failed : " + e);
                } finally {
                    s.busy = false;
                }
            }}, "NdkCapture-edit");
            t.setDaemon(true);
            s.worker = t;
            t.start();
        }
    }

    /** The un-coloured source; work is counted in rows: each frame read, then the colour pass */
    private static Img buildSource(ImageSet s, int frameIndex) {
        int count = s.files.size();
        int first = Math.max(0, Math.min(frameIndex, count - 1));
        int n = 1;
        if (s.info.mode == 1 && s.info.enableStitch) {
            first = 0;
            n = (int) Math.max(1, Math.min(s.info.stitchCount, count));
        }
        Img img = null;
        int[] sum = null;
        for (int i = 0; i < n; i++) {
            if (Thread.currentThread().isInterrupted()) return null;
            img = frameImage(s, first + i);
            if (img == null) return null;
            if (i == 0) {
                s.total.addAndGet((long) n * img.h);
                if (n > 1) sum = new int[img.px.length * 3];
            } else if (img.px.length * 3 != sum.length) {
                Log.e(logName, "frame " + (first + i) + " has another size");
                return null;
            }
            for (int k = 0; n > 1 && k < img.px.length; k++) {
                int c = img.px[k];
                sum[3 * k] += c >> 16 & 0xff;
                sum[3 * k + 1] += c >> 8 & 0xff;
                sum[3 * k + 2] += c & 0xff;
            }
            s.done.addAndGet(img.h);
        }
        if (n == 1) return img;
        // Stacking by the average: the noise of the night scene falls by the root of n.
        int[] px = new int[img.px.length];
        for (int k = 0; k < px.length; k++) {
            px[k] = 0xff000000 | (sum[3 * k] + n / 2) / n << 16 | (sum[3 * k + 1] + n / 2) / n << 8 | (sum[3 * k + 2] + n / 2) / n;
        }
        return new Img(img.w, img.h, px);
    }

    /**
     * A small un-coloured copy of the edit source (frame 0 before any build) for the preset
     * previews: the centred square of the trimmed view, scaled to width x height.
     */
    public long createGenImage(long capImgData, int width, int height) {
        ImageSet s = get(capImgData, ImageSet.class);
        if (s == null || width <= 0 || height <= 0) return 0;
        Img src = s.source;
        if (src == null) src = frameImage(s, 0);
        if (src == null) return 0;
        int tw = s.info.trimWidth > 0 ? (int) s.info.trimWidth : src.w;
        int th = s.info.trimHeight > 0 ? (int) s.info.trimHeight : src.h;
        float sz = Math.min(tw, th);
        return add(new Img(width, height, trimView(src, s.info, tw, th, width, height, (tw - sz) / 2, (th - sz) / 2, sz, sz)));
    }

    /** Renders the gen image with the colour parameters into result; the gen image stays as it is */
    public boolean editColorsGenImage(long capImgData, long genImage, long colorParams, Bitmap result) {
        Img g = get(genImage, Img.class);
        if (g == null || result == null) return false;
        put(result, new Img(g.w, g.h, ColorEdit.apply(g.px, g.w, g.h, cp(colorParams), null)));
        return true;
    }

    public void releaseGenImage(long genImage) {
        if (get(genImage, Img.class) != null) handles.remove(genImage);
    }

    //-----------------------------------------------------------------------------------------
    // Drawing
    //-----------------------------------------------------------------------------------------

    /** Puts img into bmp, scaled to fill it (nearest pixel) */
    private static void put(Bitmap bmp, Img img) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = img.px;
        if (w != img.w || h != img.h) {
            px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = img.px[(int) ((long) y * img.h / h) * img.w + (int) ((long) x * img.w / w)];
                }
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }

    /** Draws the image ref into bmp, scaled to fill it */
    public void drawToBitmap(Bitmap bmp, long img) {
        Img i = get(img, Img.class);
        if (i != null && bmp != null) put(bmp, i);
    }

    /** Draws the trimmed view of the image (the record's imgmtx and trim size) into bmp */
    public void affineDrawToBitmap(Bitmap bmp, long img, long shootingInfo) {
        Img i = get(img, Img.class);
        if (i == null || bmp == null) return;
        ShootingInfo si = si(shootingInfo);
        int w = bmp.getWidth(), h = bmp.getHeight();
        int tw = si.trimWidth > 0 ? (int) si.trimWidth : w;
        int th = si.trimHeight > 0 ? (int) si.trimHeight : h;
        bmp.setPixels(trimView(i, si, tw, th, w, h, 0, 0, tw, th), 0, w, 0, 0, w, h);
    }

    /**
     * Renders the part (ox, oy, ow, oh) of the tw x th trim frame into w x h pixels. As in
     * TrimmingUIView.convMtxImg2Dsp, imgmtx maps image-centred coordinates of the upright raw image
     * to frame-centred ones (raw pixel units), so a frame point q shows the image point
     * imgmtx^-1 q + raw/2; with the identity it is the centred crop. Outside the image is black.
     */
    private static int[] trimView(Img img, ShootingInfo si, int tw, int th, int w, int h, float ox, float oy, float ow, float oh) {
        boolean quarter = si.rotation == 90 || si.rotation == 270;
        int rw = (int) (quarter ? si.rawHeight : si.rawWidth), rh = (int) (quarter ? si.rawWidth : si.rawHeight);
        if (rw <= 0 || rh <= 0) {
            rw = img.w;
            rh = img.h;
        }
        float sx = (float) img.w / rw, sy = (float) img.h / rh;
        float[] m = si.imgmtx != null ? si.imgmtx : new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        float det = m[0] * m[4] - m[1] * m[3];
        if (det == 0) {
            m = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
            det = 1;
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            float qy = oy + (y + 0.5f) * oh / h - th / 2 - m[5];
            for (int x = 0; x < w; x++) {
                float qx = ox + (x + 0.5f) * ow / w - tw / 2 - m[2];
                float px = (m[4] * qx - m[1] * qy) / det + rw / 2;
                float py = (m[0] * qy - m[3] * qx) / det + rh / 2;
                out[y * w + x] = sample(img, px * sx - 0.5f, py * sy - 0.5f);
            }
        }
        return out;
    }

    /** Bilinear sample at pixel coordinates (fx, fy); black outside the image */
    private static int sample(Img img, float fx, float fy) {
        if (fx < -0.5f || fy < -0.5f || fx > img.w - 0.5f || fy > img.h - 0.5f) return 0xff000000;
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        float ax = fx - x0, ay = fy - y0;
        int x1 = Math.min(x0 + 1, img.w - 1), y1 = Math.min(y0 + 1, img.h - 1);
        x0 = Math.max(x0, 0);
        y0 = Math.max(y0, 0);
        int p00 = img.px[y0 * img.w + x0], p01 = img.px[y0 * img.w + x1];
        int p10 = img.px[y1 * img.w + x0], p11 = img.px[y1 * img.w + x1];
        int c = 0xff000000;
        for (int sh = 0; sh <= 16; sh += 8) {
            float top = (p00 >> sh & 0xff) * (1 - ax) + (p01 >> sh & 0xff) * ax;
            float bottom = (p10 >> sh & 0xff) * (1 - ax) + (p11 >> sh & 0xff) * ax;
            c |= (int) (top * (1 - ay) + bottom * ay + 0.5f) << sh;
        }
        return c;
    }
}

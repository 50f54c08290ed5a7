package com.mibevik.host;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the device's storage: the built-in external storage ("emulated/0") and a
 * removable volume, the SD card ("1A2B-3C4D"), as folders under a fresh temporary "storage"
 * folder, both mounted. getExternalFilesDirs lists the built-in one first and the card second, and
 * Environment.isExternalStorageRemovable says the card is removable; the public folders (DCIM)
 * are on the built-in one. Android's documents provider (HostDocuments) serves both volumes, the
 * built-in one as "primary".
 */
public class HostStorage {
    public static final String SD_CARD_ID = "1A2B-3C4D";

    /** The built-in external storage's folder. */
    public final File primary;

    /** The SD card's folder. */
    public final File sdCard;

    private static File[] mounted = new File[0];

    HostStorage(Context app) {
        File root = RuntimeEnvironment.getTempDirectory().create("storage").toFile();
        primary = new File(root, "emulated/0");
        sdCard = new File(root, SD_CARD_ID);
        ShadowEnvironment.setExternalStorageDirectory(primary.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(primary.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(primary.getPath());
        ShadowEnvironment.addExternalDir(sdCard.getPath());
        File sdAppFiles = new File(sdCard, "Android/data/" + app.getPackageName() + "/files");
        ShadowEnvironment.setExternalStorageState(primary, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(sdCard, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(sdCard, true);
        ShadowEnvironment.setExternalStorageRemovable(sdAppFiles, true);
        mounted = new File[]{primary, sdCard};

        Map<String, File> volumes = new LinkedHashMap<>();
        volumes.put("primary", primary);
        volumes.put(SD_CARD_ID, sdCard);
        HostDocuments.install(volumes);
    }

    /**
     * Robolectric's context lists one external files folder, not under the volume; this gives the
     * app's folder on each mounted volume, as Android does: <volume>/Android/data/<package>/files.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowFilesDirs extends ShadowContextImpl {
        @RealObject
        private Context context;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File[] dirs = new File[mounted.length];
            for (int i = 0; i < dirs.length; i++) {
                dirs[i] = new File(mounted[i], "Android/data/" + context.getPackageName() + "/files" + (type != null ? "/" + type : ""));
                dirs[i].mkdirs();
            }
            return dirs;
        }

        @Implementation
        protected File getExternalFilesDir(String type) {
            File[] dirs = getExternalFilesDirs(type);
            return dirs.length > 0 ? dirs[0] : null;
        }
    }
}

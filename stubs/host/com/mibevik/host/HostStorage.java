package com.mibevik.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stands in for the device's storage: the built-in external storage, a fresh temporary folder,
 * and a removable volume, the SD card, both mounted and listed by StorageManager. The card is
 * mounted where Android mounts it, /storage/XXXX-XXXX (the app turns that path into the card's
 * document tree Uri), with an id of its own for each host so that runs at the same time keep
 * apart; it is emptied at the start and removed, with /storage if nothing else is left there,
 * when the JVM ends. The public folders (DCIM) are on the built-in storage. Android's documents
 * provider (HostDocuments) serves both volumes, the built-in one as "primary".
 */
public class HostStorage {
    private static int cards;

    /** The built-in external storage's folder. */
    public final File primary;

    /** The SD card's id, e.g. "1A2B-0001", and its folder, /storage/<id>. */
    public final String sdCardId;
    public final File sdCard;

    HostStorage(Context app) {
        primary = new File(RuntimeEnvironment.getTempDirectory().create("storage").toFile(), "emulated/0");
        primary.mkdirs();
        sdCardId = String.format("%04X-%04X", ProcessHandle.current().pid() & 0xffff, ++cards);
        sdCard = new File("/storage", sdCardId);
        delete(sdCard.toPath());
        if (!sdCard.mkdirs()) {
            throw new IllegalStateException("cannot mount the SD card at " + sdCard);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            delete(sdCard.toPath());
            sdCard.getParentFile().delete();
        }));

        ShadowEnvironment.setExternalStorageDirectory(primary.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(primary.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserHandle user = Process.myUserHandle();
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("emulated;0", primary, "Internal shared storage", user,
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("public:179,1", sdCard, "SD card", user,
                Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid(sdCardId).build());

        Map<String, File> volumes = new LinkedHashMap<>();
        volumes.put("primary", primary);
        volumes.put(sdCardId, sdCard);
        HostDocuments.install(volumes);
    }

    private static void delete(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> all = Files.walk(dir)) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new IllegalStateException("cannot empty " + dir, e);
        }
    }
}

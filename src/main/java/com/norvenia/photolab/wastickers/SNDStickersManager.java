/*
 * Keeps one sticker model for the app, loaded once from a JSON file in the app's files directory
 * and written back through saveModel. The constructor starts a background thread that runs
 * loadModel while holding the manager's monitor. loadModel sets loaded and calls notifyAll, which
 * wakes callers such as SNDStickersModel.load and save that wait on that monitor. Writes are
 * guarded by the separate lock object and use a backup file: the current file is renamed to the
 * backup before writing, and the backup is deleted only after a complete write, so a backup found
 * by the next load marks an unfinished save and is restored.
 */
package com.norvenia.photolab.wastickers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class SNDStickersManager {

    private static final String CACHE_FILE_NAME = "SNDStickers.json";

    /**
     * Serializes file writes; it is separate from the manager's own monitor, which guards loading.
     */
    public final Object lock = new Object();
    /**
     * Waiters on the manager's monitor loop on this flag; loadModel sets it true once, whatever
     * the outcome of the read.
     */
    public boolean loaded = false;
    public final Context appContext;
    public final File cacheFile;
    public final File backupFile;
    public SNDStickersModel model;

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built manager.
     */
    public static volatile SNDStickersManager instance;
    public SNDStickersManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.cacheFile = new File(context.getFilesDir(), CACHE_FILE_NAME);
        this.backupFile = new File(cacheFile.getPath() + ".bak");
        this.loaded = false;
        this.model = null;
        synchronized (this) {
            loaded = false;
        }
        Thread loader = new Thread("SNDStickers-load") {
            @Override
            public void run() {
                synchronized (SNDStickersManager.this) {
                    loadModel(SNDStickersManager.this);
                }
            }
        };
        loader.start();
    }

    /**
     * Must run while holding sm's monitor, since it ends with sm.notifyAll; it returns at once if
     * loading has already happened.
     */
    public static void loadModel(final SNDStickersManager sm) {
        if (sm.loaded) {
            return;
        }

        // A backup only survives an interrupted saveModel, so it replaces whatever partial cache
        // file is present.
        if (sm.backupFile.exists()) {
            sm.cacheFile.delete();
            sm.backupFile.renameTo(sm.cacheFile);
        }

        SNDStickersModel attempt = null;
        // With no file, a default model is written right away so that the next start finds a
        // cache; the write holds lock like every other writer.
        if (!sm.cacheFile.exists()) {
            Log.w("SNDStickersStore", "SNDStickers cache " + sm.cacheFile + " not found, reset to default");
            attempt = new SNDStickersModel();
            attempt.version = 2;
            synchronized (sm.lock) {
                sm.saveModel(attempt);
            }
        }
        else {
            if (!sm.cacheFile.canRead()) {
                Log.w("SNDStickersStore", "Attempt to read preferences cache "
                        + sm.cacheFile + " without permission");
            }
            try {
                if (sm.cacheFile.canRead()) {
                    BufferedInputStream str = null;
                    try {
                        str = new BufferedInputStream(new FileInputStream(sm.cacheFile), 16 * 1024);
                        // Reads through a 16 KB buffer, and fillSelectedImages then upgrades a
                        // model older than version 2.
                        attempt = Helper.getConfigGson().fromJson(new InputStreamReader(str), SNDStickersModel.class);
                        attempt.fillSelectedImages();
                    } catch (IOException e) {
                        Log.w("SNDStickersStore", "getSharedPreferences", e);
                    } finally {
                        UtilsCommon.closeSilently(str);
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (attempt != null) {
            sm.model = attempt;
        } else {
            attempt = new SNDStickersModel();
            attempt.version = 2;
            sm.model = attempt;
        }

        // loaded must be set before notifyAll, because the waiters loop on it and would otherwise
        // wait again.
        sm.loaded = true;
        sm.notifyAll();
    }

    /**
     * The instance is always built from the application context, so the singleton holds no
     * activity.
     */
    public static SNDStickersManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SNDStickersManager.class) {
                if (instance == null) {
                    instance = new SNDStickersManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Writes a snapshot: the fields and the three collections are copied into a new version-2
     * model, so later changes to the passed model's collections do not affect what is written.
     * Callers hold lock.
     */
    public final void saveModel(final SNDStickersModel model) {
        final SNDStickersModel m = new SNDStickersModel();
        m.version = 2;
        m.featuredImage = model.featuredImage;
        m.defaultImage = model.defaultImage;
        m.country = model.country;
        m.imagesById.putAll(model.imagesById);
        m.stickers.addAll(model.stickers);
        m.selectedImages.addAll(model.selectedImages);

        final File f = cacheFile;
        if (f.exists()) {
            // If a backup already exists it holds the last complete file, so the current file is
            // dropped instead of renamed; if the rename fails, nothing is written.
            if (!backupFile.exists()) {
                if (!f.renameTo(backupFile)) {
                    Log.e("SNDStickersStore", "Couldn't rename file " + f +
                            " to backup file " + backupFile);
                    return;
                }
            } else {
                f.delete();
            }
        }
        try {
            final FileWriter writer = new FileWriter(f);
            final Gson gson = Helper.getConfigGson();
            try {
                gson.toJson(m, m.getClass(), gson.newJsonWriter(writer));
            } catch (IOException | JsonIOException e) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
                // Wrapped so that the outer catch handles Gson errors and writer errors the same
                // way.
                throw new IOException(e);
            }
            writer.close();
            // Only a complete write removes the backup.
            backupFile.delete();
        } catch (IOException e) {
            Log.w("SNDStickersStore", "writeToFile: Got exception:", e);
            // A partly written cache is deleted so that the next loadModel restores the backup, if
            // one exists.
            if (f.exists()) {
                if (!f.delete()) {
                    Log.e("SNDStickersStore", "Couldn't clean up partially-written cache " + f);
                }
            }
        }
    }

}

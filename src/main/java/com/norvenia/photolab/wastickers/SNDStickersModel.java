/*
 * Holds the sticker state that SNDStickersManager stores as JSON: the sticker order, images looked
 * up by comboId, the user's selected images, two single images and a country. createImages turns a
 * WAConfig into WAImage objects, getImages lists the stored images in sticker order, and
 * fillSelectedImages upgrades models older than version 2 when they are loaded. The static load
 * and save wait until the manager has finished its first load. save then stores the model, writes
 * it either synchronously or on a new thread, posts SNDStickersChangedEvent and enqueues
 * WAStickerIndexingService work.
 */
package com.norvenia.photolab.wastickers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.norvenia.photolab.wastickers.config.WAConfig;
import com.norvenia.photolab.wastickers.config.WASticker;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class SNDStickersModel {
    public int version;
    public WAImage featuredImage;
    public WAImage defaultImage;
    public String country;
    //Fast search by WASticker#comboId
    public final ConcurrentHashMap<Integer, WAImage> imagesById = new ConcurrentHashMap<>();
    //Stickers in the order used to list images
    public final CopyOnWriteArrayList<WASticker> stickers = new CopyOnWriteArrayList<>();
    //List of selected images
    public final CopyOnWriteArrayList<WAImage> selectedImages = new CopyOnWriteArrayList<>();

    static {
        UtilsCommon.createTag("SNDStickersModel");
    }

    /**
     * Returns null for a null config or an empty sticker list, and otherwise a list that may be
     * empty; stickers that are null, have no url or are rejected by isSkip for this model's
     * country are dropped.
     */
    public final ArrayList<WAImage> createImages(WAConfig config) {
        if (config == null || UtilsCommon.isEmpty(config.stickers)) {
            return null;
        }
        ArrayList<WAImage> list = new ArrayList<>(config.stickers.size());
        for (WASticker s : config.stickers) {
            if (s == null
                    || TextUtils.isEmpty(s.url)
                    || s.isSkip(config.isClassifierNonStrict(), country)) {
                continue;
            }
            list.add(new WAImage(s));
        }
        return list;
    }

    /**
     * Returns null when either imagesById or stickers is empty. With pro true, only pro images are
     * kept; if fewer than 3 are found while at least 3 images exist, non-pro images are appended
     * until the list reaches 30. For example, 1 pro image among 50 gives that image plus 29
     * non-pro ones.
     */
    public final ArrayList<WAImage> getImages(boolean pro) {
        if (UtilsCommon.isEmptyMap(imagesById) || UtilsCommon.isEmpty(stickers)) {
            return null;
        }
        final ArrayList<WAImage> list = new ArrayList<>(imagesById.size());
        for (WASticker source : stickers) {
            if (source == null) {
                continue;
            }
            // Stickers with no image in the map are skipped.
            final WAImage image = imagesById.get(source.comboId);
            if (image == null || pro && !image.pro) {
                continue;
            }
            list.add(image);
        }

        if (pro && list.size() < 3 && imagesById.size() >= 3) {
            for (WASticker source : stickers) {
                if (source == null) {
                    continue;
                }
                final WAImage image = imagesById.get(source.comboId);
                if (image == null || image.pro) {
                    continue;
                }
                list.add(image);
                if (list.size() >= 30) {
                    break;
                }
            }
        }
        return list;
    }

    //Fills selectedImages once for models older than version 2
    public final void fillSelectedImages() {
        // Runs at most once per model, because the finally sets version to 2 even on the early
        // returns, and an existing selection is never overwritten; the new selection is
        // getImages(true), the pro images padded as described there.
        try {
            if (version >= 2 || UtilsCommon.isEmpty(stickers)) {
                return;
            }
            if (!UtilsCommon.isEmpty(selectedImages)) {
                return;
            }
            ArrayList<WAImage> images = getImages(true);
            if (images != null) {
                selectedImages.addAll(images);
            }
        } finally {
            version = 2;
        }
    }

    /**
     * Blocks until the manager's first load has finished, ignoring interrupts. The model becomes
     * the manager's current model before the write; with async true the write runs on a new
     * thread, so the event and the indexing job may be issued before the file is written.
     */
    public static void save(Context context, SNDStickersModel model, boolean async) {
        final SNDStickersManager sm = SNDStickersManager.getInstance(context);
        synchronized (sm) {
            while (!sm.loaded) {
                try {
                    sm.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        sm.model = model;
        if (async) {
            final Runnable r = new Runnable() {
                public void run() {
                    synchronized (sm.lock) {
                        sm.saveModel(model);
                    }
                }
            };
            new Thread(r, "VM-SNDStick.edt").start();
        } else {
            synchronized (sm.lock) {
                sm.saveModel(model);
            }
        }
        EventBus.getDefault().post(new SNDStickersChangedEvent());
        // Indexing work is enqueued under job id 1001 after every save.
        JobIntentService.enqueueWork(context, com.norvenia.photolab.wastickers.services.WAStickerIndexingService.class, 1001, new Intent());
    }

    /**
     * Blocks until loading has finished, ignoring interrupts, then returns the manager's shared
     * model itself rather than a copy, so changes to it are seen by later callers of load.
     */
    public static SNDStickersModel load(Context context) {
        final SNDStickersManager sm = SNDStickersManager.getInstance(context);
        synchronized (sm) {
            while (!sm.loaded) {
                try {
                    sm.wait();
                } catch (InterruptedException ignored) {
                }
            }
            return sm.model;
        }
    }

}

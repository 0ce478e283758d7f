/*
 * Builds the list of sticker packs to expose from the saved stickers model. Only non-null selected
 * images flagged pro are used. Each one becomes a sticker named after the last path segment of its
 * cache URL, with at most two emoji keywords, and at most 30 stickers are taken. They go into a
 * single pack named after the app, whose version comes from a private preference that defaults to
 * 1, and the pack gets store links. When no image qualifies, the result is an empty list rather
 * than an exception.
 */
package com.norvenia.photolab.wastickers.provider;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.informe.barbify.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.wastickers.SNDStickersModel;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

class WAContentFileParser {

    /**
     * Images past this count are dropped. The check runs before each image, so images skipped for
     * a bad URL don't count toward it.
     */
    private static final int MAX_STICKERS = 30;

    public static ArrayList<StickerPack> buildStickerPacks(final Context context)
            throws IOException, IllegalStateException {
        final ArrayList<StickerPack> stickerPackList = new ArrayList<>();

        final String attributeAndroidPlayStoreLink = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        final String attributeDefaultIOSAppStoreLink = "https://apps.example/app/id000000000";

        final CopyOnWriteArrayList<WAImage> selectedImages = SNDStickersModel.load(context).selectedImages;

        ArrayList<WAImage> images = null;
        // A null or empty selection leaves images null, which the emptiness check below treats
        // like an empty list.
        if(!UtilsCommon.isEmptyCollection(selectedImages)) {
            images = new ArrayList<>(selectedImages.size());
            for(WAImage image: selectedImages) {
                if(image != null && image.pro) {
                    images.add(image);
                }
            }
        }

        if (UtilsCommon.isEmptyCollection(images)) return stickerPackList;

        final String attributeName = context.getString(R.string.app_name);
        // Reads int_version from the wa_sticker_version preferences; a missing entry gives "1".
        final String attributeVersion = Integer.toString(
                context.getSharedPreferences("wa_sticker_version", Context.MODE_PRIVATE).getInt("int_version", 1));

        int maxKeyWords = 2;

        final ArrayList<Sticker> stickerList = new ArrayList<>();

        for (final WAImage image : images) {
            if (stickerList.size() >= MAX_STICKERS) break;
            Uri uri;
            // uri is assigned only when the image is non-null. Images whose cache URL doesn't
            // parse to a non-empty URI are skipped; a URL ending in /cache/abc.png gives the file
            // name abc.png.
            String imageFileName = image != null && !UtilsCommon.isEmptyUri(uri = Utils.parseUriOrNull(image.cacheUrl)) ? uri.getLastPathSegment() : null;
            if (imageFileName == null) continue;
            final ArrayList<String> stringList = new ArrayList<>(maxKeyWords);
            if (!UtilsCommon.isEmptyArray(image.emojis)) {
                // Copies emojis in order up to the limit: with three emojis and a limit of 2, only
                // the first two become keywords.
                for (int i = 0; i < image.emojis.length && i < maxKeyWords; i++) {
                    final String emojiFromArray = image.emojis[i];
                    stringList.add(emojiFromArray);
                }
            }
            stickerList.add(buildSticker(stringList, imageFileName, image));
        }

        final String attributeTrayImage = "pl_sticker_tab_pack.png";
        final String attributeIdentifier = "pl_sticker_tab_pack";
        final String attributePublisherName = "Example Publisher";
        if (TextUtils.isEmpty(attributeIdentifier)) {
            throw new IllegalStateException("identifier cannot be empty");
        }
        if (TextUtils.isEmpty(attributeName)) {
            throw new IllegalStateException("name cannot be empty");
        }
        if (TextUtils.isEmpty(attributePublisherName)) {
            throw new IllegalStateException("publisher cannot be empty");
        }
        if (TextUtils.isEmpty(attributeTrayImage)) {
            throw new IllegalStateException("tray_image_file cannot be empty");
        }
        // Reached only when every pro image was skipped for lacking a usable file name, so the
        // caller gets an exception instead of an empty list.
        if (stickerList.size() == 0) {
            throw new IllegalStateException("sticker list is empty");
        }
        stickerPackList.add(buildStickerPack(attributeName, attributeVersion, stickerList));

        for (final StickerPack stickerPack : stickerPackList) {
            stickerPack.androidPlayStoreLink = attributeAndroidPlayStoreLink;
            stickerPack.iosAppDownloadLink = attributeDefaultIOSAppStoreLink;
        }
        return stickerPackList;
    }

    /**
     * The pack keeps the passed list itself, and its total size is the sum of each sticker's
     * sizeBytes.
     */
    private static StickerPack buildStickerPack(
            @NonNull String name,
            @NonNull String version,
            @NonNull ArrayList<Sticker> stickers) {
        final StickerPack stickerPack = new StickerPack(name, version);
        stickerPack.stickers = stickers;
        stickerPack.totalSize = 0L;
        for (Sticker sticker : stickers) {
            stickerPack.totalSize += sticker.sizeBytes;
        }
        return stickerPack;
    }

    /**
     * Throws for a null or empty file name, which aborts the whole pack build.
     */
    private static Sticker buildSticker(@NonNull ArrayList<String> stickerEmojis, String imageFileName, WAImage image) {
        if (TextUtils.isEmpty(imageFileName)) {
            throw new IllegalStateException("sticker image_file cannot be empty");
        }
        return new Sticker(imageFileName, stickerEmojis, image);
    }

}

/*
 * Serves sticker pack metadata, sticker lists and sticker image files through a read-only content
 * provider. rebuildUriMatcher reloads the packs into cachedPacks and publishes a matcher whose
 * codes drive query, getType and openAssetFile: 1 and 2 return pack rows from buildPackCursor, 3
 * returns sticker rows, 4 and 5 open image files, and 6 triggers a rebuild. Asset routes are
 * registered for each exact pack identifier and file name, so a file added after the last rebuild
 * is not matched until the next one. The "refresh" call method or a query on the refresh path
 * starts that rebuild. Sticker files come from WAStickerIndexingService.getStickerFile, which
 * renders them on demand.
 */
package com.norvenia.photolab.wastickers.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.photolab.wastickers.services.WAStickerIndexingService;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Content provider that serves the sticker packs, their metadata and the sticker files to WhatsApp.
 */
public class WAWhatsAppStickerContentProvider extends ContentProvider {

    public static final String authority = "com.informe.barbify.stickercontentprovider";
    public static final Uri refreshUri;
    /**
     * Volatile so a reader on another thread sees the fully built matcher assigned at the end of
     * rebuildUriMatcher; it starts with no routes, so every URI misses until onCreate has run.
     */
    public static volatile UriMatcher uriMatcher;
    /**
     * Pack list shared by every lookup; null until the first load, and replaced as a whole on each
     * rebuild.
     */
    public ArrayList<StickerPack> cachedPacks;

    static {
        UtilsCommon.getTag("WAWhatsAppStickerContentProvider");
        new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath("metadata").build();
        // Target URI of the refresh call made by WAStickerIndexingService.onHandleWork.
        refreshUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath("refresh").build();
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public boolean onCreate() {
        rebuildUriMatcher();
        return true;
    }

    public final void rebuildUriMatcher() {
        // Routes are added to this new matcher only further down. It replaces the published
        // matcher once all routes are added.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        Context context = getContext();
        Objects.requireNonNull(context);
        // The authority must begin with the app's package name, otherwise creating the provider
        // fails with IllegalStateException.
        if (!authority.startsWith(context.getPackageName())) {
            throw new IllegalStateException("your authority (" + authority + ") for the content provider should start with your package name: " + getContext().getPackageName());
        }
        // always reload the packs, even if they are already cached
        synchronized (this) {
            // On any failure the cache becomes an empty list, so the loop below registers no asset
            // routes and queries return empty cursors.
            try {
                cachedPacks = WAContentFileParser.buildStickerPacks(context);
            } catch (Throwable t) {
                t.printStackTrace();
                cachedPacks = new ArrayList<>();
            }
        }
        // Fixed routes; these codes must stay in step with the branches in query, getType and
        // openAssetFile.
        matcher.addURI(authority, "refresh", 6);
        //the call to get the metadata for the sticker packs.
        matcher.addURI(authority, "metadata", 1);
        //the call to get the metadata for single sticker pack. * represent the identifier
        matcher.addURI(authority, "metadata/*", 2);
        //gets the list of stickers for a sticker pack, * represent the identifier.
        matcher.addURI(authority, "stickers/*", 3);
        // loadPacks returns the list just loaded because cachedPacks is set above. For example,
        // pack "p1" with icon "tray.png" and sticker "s1.webp" registers
        // stickers_asset/p1/tray.png as 5 and stickers_asset/p1/s1.webp as 4.
        for (StickerPack stickerPackList : loadPacks()) {
            matcher.addURI(authority, "stickers_asset/" + stickerPackList.identifier + "/" + stickerPackList.iconFileName, 5);
            for (Sticker sticker : stickerPackList.stickers) {
                matcher.addURI(authority, "stickers_asset/" + stickerPackList.identifier + "/" + sticker.fileName, 4);
            }
        }
        // Swapped in only after every route is added, so concurrent lookups use either the old
        // matcher or the complete new one.
        uriMatcher = matcher;
    }

    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Any other method name is ignored, and null is returned either way.
        if (TextUtils.equals("refresh", method)) {
            rebuildUriMatcher();
        }
        return null;
    }

    @NonNull
    public final ArrayList<StickerPack> loadPacks() {

        // Loads lazily on first use, then reuses the cached list until rebuildUriMatcher replaces
        // it; a failed load leaves an empty list rather than null.
        if (cachedPacks == null) {
            Context context = getContext();
            Objects.requireNonNull(context);
            synchronized (this) {
                try {
                    cachedPacks = WAContentFileParser.buildStickerPacks(context);
                } catch (Throwable t) {
                    t.printStackTrace();
                    cachedPacks = new ArrayList<>();
                }
            }
        }
        return cachedPacks;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        final int code = uriMatcher.match(uri);
        // The refresh path rebuilds packs and routes and returns no cursor.
        if (code == 6) {
            rebuildUriMatcher();
            return null;
        } else if (code == 1) {
            return buildPackCursor(uri, loadPacks());
        } else if (code == 2) {
            // The last path segment is the pack identifier; when no pack matches, the cursor has
            // the metadata columns but no rows.
            String argument = uri.getLastPathSegment();
            for (StickerPack stickerPack : loadPacks()) {
                if (argument.equals(stickerPack.identifier)) {
                    return buildPackCursor(uri, Collections.singletonList(stickerPack));
                }
            }
            return buildPackCursor(uri, new ArrayList<>());
        } else if (code == 3) {
            String argument = uri.getLastPathSegment();
            // sticker_emoji holds the sticker's keywords joined by commas, so keywords "a" and "b"
            // become "a,b"; an unknown identifier gives an empty cursor.
            final MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            for (StickerPack stickerPack : loadPacks()) {
                if (argument.equals(stickerPack.identifier)) {
                    for (Sticker sticker : stickerPack.stickers) {
                        cursor.addRow(new Object[]{sticker.fileName, TextUtils.join(",", sticker.keywords)});
                    }
                }
            }

            Context context = getContext();
            Objects.requireNonNull(context);
            // Registers the cursor for change notifications on the requested URI.
            cursor.setNotificationUri(context.getContentResolver(), uri);
            return cursor;
        } else {
            // Asset codes 4 and 5 are not valid for query and also end up here.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        final int matchCode = uriMatcher.match(uri);
        // Refresh code 6 has no type and falls to the default branch.
        switch (matchCode) {
            case 1:
                return "vnd.android.cursor.dir/vnd." + authority + ".metadata";
            case 2:
                return "vnd.android.cursor.item/vnd." + authority + ".metadata";
            case 3:
                return "vnd.android.cursor.dir/vnd." + authority + ".stickers";
            case 4:
                return "image/webp";
            case 5:
                return "image/png";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Nullable
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) {
        try {
            final int matchCode = uriMatcher.match(uri);
            // The pack icon route always serves the bundled icon asset, not a rendered file.
            if (matchCode == 5) {
                return getContext().getAssets().openFd("whatsapp_pack_icon.png");
            }
            if (matchCode != 4) {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            return openAssetForUri(uri);
        } catch (Throwable t) {
            // fall back to the bundled placeholder sticker
            try {
                // Any failure, including an unknown URI or a rendering error, returns the bundled
                // placeholder instead of throwing. Only a failure to open that placeholder reaches
                // the caller, as IllegalStateException.
                return getContext().getAssets().openFd("whatsapp_sticker.webp");
            } catch (Throwable tt) {
                tt.printStackTrace();
                throw new IllegalStateException(tt);
            }
        }
    }

    public final AssetFileDescriptor openAssetForUri(Uri uri) throws IllegalArgumentException {
        // Expects stickers_asset/identifier/file; for example, segments [stickers_asset, p1,
        // s1.webp] give identifier "p1" and file "s1.webp".
        final List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() != 3) {
            throw new IllegalArgumentException("path segments should be 3, uri is: " + uri);
        }
        String fileName = pathSegments.get(pathSegments.size() - 1);
        String identifier = pathSegments.get(pathSegments.size() - 2);
        if (TextUtils.isEmpty(identifier)) {
            throw new IllegalArgumentException("identifier is empty, uri: " + uri);
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("file name is empty, uri: " + uri);
        }
        for (StickerPack stickerPack : loadPacks()) {
            if (identifier.equals(stickerPack.identifier)) {
                // The icon name maps to the first sticker's image rendered as PNG, which relies on
                // the pack having at least one sticker.
                if (fileName.equals(stickerPack.iconFileName)) {
                    return openStickerFile(uri, stickerPack.stickers.get(0), true);
                } else {
                    for (Sticker sticker : stickerPack.stickers) {
                        if (fileName.equals(sticker.fileName)) {
                            return openStickerFile(uri, sticker, false);
                        }
                    }
                }
            }
        }

        // Reached when the identifier or the file name matches no loaded pack.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    public final AssetFileDescriptor openStickerFile(@NonNull Uri uri, Sticker sticker, boolean png) {
        try {
            // May render and write the file first, so this can block. An IllegalStateException
            // from rendering is not caught here and propagates to openAssetFile.
            final File file = WAStickerIndexingService.getStickerFile(getContext(), sticker.image, png);
            final ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // A start offset of 0 with unknown length exposes the whole file.
            return new AssetFileDescriptor(parcelFileDescriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            Log.e(getContext().getPackageName(), "IOException when getting asset file, uri:" + uri, e);
            // An IOException is logged and rethrown as IllegalArgumentException.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update all throw.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }


    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }


    @NonNull
    public final MatrixCursor buildPackCursor(Uri uri, List<StickerPack> stickerPackList) {
        // Column order must match the order of the builder.add calls below; an empty list still
        // yields a cursor with all thirteen columns and no rows.
        final MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"});
        for (StickerPack stickerPack : stickerPackList) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            builder.add(stickerPack.identifier);
            builder.add(stickerPack.name);
            builder.add(stickerPack.publisher);
            builder.add(stickerPack.iconFileName);
            builder.add(stickerPack.androidPlayStoreLink);
            builder.add(stickerPack.iosAppDownloadLink);
            builder.add(stickerPack.publisherEmail);
            builder.add(stickerPack.publisherWebsite);
            builder.add(stickerPack.privacyPolicyWebsite);
            builder.add(stickerPack.licenseAgreementWebsite);
            builder.add(stickerPack.imageDataVersion);
            // Booleans are stored as 1 or 0.
            builder.add(stickerPack.willNotCacheStickers ? 1 : 0);
            builder.add(stickerPack.animatedStickerPack ? 1 : 0);
        }

        Context context = getContext();
        Objects.requireNonNull(context);
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }
}

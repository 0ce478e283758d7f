/*
 * Caches where each column sits in a cursor, so row-reading code calls Cursor.getColumnIndex once
 * per query instead of once per row. Each nested class takes a cursor in its constructor, resolves
 * every column it knows by name into a final int, and the caller then passes those ints to the
 * cursor's getters for each row. An instance matches only the column layout of the cursor it was
 * built from. The only shared piece is the static groupColumn helper, which Category uses so one
 * class fits both the joined and the plain group query.
 */
package com.norvenia.photolab.db;

import android.database.Cursor;

/**
 * Column positions of one cursor, looked up once by name and reused for every row. A column that
 * the cursor lacks gets -1.
 */
public final class ColumnIndex {

    /**
     * The private constructor stops instances of the outer class. Only its nested classes and the
     * static helper are meant to be used.
     */
    private ColumnIndex() {
    }

    /**
     * Group columns come aliased with a "g_" prefix when joined to content (g__id, g_title, ...),
     * and unprefixed when the groups table is read on its own.
     */
    static int groupColumn(Cursor cursor, String name) {
        // The prefixed name is tried first. In a join that also carries content columns, a plain
        // "_id" or "title" may belong to the content table rather than the group. For name "_id"
        // this looks up "g__id" (two underscores) and uses it when it is at or above 0.
        int index = cursor.getColumnIndex("g_" + name);
        // Only a -1 from the prefixed lookup reaches the plain name. When neither name exists, the
        // second lookup's -1 is returned as is, keeping the class rule that a missing column is
        // -1.
        return index >= 0 ? index : cursor.getColumnIndex(name);
    }

    /**
     * A row of the templates table, as DbHelper.getTemplateColumns() selects it.
     */
    public static class Fx {
        public final int idIndex;
        public final int titleIndex;
        public final int apiTypeIndex;
        public final int resultTypeIndex;
        public final int maxPhotosIndex;
        public final int faceDetectionIndex;
        public final int isNewIndex;
        public final int isAnimatedIndex;
        public final int previewIndex;
        public final int legacyIdIndex;
        public final int aspectsIndex;
        public final int tutorialIndex;
        public final int faceFilterIndex;
        public final int versionIndex;
        public final int iwsIndex;
        public final int processingUrlIndex;
        public final int originalUrlIndex;
        public final int originalAspIndex;
        public final int resultUrlIndex;
        public final int resultAspIndex;
        public final int resultVideoUrlIndex;
        public final int thumbnailUrlIndex;
        public final int thumbnailAspIndex;
        public final int flagsIndex;
        /**
         * -1 when the cursor was made from the base column list, which has no pricing.
         */
        public final int pricingIndex;

        /**
         * Every index is fixed here, so the Fx must be built from a cursor with the same
         * projection as the rows it reads. Any column outside the query stays -1, and a getter
         * called with -1 does not return that column's value.
         */
        public Fx(Cursor cursor) {
            idIndex = cursor.getColumnIndex("_id");
            titleIndex = cursor.getColumnIndex("title");
            apiTypeIndex = cursor.getColumnIndex("api_type");
            resultTypeIndex = cursor.getColumnIndex("result_type");
            maxPhotosIndex = cursor.getColumnIndex("max_photos");
            faceDetectionIndex = cursor.getColumnIndex("face_detection");
            isNewIndex = cursor.getColumnIndex("is_new");
            isAnimatedIndex = cursor.getColumnIndex("is_animated");
            previewIndex = cursor.getColumnIndex("preview");
            legacyIdIndex = cursor.getColumnIndex("legacy_id");
            aspectsIndex = cursor.getColumnIndex("aspects");
            tutorialIndex = cursor.getColumnIndex("tutorial");
            faceFilterIndex = cursor.getColumnIndex("face_filter");
            versionIndex = cursor.getColumnIndex("version");
            iwsIndex = cursor.getColumnIndex("iws");
            processingUrlIndex = cursor.getColumnIndex("processing_url");
            originalUrlIndex = cursor.getColumnIndex("original_url");
            originalAspIndex = cursor.getColumnIndex("original_asp");
            resultUrlIndex = cursor.getColumnIndex("result_url");
            resultAspIndex = cursor.getColumnIndex("result_asp");
            resultVideoUrlIndex = cursor.getColumnIndex("result_video_url");
            thumbnailUrlIndex = cursor.getColumnIndex("thumbnail_url");
            thumbnailAspIndex = cursor.getColumnIndex("thumbnail_asp");
            flagsIndex = cursor.getColumnIndex("flags");
            pricingIndex = cursor.getColumnIndex("pricing");
        }
    }

    /**
     * A group row: the groups table, or its g_-aliased columns in a content query.
     */
    public static class Category {
        public final int idIndex;
        public final int titleIndex;
        public final int orderIndex;
        public final int typeIndex;
        public final int newCountIndex;
        public final int previewIndex;
        public final int legacyIdIndex;
        public final int extrasIndex;
        public final int previewAspIndex;

        /**
         * Every lookup goes through groupColumn, so the same class reads the groups table alone
         * and the g_-aliased columns of a content join without the caller saying which it has.
         */
        public Category(Cursor cursor) {
            idIndex = groupColumn(cursor, "_id");
            titleIndex = groupColumn(cursor, "title");
            orderIndex = groupColumn(cursor, "_order");
            typeIndex = groupColumn(cursor, "type");
            newCountIndex = groupColumn(cursor, "new_count");
            previewIndex = groupColumn(cursor, "preview");
            legacyIdIndex = groupColumn(cursor, "legacy_id");
            extrasIndex = groupColumn(cursor, "extras");
            previewAspIndex = groupColumn(cursor, "preview_asp");
        }
    }

    /**
     * A tab_content or group_content row of type combo: its id and its JSON extras.
     */
    public static class Combo {
        public final int idIndex;
        public final int extrasIndex;

        /**
         * The id comes from "virtual_id", not "_id". A cursor that has only "_id" leaves idIndex
         * at -1. The extras column here is "_extras" with a leading underscore, unlike Tab's
         * "extras".
         */
        public Combo(Cursor cursor) {
            idIndex = cursor.getColumnIndex("virtual_id");
            extrasIndex = cursor.getColumnIndex("_extras");
        }
    }

    /**
     * A content row of type link or sweet_link: its id, type and JSON extras.
     */
    public static class Link {
        public final int idIndex;
        public final int typeIndex;
        public final int extrasIndex;

        /**
         * The same names as Combo plus "_type". A caller can use typeIndex to tell the link types
         * apart on one cursor without looking up the column again.
         */
        public Link(Cursor cursor) {
            idIndex = cursor.getColumnIndex("virtual_id");
            typeIndex = cursor.getColumnIndex("_type");
            extrasIndex = cursor.getColumnIndex("_extras");
        }
    }

    /**
     * A row of the tabs table joined with its tab_content extras (DbHelper.queryTabs).
     */
    public static class Tab {
        public final int idIndex;
        public final int titleIndex;
        public final int orderIndex;
        public final int typeIndex;
        public final int legacyIdIndex;
        public final int iconIndex;
        public final int sideIconIndex;
        public final int promoInAppIndex;
        public final int themeIndex;
        public final int showAsIndex;
        public final int rulesIndex;
        public final int sortIndex;
        public final int uniqueKeyIndex;
        public final int extrasIndex;

        /**
         * The id, title and order names match the plain groups columns but are looked up directly,
         * with no g_ prefix fallback. A tab cursor must therefore expose them under these exact
         * names.
         */
        public Tab(Cursor cursor) {
            idIndex = cursor.getColumnIndex("_id");
            titleIndex = cursor.getColumnIndex("title");
            orderIndex = cursor.getColumnIndex("_order");
            typeIndex = cursor.getColumnIndex("type");
            legacyIdIndex = cursor.getColumnIndex("legacy_id");
            iconIndex = cursor.getColumnIndex("icon");
            sideIconIndex = cursor.getColumnIndex("side_icon");
            promoInAppIndex = cursor.getColumnIndex("promo_in_app");
            themeIndex = cursor.getColumnIndex("theme");
            showAsIndex = cursor.getColumnIndex("show_as");
            rulesIndex = cursor.getColumnIndex("rules");
            sortIndex = cursor.getColumnIndex("sort");
            uniqueKeyIndex = cursor.getColumnIndex("unique_key");
            extrasIndex = cursor.getColumnIndex("extras");
        }
    }

    /**
     * A row of the face table, read with PROJECTION.
     */
    public static class FaceImage {
        /**
         * The sixth entry is an SQL expression with an alias. The query returns only whether the
         * embedding blob is present, as an SQL boolean, never the blob itself. The constructor
         * looks up the alias "has_facenet", so that column is only found on a cursor made with
         * this projection.
         */
        public static final String[] PROJECTION = new String[]{
                "_id",
                "face_detection",
                "type",
                "datetaken",
                "date_modified",
                "(facenet_blob IS NOT NULL) AS has_facenet",
                "face_count",
                "face_rect"
        };

        public final int idIndex;
        public final int detectionIndex;
        public final int typeIndex;
        public final int dateTakenIndex;
        public final int dateModifiedIndex;
        public final int hasFacenetIndex;
        public final int faceCountIndex;
        public final int faceRectIndex;

        /**
         * The names looked up here match the PROJECTION entries in the same order. The detection
         * index is stored under "face_detection" and the boolean under its alias rather than the
         * blob column.
         */
        public FaceImage(Cursor cursor) {
            idIndex = cursor.getColumnIndex("_id");
            detectionIndex = cursor.getColumnIndex("face_detection");
            typeIndex = cursor.getColumnIndex("type");
            dateTakenIndex = cursor.getColumnIndex("datetaken");
            dateModifiedIndex = cursor.getColumnIndex("date_modified");
            hasFacenetIndex = cursor.getColumnIndex("has_facenet");
            faceCountIndex = cursor.getColumnIndex("face_count");
            faceRectIndex = cursor.getColumnIndex("face_rect");
        }
    }

    /**
     * Face rows with their embeddings, as clustered into persons.
     */
    public static class FaceNet {
        public final int idIndex;
        public final int facenetBlobIndex;
        public final int faceRectIndex;

        /**
         * Unlike FaceImage, this reads the raw "facenet_blob" column. A cursor made with
         * FaceImage.PROJECTION leaves facenetBlobIndex at -1, because that projection holds only
         * the has_facenet flag.
         */
        public FaceNet(Cursor cursor) {
            idIndex = cursor.getColumnIndex("_id");
            facenetBlobIndex = cursor.getColumnIndex("facenet_blob");
            faceRectIndex = cursor.getColumnIndex("face_rect");
        }
    }

    /**
     * FaceNet plus the face count, which the test mode reports for faces without an embedding.
     */
    public static class FaceNetTest extends FaceNet {
        public final int faceCountIndex;

        public FaceNetTest(Cursor cursor) {
            // The superclass constructor fills the three inherited indices from the same cursor.
            // "face_count" is then added; it is -1 when the test query does not select it.
            super(cursor);
            faceCountIndex = cursor.getColumnIndex("face_count");
        }
    }

    /**
     * A recent row read with RecentImageSource.projection plus the joined face_detection.
     */
    public static class RecentPublic {
        public final int idIndex;
        public final int uriIndex;
        public final int fileIndex;
        public final int emailNotificationsIndex;
        public final int originalWidthIndex;
        public final int originalHeightIndex;
        public final int uploadWidthIndex;
        public final int uploadHeightIndex;
        public final int celebrityIndex;
        public final int faceDetectionIndex;

        /**
         * Width and height come as separate original and upload pairs, each pair resolved on its
         * own. A cursor may carry one pair and not the other, leaving only the missing pair at -1.
         */
        public RecentPublic(Cursor cursor) {
            idIndex = cursor.getColumnIndex("_id");
            uriIndex = cursor.getColumnIndex("uri");
            fileIndex = cursor.getColumnIndex("file");
            emailNotificationsIndex = cursor.getColumnIndex("email_notifications");
            originalWidthIndex = cursor.getColumnIndex("original_width");
            originalHeightIndex = cursor.getColumnIndex("original_height");
            uploadWidthIndex = cursor.getColumnIndex("upload_width");
            uploadHeightIndex = cursor.getColumnIndex("upload_height");
            celebrityIndex = cursor.getColumnIndex("celebrity");
            faceDetectionIndex = cursor.getColumnIndex("face_detection");
        }

        /**
         * A new instance is built on each call, with nothing cached. Calling it per row repeats
         * all ten lookups, so callers get it once per cursor and reuse it for the rows.
         */
        public static RecentPublic getInstance(Cursor cursor) {
            return new RecentPublic(cursor);
        }
    }
}

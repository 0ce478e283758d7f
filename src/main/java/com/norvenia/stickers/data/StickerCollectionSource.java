/*
 * Reads and maintains the sticker catalogue, which is a table of stickers, a table of groups and
 * an optional purchase table joined by product id. queryGroups returns one row per sticker. Rows
 * are ordered so that groups tagged with the currently active seasonal event come first, and
 * parseGroups folds those rows into StickersGroup objects. syncLoadedState recomputes each group's
 * is_loaded flag from what is installed on the device and rebuilds RemoteResources.resourceCache.
 * The active event comes from the EVENTS date windows and the device's display country.
 */
package com.norvenia.stickers.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.utils.RemoteResources;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class StickerCollectionSource implements Closeable {

    public static final Uri CONTENT_URI = Utils.contentUri("sticker_collection");
    /* package */ static final String STICKER_COLLECTION_TABLE = "sticker_collection";
    /* package */ static final String GROUP_TABLE = "sticker_collection_group";

    /**
     * Order matters, because getActiveEventName returns the first window that matches. The country
     * lists are ISO 3166 alpha-3 codes joined with "|" and checked by substring. A null list
     * matches every country. For example, a Ukrainian locale on March 8 matches the mothers_day
     * entry that lists UKR.
     */
    public static final Event[] EVENTS = {
            new Event("valentine", null, 2016, Calendar.FEBRUARY, 14, -13, 2),
            new Event("st_patrick", 2016, Calendar.MARCH, 15, 2, 18),
            new Event("easter", "RUS|UKR|BLR|MDA|BGR|ROU|GRC|MNE|SRB|GEO", 2016, Calendar.MAY, 1, -7, 7),
            new Event("easter", "BRA|MEX|PHL|USA|ITA|COL|ARG|FRA|ESP|POL|DEU|VEN|PER|AGO|GBR|CAN|ECU|CHL|PRT|CUB|AUT|HUN|BEL|NLD|IRL|SVK", 2016, Calendar.MARCH, 27, -7, 7),
            new Event("mothers_day", "RUS|UKR|BLR|MDA", 2016, Calendar.MARCH, 8, -7, 1),
            new Event("mothers_day", null, 2016, Calendar.MAY, 8, -7, 1),
            new Event("halloween", null, 2015, Calendar.OCTOBER, 31, -7, 1),
            new Event("sport", null, 2016, Calendar.AUGUST, 5, -1, 16),
            new Event("fathers_day", null, 2016, Calendar.JUNE, 21, -4, 1),
            new Event("summer", 2016, Calendar.JUNE, 1, Calendar.AUGUST, 31),
            new Event("fathers_day", "RUS|UKR|BLR|MDA", 2016, Calendar.FEBRUARY, 23, -4, 1),
            new Event("christmas", 2015, Calendar.DECEMBER, 7, Calendar.JANUARY, 8),
            new Event("winter", 2015, Calendar.DECEMBER, 1, Calendar.FEBRUARY, 28),
    };

    public final Context appContext;
    public final DbStickers dbHelper;
    /**
     * Cached once per instance by queryGroups. An empty string means the lookup ran and found no
     * active event.
     */
    public String activeEvent;

    public StickerCollectionSource(Context context) {
        this.appContext = context.getApplicationContext();
        dbHelper = DbStickers.getInstance(context);
    }

    // Builds groups from a cursor of queryGroups(), starting with the recent stickers stub
    public static ArrayList<StickersGroup> parseGroups(Cursor cursor) {
        ArrayList<StickersGroup> groups = new ArrayList<>();
        groups.add(new StickersGroup.RecentStub());
        // Columns follow the select in queryGroups: 0 name, 2 g_name, 3 title, 4 is_loaded, 5
        // is_paid, 7 price, 8 g_icon, 9 is_new, 10 apk_id_suffix, 11 is_paid_up. A new group
        // starts whenever g_name differs from the previous row, so a group's rows must be adjacent
        // or it appears twice.
        if (cursor != null && cursor.moveToFirst()) {
            StickersGroup group = null;
            do {
                String stickerName = cursor.getString(0);
                String groupName = cursor.getString(2);
                String apkIdSuffix = cursor.isNull(10) ? null : cursor.getString(10);
                if (group == null || !group.groupName.equals(groupName)) {
                    String title = cursor.getString(3);
                    boolean isLoaded = cursor.getInt(4) == 1;
                    String iconName = cursor.getString(8);
                    boolean isNew = cursor.getInt(9) == 1;
                    boolean isPaid = cursor.getInt(5) == 1;
                    // is_paid_up comes from the left join and is null when the group has no
                    // purchase row, so a paid group with no row counts as not paid up.
                    boolean isPaidUp = isPaid && !cursor.isNull(11) && cursor.getInt(11) == 1;
                    String price = isPaid && !cursor.isNull(7) ? cursor.getString(7) : null;
                    group = new StickersGroup(groupName, UriHelper.stickerUri(groupName, iconName), title,
                            isLoaded, isPaid, isPaidUp, price, isNew, apkIdSuffix);
                    groups.add(group);
                }
                group.add(UriHelper.stickerUri(groupName, stickerName));
            } while (cursor.moveToNext());
        }
        return groups;
    }

    public final Cursor queryGroups(String groupName) throws IllegalArgumentException {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final String[] FIELDS = {
                "g_name",
                "title",
                "is_loaded",
                "is_paid",
                "inapp_product_id",
                "price",
                "g_icon",
                "is_new",
                "apk_id_suffix",
        };
        // Produces "s.name, s._id as _id, g.g_name,g.title,…,g.apk_id_suffix, ia.is_paid_up",
        // giving the twelve columns that parseGroups reads by index.
        String fields = "s.name, s._id as _id, g." + TextUtils.join(",g.", FIELDS) + ", ia.is_paid_up";

        String where = "";
        // An empty or null groupName returns every group. Otherwise the name is passed as a bound
        // argument.
        if (!TextUtils.isEmpty(groupName)) {
            where = " where g.g_name=?";
        }

        String[] args = null;
        if (!TextUtils.isEmpty(groupName)) {
            args = new String[]{groupName};
        }

        if (this.activeEvent == null) {
            String activeEvent = StickerCollectionSource.getActiveEventName();
            this.activeEvent = activeEvent == null ? "" : activeEvent;
        }
        String event = this.activeEvent;

        StringBuilder query = new StringBuilder()
                .append("select ").append(fields)
                .append(" from ").append(STICKER_COLLECTION_TABLE).append(" as s")
                .append(" join ").append(GROUP_TABLE).append(" as g on s.group_id=g._id")
                .append(" left join ").append("inapp").append(" as ia on g.")
                .append("inapp_product_id").append("=ia.inapp_product_id")
                .append(where)
                .append(" order by")
                .append(!TextUtils.isEmpty(event)
                        ? " ifnull(event LIKE '%" + event + "%', 0) DESC," : "")
                .append(" g._order");

        query.append(";");

        Cursor cursor = db.rawQuery(query.toString(), args);
        cursor.setNotificationUri(appContext.getContentResolver(), CONTENT_URI);
        return cursor;
    }

    /**
     * Returns group titles, passed through StickersGroup.getName, for groups tied to one apk
     * suffix. The "pro_pack" suffix instead selects every paid group, but only when the
     * "composite_pack" setting is disabled; otherwise it returns an empty list.
     */
    public final ArrayList<String> getGroupNames(String apkIdSuffix) {
        String[] FIELDS = {"title"};

        ArrayList<String> names = new ArrayList<>();
        Cursor cursor;
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final boolean isProPack = "pro_pack".equals(apkIdSuffix);
        final Context context = appContext;
        // for composite pack
        if (isProPack) {
            if(!StickSettings.isSettingDisabled(context, "composite_pack")){
                return names;
            }

            cursor = db.query(GROUP_TABLE, FIELDS, "is_paid = 1", null, null, null, null);
        } else {
            cursor = db.query(GROUP_TABLE, FIELDS, "apk_id_suffix = ?", new String[]{apkIdSuffix}, null, null, null);
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String name = StickersGroup.getName(context, cursor.getString(0));

                names.add(name);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return names;
    }

    public final void syncLoadedState(boolean processEvent) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String fields = "g." + TextUtils.join(",g.", new String[]{
                "g_name",
                "is_loaded",
                "is_paid",
                "apk_id_suffix",
        });

        HashMap<String, String> hostToapkIdSuffix = new HashMap<>(55);
        boolean groupIsLoadedChanged = false;

        // One row per group, holding g_name, is_loaded, is_paid, apk_id_suffix and the group's
        // sticker count. Groups with no stickers drop out of the inner join.
        Cursor cursor = db.rawQuery("select " + fields + ", count(s."+ "_id" + ") from " + GROUP_TABLE
                + " as g join " + STICKER_COLLECTION_TABLE + " as s on s.group_id=g._id"
                + " group by s.group_id;", null);

        final Context context = appContext;
        if (cursor != null && cursor.moveToFirst()) {
            try {
                db.beginTransaction();
                do {
                    String host = cursor.getString(0);
                    boolean isLoaded = cursor.getInt(1) == 1;
                    boolean isPaid = cursor.getInt(2) == 1;
                    String skipResourecesPackage = null;
                    if (isPaid && StickSettings.isSettingDisabled(context, "composite_pack")) {
                        skipResourecesPackage = "pro_pack";
                    }
                    String apkIdSuffix = cursor.isNull(3) ? null : cursor.getString(3);
                    int size = cursor.getInt(4);

                    // Loaded is decided in this order. A built-in host is always loaded. A host
                    // whose package is installed is loaded. Otherwise the group counts as
                    // installed through RemoteResources, or, with "locally_cached" disabled, when
                    // its sticker files are present for the counted size.
                    boolean isBuiltIn = UriHelper.isBuiltInHost(host);
                    boolean loaded = true;
                    if (!isBuiltIn) {
                        String apkPG = RemoteResources.getApkPackageName(host);
                        boolean isBuiltInApk = false;
                        try {
                            context.getPackageManager().getPackageInfo(apkPG, PackageManager.GET_META_DATA);
                            isBuiltInApk = true;
                        } catch (PackageManager.NameNotFoundException e) {
                            // ignore
                        }
                        if (!isBuiltInApk) {
                            // loaded: true if downloaded or (|disasbed| && |saved sticker files|)
                            loaded = RemoteResources.isGroupInstalled(context, apkIdSuffix, host)
                                    || (StickSettings.isSettingDisabled(context, "locally_cached") && UriHelper.hasStickerFiles(host, context, false, size));
                        }
                    }
                    // A paid group that is still not loaded gets one more check against the
                    // "pro_pack" package, but only when "composite_pack" is disabled.
                    if (!loaded && skipResourecesPackage != null) {
                        loaded = RemoteResources.isGroupInstalled(context, skipResourecesPackage, host);
                    }

                    // Only groups whose stored flag differs are written, and groupIsLoadedChanged
                    // records that at least one row changed.
                    if (isLoaded != loaded) {
                        ContentValues values = new ContentValues(1);
                        values.put("is_loaded", loaded);
                        db.update(GROUP_TABLE, values, "g_name" + " = ?", new String[]{host});
                        groupIsLoadedChanged = true;
                    }

                    hostToapkIdSuffix.put(host, apkIdSuffix);

                } while (cursor.moveToNext());
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // reset resource cache
        if (RemoteResources.resourceCache == null) {
            RemoteResources.resourceCache = new HashMap<>();
        } else {
            RemoteResources.resourceCache.clear();
        }
        RemoteResources.resourceCache.putAll(hostToapkIdSuffix);

        // Observers of CONTENT_URI are told only when a flag actually changed and the caller asked
        // for notification.
        if (groupIsLoadedChanged && processEvent) {
            context.getContentResolver().notifyChange(CONTENT_URI, null);
        }
    }

    @Override
    public final void close() {
    }

    /**
     * Picks the display-category locale where supported and takes its three-letter country code.
     * It returns the name of the first EVENTS entry whose country list is null or contains that
     * code and whose window strictly contains the current time. It returns null when none matches
     * or when the lookup throws.
     */
    public static String getActiveEventName() {
        try {
            Locale locale = UtilsCommon.isLocaleCategorySupported() ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault();
            String countryCode = locale.getISO3Country();

            long current = System.currentTimeMillis();

            for (Event event : EVENTS) {
                boolean current_event = true;

                if (event.countryCodes != null && !event.countryCodes.contains(countryCode)) {
                    current_event = false;
                }

                if (current <= event.startMillis || current >= event.endMillis) {
                    current_event = false;
                }

                if (current_event) {
                    return event.name;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class Event {
        /**
         * One calendar is shared by every Event constructor and mutated step by step. Its fields
         * carry over between constructions, and nothing here guards it against concurrent use.
         */
        public static final GregorianCalendar CALENDAR = new GregorianCalendar();

        public final String name;
        public final String countryCodes;
        public final long startMillis;
        public final long endMillis;

        /**
         * The window is the anchor date shifted by startInterval days, through the anchor shifted
         * by endInterval days. For valentine, Feb 14 2016 with -13 and 2 gives a start on Feb 1
         * and an end on Feb 16, because the second add moves forward 13 + 2 = 15 days.
         */
        public Event(String name, String countries, int year, int month, int day, int startInterval, int endInterval) {
            this.name = name;
            this.countryCodes = countries;
            CALENDAR.set(year, month, day);
            CALENDAR.add(Calendar.DAY_OF_MONTH, startInterval);
            startMillis = CALENDAR.getTimeInMillis();
            CALENDAR.add(Calendar.DAY_OF_MONTH, -startInterval + endInterval);
            endMillis = CALENDAR.getTimeInMillis();
        }

        /**
         * The start is taken from yearStart, while the end is always set in 2016. So christmas
         * runs from Dec 7 2015 to Jan 8 2016, and summer from Jun 1 to Aug 31 2016.
         */
        public Event(String name, int yearStart, int monthStart, int dayStart, int monthEnd, int dayEnd) {
            this.name = name;
            this.countryCodes = null;
            CALENDAR.set(yearStart, monthStart, dayStart);
            startMillis = CALENDAR.getTimeInMillis();
            CALENDAR.set(2016, monthEnd, dayEnd);
            endMillis = CALENDAR.getTimeInMillis();
        }
    }
}

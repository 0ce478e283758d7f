/*
 * Reads the app's local SQLite content catalog of templates, tabs, groups and their content link
 * tables through a shared DbImpl, and turns the rows into model objects. Query methods build raw
 * SQL, return cursors registered for change notification on the template or tab URI, and leave
 * closing them to the caller. Methods that open a cursor for themselves close it in a finally
 * block. Reader methods walk a cursor once, choose a model type from each row's "_type" column,
 * and drop rows that fail validation. Combo documents get their template steps resolved by
 * loadTemplateModels, which asks the server for ids of 100000 and above that are not stored
 * locally.
 */
package com.norvenia.photolab.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.activities.deeplink.DeepLinkType;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.SearchFilterInfo;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class DbHelper {

    /**
     * Written only inside getInstance's double-checked lock; volatile makes a fully built instance
     * visible to threads that skip the lock.
     */
    public static volatile DbHelper instance;
    public static final TimeZone UTC;
    /**
     * Ends with "pricing", the only column missing from templateColumnsBase; chosen by
     * getTemplateColumns when Utils.isFreeVersion is true.
     */
    public static final String[] templateColumnsFull;
    public static final String[] templateColumnsBase;
    public static volatile Integer cachedValue;
    public static final Object LOCK;
    /**
     * These three URIs are the notification targets for the cursors returned here and for
     * notifyAllChanged.
     */
    public static final Uri templateUri;
    public static final Uri tabUri;
    public static final Uri categoryUri;

    static {
        UtilsCommon.getTag("DbHelper");
        UTC = TimeZone.getTimeZone("UTC");
        templateColumnsFull = new String[]{"_id", "title", "api_type", "result_type", "max_photos", "face_detection", "is_new",
                "is_animated", "preview", "legacy_id", "aspects", "tutorial", "face_filter", "version", "iws",
                "processing_url", "original_url", "original_asp", "result_url", "result_asp", "result_video_url",
                "thumbnail_url", "thumbnail_asp", "flags", "pricing"};
        templateColumnsBase = new String[]{"_id", "title", "api_type", "result_type", "max_photos", "face_detection", "is_new",
                "is_animated", "preview", "legacy_id", "aspects", "tutorial", "face_filter", "version", "iws",
                "processing_url", "original_url", "original_asp", "result_url", "result_asp", "result_video_url",
                "thumbnail_url", "thumbnail_asp", "flags"};
        cachedValue = null;
        LOCK = new Object();
        templateUri = Utils.getContentUri("template");
        tabUri = Utils.getContentUri("tab");
        categoryUri = Utils.getContentUri("category");
    }

    public final Context appContext;
    public final ContentResolver resolver;
    public final DbImpl database;

    public DbHelper(Context context) {
        // Keeps the application context, because the singleton outlives any Activity that creates
        // it.
        appContext = context.getApplicationContext();
        resolver = context.getContentResolver();
        database = DbImpl.getInstance(appContext);
    }

    /**
     * A new formatter is made on each call, so concurrent callers share no SimpleDateFormat state;
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    public static String getCurrentDateUtc() {
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(UTC);
        return format.format(date);
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored once the instance
     * exists.
     */
    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null) {
                    instance = new DbHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * The first case that applies wins: flag, then animated, then face. For example, flag 3 gives
     * "t.flags & (1 << 3) != 0", which matches flags 8 or 12 but not 4. The alias "t" means the
     * result only fits queries that alias templates as t.
     */
    public static String buildFilterSelection(SearchFilterInfo filterInfo) {
        String selection;

        final Integer flag = filterInfo.getFlag();
        final boolean isAnimated = filterInfo.isAnimated();
        final boolean isFace = filterInfo.isFace();

        if (flag != null) {
            selection = "t.flags & (1 << " + flag + ") != 0";
        } else if (isAnimated) {
            // BETWEEN is inclusive, so result_type 1 or 2 counts as animated even when is_animated
            // is 0.
            selection = "(t.is_animated == 1 OR t.result_type BETWEEN 1 AND 2)";
        } else {
            selection = "t.face_detection == " + (isFace ? "1" : "0");
        }
        return selection;
    }

    /**
     * Returns null for a null cursor or one with no rows; the cursor is not closed here.
     */
    public static String getFirstString(Cursor cursor) {
        return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
    }

    /**
     * Cursors from the query methods watch templateUri or tabUri, so this makes their observers
     * reload.
     */
    public static void notifyAllChanged(ContentResolver resolver) {
        resolver.notifyChange(categoryUri, null);
        resolver.notifyChange(tabUri, null);
        resolver.notifyChange(templateUri, null);
    }

    /**
     * The cursor must be non-null. Column indices are resolved once from the first row and reused
     * for every row. A closed or empty cursor yields Collections.emptyList(), which cannot be
     * added to. The cursor is left open for the caller.
     */
    public static List<TemplateModel> readTemplates(Context context, Cursor cursor) {
        List<TemplateModel> templateModels;

        if (!cursor.isClosed() && cursor.moveToFirst()) {
            ColumnIndex.Fx fx = new ColumnIndex.Fx(cursor);
            templateModels = new ArrayList<>(cursor.getCount());
            do {
                TemplateModel template = new TemplateModel(context, cursor, fx);
                templateModels.add(template);
            }
            while (cursor.moveToNext());
        } else {
            templateModels = Collections.emptyList();
        }

        return templateModels;
    }

    /**
     * The cursor must carry a "_type" column, and each row becomes a model chosen by its value.
     * Each ColumnIndex is built lazily on the first row of its type and then reused. Rows that
     * fail validation or rules, and unknown types, are skipped without error. The cursor is not
     * closed.
     */
    public static ArrayList<TypedContent> readTypedContents(Context context, Cursor cursor) {
        final int typeIndex = cursor.getColumnIndex("_type");

        final ArrayList<TypedContent> models = new ArrayList<>(cursor.getCount());
        final ArrayList<CompositionAPI.Doc> docs = new ArrayList<>();
        if (!cursor.moveToFirst()) {
            // Empty cursor
            return models;
        }

        ColumnIndex.Fx fx = null;
        ColumnIndex.Link link = null;
        ColumnIndex.Category category = null;
        ColumnIndex.Combo combo = null;

        do {
            String typeStr = cursor.getString(typeIndex);
            // Switching on a String throws NullPointerException if a row's "_type" is null.
            switch (typeStr) {
                case "fx": {
                    if (fx == null) {
                        fx = new ColumnIndex.Fx(cursor);
                    }
                    TemplateModel templateModel = new TemplateModel(context, cursor, fx);
                    if (templateModel.isValid()) {
                        models.add(templateModel);
                    }
                    break;
                }
                case "combo": {
                    CompositionAPI.Doc doc;
                    if (combo == null) {
                        combo = new ColumnIndex.Combo(cursor);
                    }
                    // A combo row that fails to build is printed and skipped, so one bad row does
                    // not stop the rest of the list.
                    try {
                        DocModel docModel = new DocModel(context, cursor, combo);
                        doc = docModel.doc;
                        docs.add(doc);
                        models.add(docModel);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    break;
                }
                case "link":
                case "sweet_link": {
                    if (link == null) {
                        link = new ColumnIndex.Link(cursor);
                    }
                    // A null link from the extras drops the row, and a built link is kept only if
                    // matchRules passes for this context.
                    Content.Link sadLink = LinkModel.getLinkFromExtras(cursor, link);
                    if (sadLink != null) {
                        LinkModel linkModel = new LinkModel(context, sadLink);
                        if (linkModel.matchRules(context)) {
                            models.add(linkModel);
                        }
                    }
                    break;
                }
                case "category": {
                    if (category == null) {
                        category = new ColumnIndex.Category(cursor);
                    }
                    CategoryModel categoryModel = new CategoryModel(cursor, category);
                    if (categoryModel.isValid()) {
                        models.add(categoryModel);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        while (cursor.moveToNext());

        // Every combo doc from the cursor is joined in one batch call after the loop, rather than
        // once per row.
        if (!UtilsCommon.isEmpty(docs)) {
            FeedLoader.joinTemplateModels(context, new HashMap<>(), docs, true);
        }

        return models;
    }

    /**
     * Types other than Category or Tab return null before the id check, so only those two types
     * throw on id <= 0. For example, Tab with id 0 throws, while any other type with id 0 returns
     * null. The cursor is closed in finally even on the early returns.
     */
    public final Parcelable getDeepLinkContent(long id, DeepLinkType type) {
        final Context context = appContext;

        final boolean category = type == DeepLinkType.Category;
        final boolean tab = type == DeepLinkType.Tab;
        if (!category && !tab) {
            return null;
        }
        if (id <= 0) {
            throw new IllegalArgumentException("content id:" + id);
        }

        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = null;
        try {
            if (category) {
                cursor = db.query("groups", null, "_id=" + id, null, null, null, null);
                if (cursor.moveToFirst()) {
                    ColumnIndex.Category colIndex = new ColumnIndex.Category(cursor);
                    return new CategoryModel(cursor, colIndex);
                }
                return null;
            } else {
                // Casting to int truncates ids outside int range. queryTabs may also hide promo
                // tabs, which makes such a tab come back as null.
                cursor = queryTabs((int) id);
                if (cursor.moveToFirst()) {
                    Tab tabModel = new Tab(context, cursor, new ColumnIndex.Tab(cursor));
                    if (tabModel.matchRules(context, null)) {
                        return tabModel;
                    }
                }
                return null;
            }
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    /**
     * With strict true, each problem throws IllegalStateException; with false, steps whose
     * template is missing are dropped without error. The blocked-user and web-combo checks run
     * before the early return, so docs with no template steps are still checked.
     */
    public final void initComboTemplates(CompositionAPI.Doc doc, boolean strict) {
        if (!doc.hasSteps()) {
            return;
        }
        // The set removes duplicates, so template steps 5, 5 and 100001 load just ids {5, 100001}.
        HashSet<Integer> templateIds = new HashSet<>();
        for (CompositionAPI.Step step : doc.steps) {
            if (step != null && step.type == CompositionAPI.Step.Type.template) {
                templateIds.add((int) step.id);
            }
        }
        final Context context = appContext;
        if (strict && BlockedContentSource.Companion.isBlockedDoc(context, doc)) {
            throw new IllegalStateException("Blocked user " + doc.user.uid);
        }
        // initWebCombo runs for every webtab doc whatever strict is; only strict mode turns a
        // false result into an exception.
        if (doc.isWebtabType() && !doc.initWebCombo(context) && strict) {
            throw new IllegalStateException("WebtabType not found name for combo " + doc.id);
        }
        if (templateIds.isEmpty()) {
            return;
        }
        int[] ids = new int[templateIds.size()];
        Iterator<Integer> iterator = templateIds.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            ids[index] = iterator.next();
            index++;
        }
        HashMap<Integer, TypedContent> templates = new HashMap<>();
        loadTemplateModels(ids, templates);
        ArrayList<CompositionStep> steps = new ArrayList<>();
        for (CompositionAPI.Step step : doc.steps) {
            if (step != null && step.type == CompositionAPI.Step.Type.template) {
                if (templates.containsKey((int) step.id)) {
                    TemplateModel model = (TemplateModel) templates.get((int) step.id);
                    // steps.size() is read before the add, so it equals the index this step will
                    // have in the list passed to setTemplateModels. Steps that are not of template
                    // type never enter that list.
                    doc.joinTemplate(model, steps.size());
                    steps.add(doc.getCompositionStep(step, model));
                    continue;
                }
                if (strict) {
                    throw new IllegalStateException("Step not found: " + step.id + " for combo " + doc.id);
                }
            }
        }
        // Strict mode needs at least one resolved template step. Non-strict mode may store an
        // empty list.
        if (strict && UtilsCommon.isEmpty(steps)) {
            throw new IllegalStateException("Empty templateModels");
        }
        doc.setTemplateModels(steps);
    }

    /**
     * Face mode 3 is not 0, 1 or 2, so no face filter applies, and a null limit means no limit.
     * Local rows go into the map first. The map is keyed by int id, so a later put for the same id
     * replaces the earlier one.
     */
    public final void loadTemplateModels(int[] ids, HashMap<Integer, ? super TemplateModel> templates) {
        Cursor cursor = queryTemplatesByIds(ids, null, 3);
        boolean closed = cursor.isClosed();
        final Context context = appContext;
        if (!closed && cursor.moveToFirst()) {
            ColumnIndex.Fx fx = new ColumnIndex.Fx(cursor);
            do {
                TemplateModel content = new TemplateModel(context, cursor, fx);
                templates.put((int) content.id, content);
            } while (cursor.moveToNext());
        }
        UtilsCommon.closeSilently(cursor);
        // Community effects are not stored locally and are requested from the server
        ArrayList<Integer> missingIds = new ArrayList<>();
        for (int id : ids) {
            // Only ids of 100000 and above are fetched remotely. Smaller ids missing locally are
            // neither fetched nor logged. For example, ids {5, 100001} with only 5 found locally
            // gives a request for "100001".
            if (id >= 100000 && !templates.containsKey(id)) {
                missingIds.add(Integer.valueOf(id));
            }
        }
        if (!missingIds.isEmpty()) {
            try {
                String idsParam = TextUtils.join(",", missingIds);
                // The request is awaited inline through execute(). Any failure is printed, and the
                // map keeps whatever the local query found.
                for (Effect effect : (List<Effect>) (List) RestClient.getClient(context).communityEffect(idsParam).execute().body()) {
                    TemplateModel content = new TemplateModel(context, effect);
                    templates.put((int) content.id, content);
                    // Integer.valueOf makes remove match by value; remove(int) would remove by
                    // position instead.
                    missingIds.remove(Integer.valueOf(effect.id));
                }
                if (!missingIds.isEmpty()) {
                    Log.w("joinTemplateModels", "Not found: " + missingIds);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no group has this id; the int is put straight into the SQL, so it needs no
     * quoting.
     */
    public final String getGroupExtras(int id) throws SQLiteException {
        Cursor cursor = database.getReadableDatabase()
                .query("groups", new String[]{"extras"}, "_id=" + id, null, null, null, null);
        try {
            return getFirstString(cursor);
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    /**
     * A non-null groupId takes precedence over contentId. Otherwise the first group linked to the
     * content through group_content is returned, and with no ORDER BY, which group that is is
     * unspecified when there are several. The g_ aliases match those in queryTabOrGroupContent, so
     * ColumnIndex.Category reads both.
     */
    public final CategoryModel findCategory(long contentId, Integer groupId) {
        SQLiteDatabase db = database.getReadableDatabase();

        StringBuilder query = new StringBuilder("select g._id, g._id as g__id, g.title as g_title, g._order as g__order, g.type as g_type, g.new_count as g_new_count, g.preview as g_preview, g.legacy_id as g_legacy_id, g.extras as g_extras, g.preview_asp as g_preview_asp from groups as g");
        if (groupId != null) {
            query.append(" where g._id=").append(groupId);
        } else {
            query.append(" left join group_content on g._id=group_content.group_id where group_content.content_id=").append(contentId);
        }
        query.append(';');
        Cursor cursor = db.rawQuery(query.toString(), null);

        try {
            if (cursor.moveToFirst()) {
                ColumnIndex.Category colIndex = new ColumnIndex.Category(cursor);
                return new CategoryModel(cursor, colIndex);
            }
            return null;
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    /**
     * Returns one row per link row in group_content or tab_content, in p._id order. Template
     * columns are filled only when the linked id is a template, and group columns only for
     * 'category' rows. Free builds also admit 'link' rows. Group content is registered on tabUri
     * too, and the caller must close the cursor.
     */
    public final Cursor queryTabOrGroupContent(int id, boolean category) throws SQLiteException {
        String where = "p." + (category ? "group_id" : "tab_id") + "=" + id
                + " and p.type IN ('fx','category','combo'"
                + (!Utils.isFreeVersion(appContext) ? ", 'sweet_link'" : ", 'sweet_link', 'link'") + ")";
        SQLiteDatabase db = database.getReadableDatabase();
        String contentTable = category ? "group_content" : "tab_content";

        StringBuilder query = new StringBuilder();
        query.append("select t.").append(TextUtils.join(", t.", getTemplateColumns()))
                .append(", p.content_id as virtual_id, p.type as _type, p.extras as _extras, g._id as g__id, g.title as g_title, g._order as g__order, g.type as g_type, g.new_count as g_new_count, g.preview as g_preview, g.legacy_id as g_legacy_id, g.extras as g_extras, g.preview_asp as g_preview_asp from ")
                .append(contentTable)
                .append(" as p left join templates as t on t._id=p.content_id and p.type IN ('fx','category','combo'")
                .append(Utils.isFreeVersion(appContext) ? ", 'sweet_link', 'link'" : ", 'sweet_link'")
                .append(") left join groups as g on g._id=p.content_id and p.type='category' where ")
                .append(where).append(" order by p._id;");
        Cursor cursor = db.rawQuery(query.toString(), null);
        cursor.setNotificationUri(resolver, tabUri);

        return cursor;
    }

    /**
     * Returns only the extras column of the tab's link rows; getTabExtras takes the first one.
     */
    public final Cursor queryTabContent(int tabId) throws SQLiteException {
        SQLiteDatabase db = database.getReadableDatabase();

        Cursor cursor = db.query("tab_content", new String[]{"extras"},
                "tab_id=" + tabId, null, null, null, null);
        cursor.setNotificationUri(resolver, tabUri);

        return cursor;
    }

    /**
     * Up to 10 random picks, with repeats possible, are taken from tab 2's content looking for a
     * TemplateModel whose isPro is false. Read errors are printed, but a query failure before the
     * try propagates. If no pick succeeds, one random free template is drawn instead; when none
     * exists, get(0) throws IndexOutOfBoundsException.
     */
    public final TemplateModel getRandomFreeTemplate() throws SQLiteException {
        List<TypedContent> templateList;
        Cursor cursor = queryTabOrGroupContent(2, false);
        try {
            templateList = readTypedContents(appContext, cursor);
            Random random = new Random();
            int attempt = 0;
            while (templateList.size() > 0 && attempt < 10) {
                attempt++;
                TypedContent item = templateList.get(random.nextInt(templateList.size()));
                if (item instanceof TemplateModel && !((TemplateModel) item).isPro) {
                    TemplateModel template = (TemplateModel) item;
                    return template;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return getRandomTemplates(1).get(0);
    }

    /**
     * Because groups are joined, only templates linked in group_content qualify, and a template in
     * several groups may appear more than once. With count 1 the query ends "where  pricing =
     * 'free' order by RANDOM() limit 1;".
     */
    public final List<TemplateModel> getRandomTemplates(int count) throws SQLiteException {
        if (count <= 0) {
            throw new IllegalArgumentException("Count <= 0: " + count);
        }

        final String selection = "pricing = 'free'";
        Cursor cursor = queryTemplates(count, selection, "RANDOM()", true);
        try {
            return readTemplates(appContext, cursor);
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    /**
     * Uses a bound argument rather than concatenation. Returns null when the row is missing or its
     * sort value is empty.
     */
    public final Sort getSort(int id, boolean group) throws SQLiteException {
        Cursor cursor = database.getReadableDatabase()
                .query(group ? "groups" : "tabs", new String[]{"sort"}, "_id=?", new String[]{Integer.toString(id)},
                        null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String sort = cursor.getString(0);
                    if (!TextUtils.isEmpty(sort)) {
                        return Sort.create(sort);
                    }
                }
            } finally {
                UtilsCommon.closeSilently(cursor);
            }
        }
        return null;
    }

    public final String getTabExtras(int id) throws SQLiteException {
        String json;
        Cursor tabCursor = queryTabContent(id);

        try {
            json = getFirstString(tabCursor);
        } finally {
            UtilsCommon.closeSilently(tabCursor);
        }

        return json;
    }

    /**
     * Throws for id <= 0 and returns null when no template has the id. readTemplates rewinds the
     * cursor itself.
     */
    public final TemplateModel getTemplate(long id) {
        if (id <= 0) {
            throw new IllegalArgumentException("template id:" + id);
        }
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = null;
        try {
            String selection = "_id=" + id;
            cursor = db.query("templates", getTemplateColumns(), selection, null, null, null, null);
            cursor.moveToFirst();
            List<TemplateModel> templates = readTemplates(appContext, cursor);
            return templates.size() > 0 ? templates.get(0) : null;
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
    }

    public final String[] getTemplateColumns() {
        return !Utils.isFreeVersion(appContext) ? templateColumnsBase : templateColumnsFull;
    }

    /**
     * A limit of 0 returns an empty cursor without touching the database. In any other case
     * selection must be non-empty, because it always follows " where ". A constant 'fx' _type lets
     * readTypedContents read these rows as templates.
     */
    public final Cursor queryTemplates(Integer limit, String selection, String order, boolean joinGroups) {
        Uri uri = templateUri;
        if (limit != null && limit.intValue() == 0) {
            return UtilsCommon.createEmptyCursor(resolver, uri);
        }

        SQLiteDatabase db = database.getReadableDatabase();
        String columns = TextUtils.join(", t.", getTemplateColumns());
        // The leading space lets a selection that starts with "templates." be rewritten too. Only
        // occurrences after a space change, so "templates._id in (5,7) AND ( templates.version>3)"
        // becomes " t._id in (5,7) AND ( t.version>3)".
        String where = (" " + selection).replace(" templates.", " t.");

        StringBuilder query = new StringBuilder("select t.").append(columns)
                .append(",'fx' as _type from templates as t");
        if (joinGroups) {
            query.append(" join group_content as g on g.content_id=t._id");
        }
        query.append(" where ").append(where);
        if (order != null) {
            query.append(" order by ").append(order);
        }
        if (limit != null) {
            query.append(" limit ").append(limit);
        }
        query.append(';');
        Cursor cursor = db.rawQuery(query.toString(), null);
        cursor.setNotificationUri(resolver, uri);

        return cursor;
    }

    /**
     * faceMode: 0 - without face detection, 1 - without face detection or version > 3,
     * 2 - without face detection or version <= 3, other values - no filter.
     */
    public final Cursor queryTemplatesByIds(int[] ids, Integer limit, int faceMode) {
        // An empty or null id array, or a limit of 0, goes to the empty-cursor path. Ids {5,7}
        // with face mode 0 give "templates._id in (5,7) AND templates.face_detection==0". The
        // trailing comma of the id loop is overwritten with ')'.
        if (!UtilsCommon.isEmptyArray(ids) && (limit == null || limit.intValue() != 0)) {
            StringBuilder selection = new StringBuilder(ids.length * 5 + 50);
            selection.append("templates._id in (");
            for (int id : ids) {
                selection.append(id).append(',');
            }
            selection.setCharAt(selection.length() - 1, ')');
            if (faceMode == 0) {
                selection.append(" AND templates.face_detection==0");
            } else if (faceMode == 1) {
                selection.append(" AND ( templates.face_detection==0 OR templates.version>3)");
            } else if (faceMode == 2) {
                selection.append(" AND ( templates.face_detection==0 OR templates.version<=3)");
            }
            return queryTemplates(limit, selection.toString(), null, false);
        }
        return queryTemplates(0, "", null, false);
    }

    /**
     * A null id returns every tab. Non-free builds exclude tabs with promo_in_app set to 1, both
     * for a single id and for the full list. Grouping by t._id collapses several tab_content rows
     * into one row per tab, so c.extras comes from just one of them. Results follow t._order.
     */
    public final Cursor queryTabs(Integer id) throws SQLiteException {
        Uri uri = tabUri;
        String whereCause = null;

        if (!Utils.isFreeVersion(appContext)) {
            whereCause = "promo_in_app!=1";
        }
        SQLiteDatabase db = database.getReadableDatabase();

        StringBuilder query = new StringBuilder("select t.*, c.extras from tabs as t left join tab_content as c on c.tab_id=t._id");
        if (id != null) {
            query.append(" where t._id=").append(id);
            if (!TextUtils.isEmpty(whereCause)) {
                query.append(" AND ").append(whereCause);
            }
        } else if (!TextUtils.isEmpty(whereCause)) {
            query.append(" where ").append(whereCause);
        }

        query.append(" group by t._id order by t._order");

        Cursor cursor = db.rawQuery(query.toString(), null);
        cursor.setNotificationUri(resolver, uri);

        return cursor;
    }
}

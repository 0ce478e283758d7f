/*
 * Loads one page of a composition feed for a FeedFragment and merges it with the pages already
 * shown into a FeedResult. The constructor picks the content Uri for the feed type. loadFeed reads
 * per-tab or per-category options from DbHelper once per config cycle. It then builds the matching
 * CompositionAPI call, drops docs that lack templates or come from blocked users, wraps the rest
 * as models and prepends the earlier pages. retryLoad selects paging from the previous result's
 * offset, and endReached stops requests once a page comes back empty. A DocChangeObserver
 * registered in onStartLoading queues changed doc ids so the next load can refresh those docs in
 * place.
 */
package com.norvenia.photolab.loaders;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.BlockedContentSource;
import com.norvenia.photolab.db.ComboStorage;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.HighLoadServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.FeedResult;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.RepeatModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.AnimateBeforeAfter;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Feeds;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.photolab.models.config.Tags;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.photolab.utils.Sorter;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Response;

public class FeedLoader extends RetrofitLoader<FeedResult, CompositionAPI> {

    /**
     * Parent Uri the DocChangeObserver watches, with descendants, for per-doc change notifications
     * whose last path segment is the doc id.
     */
    public static final Uri docUri = Utils.getContentUri("d/");
    public static final Uri feedUri = Utils.getContentUri("feed");
    public static final Uri bestFeedUri = Utils.getContentUri("feed/best");
    public static final Uri recentFeedUri = Utils.getContentUri("feed/recent");
    public static final Uri trendingFeedUri = Utils.getContentUri("feed/trending");
    public static final Uri teaserFeedUri = Utils.getContentUri("feed/teaser");
    public static final Uri searchUri = Utils.getContentUri("search");
    public static final Uri searchBestFeedUri = Utils.getContentUri("search/feed/best");
    public static final Uri searchUrlFeedUri = Utils.getContentUri("search/feed/url");
    public static final Uri searchRecentFeedUri = Utils.getContentUri("search/feed/recent");
    public static final Uri effectUri = Utils.getContentUri("effect");
    public static final Uri meUri = Utils.getContentUri("me");
    public static final Uri meFeedUri = Utils.getContentUri("me/feed");
    public static final Uri meCollectionUri = Utils.getContentUri("me/collection");
    /**
     * Doc ids reported by the observer since the last load; a concurrent set because it is written
     * by the observer and copied and cleared by loadFeed.
     */
    public final Set<Long> changedDocIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public final int feedId;
    public final String tag;
    public final String query;
    public final long templateId;
    public final int tabId;
    public final String sortKey;
    public final FeedFragment.FeedMode feedMode;
    public final Integer comboId;
    /**
     * Template cache keyed by template id, filled by joinTemplateModels and cleared whenever the
     * config is re-read.
     */
    public final HashMap<Integer, TemplateModel> templateModels = new HashMap<>();
    /**
     * False makes loadFeed re-read tab or category options, repeat models and sort;
     * onContentChanged clears it unless a retry is pending.
     */
    public boolean configLoaded;
    /**
     * Not final: a SERVER feed is replaced by the type the server reports, or by
     * CompositionFragment.defaultPage when that request fails.
     */
    public FeedFragment.FeedType feedType;
    public List<Feeds.SpecialComboIterator> specialCombos;
    public String url;
    public Sort sort;
    public Tags tags;
    /**
     * When true, the next load continues from the previous result's next offset and appends,
     * instead of loading a first page; loadFeed resets it at the start of each call.
     */
    public boolean retryLoad;
    public ContentObserver contentObserver;
    public Content.Screen.HeaderOptions headerOptions;
    @Nullable
    public Feeds.CombosBanner combosBanner;
    @Nullable
    public CompositionAPI.User originalAuthor;
    public LinkModel topBannerModel;
    public ArrayList<RepeatModel> repeatModels;
    /**
     * Set when a page is empty after duplicates are removed; while set, a paging load returns the
     * saved pages without a request.
     */
    public boolean endReached;
    public AnimateBeforeAfter animateBeforeAfter;

    public FeedLoader(Context context, CompositionAPI composition, FeedFragment.FeedType feedType,
                      int feedId, int tabId, String sortKey, String tag, String query, long templateId,
                      @NonNull FeedFragment.FeedMode feedMode, @Nullable Integer comboId) {
        // The Uri is resolved before any field is assigned, so an unsupported feed type throws
        // IllegalArgumentException here.
        super(context, composition, feedUriFor(feedType, feedId));

        this.feedType = feedType;
        this.feedId = feedId;
        this.tag = tag;
        this.query = query;
        this.templateId = templateId;
        this.tabId = tabId;
        this.sortKey = sortKey;
        this.feedMode = feedMode;
        this.comboId = comboId;
    }

    /**
     * USER, CHILDREN, TAB and CATEGORY embed feedId in the path, so TAB with feedId 42 gives
     * feed/tab/42; the other types share fixed Uris.
     */
    private static Uri feedUriFor(FeedFragment.FeedType feedType, int feedId) {
        Uri uri;
        switch (feedType) {
            case BEST:
                uri = bestFeedUri;
                break;
            case TRENDING:
                uri = trendingFeedUri;
                break;
            case RECENT:
                uri = recentFeedUri;
                break;
            case SERVER:
                uri = feedUri;
                break;
            case ME:
                uri = meFeedUri;
                break;
            case USER:
                uri = Utils.getContentUri("feed/user/" + feedId);
                break;
            case CHILDREN:
                uri = Utils.getContentUri("feed/children/" + feedId);
                break;
            case TEASER:
                uri = teaserFeedUri;
                break;
            case HASHTAG_URL:
                uri = searchUrlFeedUri;
                break;
            case HASHTAG_BEST:
                uri = searchBestFeedUri;
                break;
            case HASHTAG_RECENT:
                uri = searchRecentFeedUri;
                break;
            case EFFECT:
                uri = effectUri;
                break;
            case COLLECTION:
                uri = meCollectionUri;
                break;
            case TAB:
                uri = Utils.getContentUri("feed/tab/" + feedId);
                break;
            case CATEGORY:
                uri = Utils.getContentUri("feed/category/" + feedId);
                break;
            default:
                throw new IllegalArgumentException("feedType");
        }
        return uri;
    }

    /**
     * Returns the id of the list's last doc, used as the next paging offset; null for a null or
     * empty list or a null last element.
     */
    public static Long lastDocId(@Nullable List<CompositionAPI.Doc> docs) {
        if (!UtilsCommon.isEmpty(docs)) {
            final CompositionAPI.Doc lastDoc = docs.get(docs.size() - 1);
            return lastDoc == null ? null : lastDoc.id;
        }
        return null;
    }

    /**
     * Attaches TemplateModels to docs and removes in place every doc that cannot be shown, so the
     * list must support Iterator.remove. A first pass collects template step ids missing from the
     * cache and loads them in one DbHelper batch. The second pass drops null or stepless docs,
     * blocked docs when checkBlocked is set, and web-tab docs whose initWebCombo fails. It also
     * drops docs with any unresolved template step and docs with no template steps.
     */
    public static void joinTemplateModels(Context context, HashMap<Integer, TemplateModel> cache,
                                          List<CompositionAPI.Doc> docs, boolean checkBlocked) {
        if (UtilsCommon.isEmpty(docs)) return;

        final DbHelper dbHelper = DbHelper.getInstance(context);

        HashSet<Integer> ids = null;
        for (CompositionAPI.Doc doc : docs) {
            if (doc == null || !doc.hasSteps()) continue;
            for (CompositionAPI.Step step : doc.steps) {
                if (step == null || step.type != CompositionAPI.Step.Type.template) continue;
                if (!cache.containsKey((int) step.id)) {
                    // Created lazily, so a batch where every template is already cached allocates
                    // nothing and skips the database call.
                    if (ids == null) {
                        //noinspection CollectionWithoutInitialCapacity
                        ids = new HashSet<>();
                    }
                    ids.add((int) step.id);
                }
            }
        }

        if (ids != null && !ids.isEmpty()) {
            final int[] idsArr = new int[ids.size()];
            int index = 0;
            for (Integer id : ids) {
                idsArr[index++] = id;
            }
            dbHelper.loadTemplateModels(idsArr, cache);
        }

        // Labelled so one missing template can drop the whole doc and move straight to the next
        // doc.
        docs:
        for (Iterator<CompositionAPI.Doc> iterator = docs.iterator(); iterator.hasNext(); ) {
            final CompositionAPI.Doc doc = iterator.next();
            if (doc == null || !doc.hasSteps()) {
                Log.w("joinTemplateModels", "skip empty doc " + doc);
                iterator.remove();
                continue;
            }

            if (checkBlocked && BlockedContentSource.Companion.isBlockedDoc(context, doc)) {
                Log.w("joinTemplateModels", "skip Blocked user " + doc.user.uid);
                iterator.remove();
                continue;
            }

            // Web-tab docs are prepared by initWebCombo instead of template joining and stay only
            // if it returns true.
            if (doc.isWebtabType()) {
                if (!doc.initWebCombo(context)) {
                    iterator.remove();
                }
                continue;
            }

            // Only template steps are collected, and the current size is the step index, so two
            // templates separated by a non-template step get indices 0 and 1.
            final ArrayList<CompositionStep> steps = new ArrayList<>();
            for (CompositionAPI.Step step : doc.steps) {
                if (step == null || step.type != CompositionAPI.Step.Type.template) continue;
                TemplateModel model = cache.get((int) step.id);
                if (model != null) {
                    doc.joinTemplate(model, steps.size());
                    steps.add(doc.getCompositionStep(step, model));
                } else {
                    // One missing template removes the entire doc: with templates 5 and 9 and only
                    // 5 found after the batch load, the doc is dropped.
                    Log.w("joinTemplateModels", doc.id + " skip not found: " + step.id + (step.id < 100000 ? "(PHOTOLAB)" : "(COMMUNITY)"));
                    iterator.remove();
                    continue docs;
                }
            }
            if (UtilsCommon.isEmpty(steps)) {
                Log.w("joinTemplateModels", doc.id + " skip no templates");
                iterator.remove();
            } else {
                doc.setTemplateModels(steps);
            }
        }
    }

    /**
     * Posts change notifications on the feed, me, effect, search and profile activities Uris so
     * observers registered on them can reload.
     */
    public static void notifyFeedChanged(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(feedUri, null);
        resolver.notifyChange(meUri, null);
        resolver.notifyChange(effectUri, null);
        resolver.notifyChange(searchUri, null);
        resolver.notifyChange(ProfileActivitiesLoader.activitiesUri, null);
    }

    /**
     * Loads relative to the base loader's last result, which holds the pages shown so far.
     */
    @Override
    public final FeedResult loadData(CompositionAPI composition) throws IOException {
        return loadFeed(composition, getLastResult());
    }

    /**
     * Returns one of three lists: the previous list with changed docs refreshed, the previous list
     * unchanged at the end of paging, or the previous pages plus one new page. Throws
     * IllegalArgumentException for an empty configured url or a type without a usable call. Throws
     * UnauthorizedResponse on HTTP 401, HighLoadServerResponse or ErrorServerResponse on other
     * failures, and IllegalServerAnswer on a null body.
     */
    public final FeedResult loadFeed(CompositionAPI composition, FeedResult oldResult) throws IOException {
        // Config is read once per cycle; onContentChanged clears configLoaded so a fresh load
        // reads it again.
        if (!configLoaded) {
            final Context context = getContext();
            final DbHelper dbHelper = DbHelper.getInstance(context);

            templateModels.clear();

            final boolean mainFeedType = Feeds.Companion.isMainFeedType(feedType);
            String extrasContent = null;
            // Main feed types and TAB take options from the tab's extras and CATEGORY from its
            // group; without a positive id the options block below is skipped.
            if ((mainFeedType || feedType == FeedFragment.FeedType.TAB) && tabId > 0) {
                extrasContent = dbHelper.getTabExtras(tabId);
            } else if (feedType == FeedFragment.FeedType.CATEGORY && feedId > 0) {
                extrasContent = dbHelper.getGroupExtras(feedId);
            }

            if (extrasContent != null) {
                Content.Screen.Options options = Helper.getConfigGson().fromJson(extrasContent, Content.Screen.Options.class);
                String url = null;
                String[] specialCombos = null;
                String cmopsBanner = null;
                // Main feed types take url, special combos and the combos banner from the tab
                // entry matching feedType; other types read url and special combos straight from
                // the options.
                if (mainFeedType) {
                    Feeds.FeedTab feedTab = Feeds.Companion.getFeedTab(options, feedType);
                    url = feedTab == null ? null : feedTab.getUrl();
                    if (url != null) {
                        // The url is rewritten for the test server only when the tab supports
                        // testing and the client is set to use it.
                        final boolean isTestingServer = feedTab.getSupportTest() == 1 && RestClient.isUseTestServer(context);
                        url = Utils.buildTestingUrl(context, url, isTestingServer);
                    }

                    specialCombos = feedTab == null ? null : feedTab.getSpecialCombos();
                    cmopsBanner = feedTab == null ? null : feedTab.getCombosBanner();
                    this.combosBanner = cmopsBanner != null ? Settings.getCombosBanner(context, cmopsBanner) : null;
                } else if (options != null) {
                    url = options.url;
                    specialCombos = options.specialCombos;
                }
                Content.Screen.HeaderOptions header = options == null ? null : options.header;

                // When extras exist a url is required; this throw leaves loadFeed before
                // configLoaded is set, so the next load retries the config.
                if (TextUtils.isEmpty(url)) {
                    throw new IllegalArgumentException("Feed url is empty");
                }

                Content.Link topBanner = options == null ? null : options.topBanner;
                this.url = url;
                this.tags = options == null ? null : options.tags;
                this.headerOptions = header;
                this.animateBeforeAfter = options == null ? null : options.animateBeforeAfter;

                LinkModel topBannerModel = null;
                // The top banner is used only in the free version, with a non-empty preview and
                // matching LinkModel rules; otherwise the field is reset to null.
                if (topBanner != null
                        && Utils.isFreeVersion(context)
                        && !TextUtils.isEmpty(topBanner.getPreview(context))) {
                    topBannerModel = new LinkModel(context, topBanner);
                    if (!topBannerModel.matchRules(context)) {
                        topBannerModel = null;
                    }
                }
                this.topBannerModel = topBannerModel;
                this.specialCombos = Settings.getSpecialCombos(context, specialCombos);
            }
            // Repeat models come from the category for CATEGORY feeds and from the tab otherwise,
            // looked up with sortKey.
            repeatModels = feedType == FeedFragment.FeedType.CATEGORY ?
                    RepeatModel.getByCategory(getContext(), dbHelper, feedId, sortKey) :
                    RepeatModel.getByTab(getContext(), dbHelper, tabId, sortKey);

            // A failed sort lookup is printed and ignored, leaving the previous sort in place.
            if (tabId > 0 && (feedType == FeedFragment.FeedType.BEST || feedType == FeedFragment.FeedType.TRENDING
                    || feedType == FeedFragment.FeedType.RECENT || feedType == FeedFragment.FeedType.SERVER)) {
                try {
                    sort = dbHelper.getSort(tabId, false);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            if (feedId > 0 && feedType == FeedFragment.FeedType.CATEGORY) {
                try {
                    sort = dbHelper.getSort(feedId, true);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            configLoaded = true;
        }

        List<CompositionAPI.Doc> bannerCombos;
        final Context context = getContext();
        // The banner's combos are fetched only while it has none; a failure is printed, and the
        // next load tries again while getCombos still returns null.
        if (combosBanner != null && combosBanner.getCombos() == null) {
            try {
                bannerCombos = composition.urlFeed(combosBanner.getUrl(), null).execute().body();
                joinTemplateModels(getContext(), templateModels, bannerCombos, false);
                combosBanner.fillCombos(bannerCombos);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Copies the ids reported so far and clears the set for the next round of observer
        // notifications.
        final ArrayList<Long> resultChangedDocIds = new ArrayList<>(changedDocIds);
        changedDocIds.clear();

        List<TypedContent> oldList = null;
        Long oldNextOffsetId = null;
        if (oldResult != null) {
            oldList = oldResult.getList();
            // The old offset is kept only for a paging request; otherwise oldNextOffsetId stays
            // null and a first page is requested.
            if (retryLoad) {
                oldNextOffsetId = oldResult.getNextOffsetId();
            }
        }
        retryLoad = false;

        // Each changed doc is fetched again and swapped into its existing DocModel, or removed
        // when the server returns no body; each fetch is a blocking call that can throw
        // IOException.
        if (!UtilsCommon.isEmpty(oldList) && !UtilsCommon.isEmpty(resultChangedDocIds)) {
            for (Iterator<TypedContent> iterator = oldList.iterator(); iterator.hasNext(); ) {
                final TypedContent content = iterator.next();
                if (content instanceof DocModel) {
                    final DocModel docModel = (DocModel) content;
                    if (resultChangedDocIds.contains(docModel.id)) {
                        final CompositionAPI.Doc newDoc = composition.fetchDoc(docModel.id).execute().body();
                        if (newDoc == null) {
                            iterator.remove();
                        } else {
                            ((DocModel) content).doc.set(newDoc);
                        }
                    }
                }
            }

            // A reload triggered only by doc changes returns the patched list with its old offset
            // and makes no feed request.
            if (oldNextOffsetId == null) {
                return new FeedResult(new ArrayList<>(oldList), oldResult.getNextOffsetId());
            }
        }

        FeedResult savedResult = null;
        // When paging, the pages shown so far are kept to be prepended to the new page; at the end
        // of the feed they are returned without a request.
        if (!UtilsCommon.isEmpty(oldList) && oldNextOffsetId != null) {
            savedResult = new FeedResult(new ArrayList<>(oldList), oldResult.getNextOffsetId());
            if (endReached) {
                return savedResult;
            }
        }
        List<TypedContent> savedList = savedResult == null ? null : savedResult.getList();

        endReached = false;

        // SERVER asks the server which feed to show, adopts that type for this and later loads,
        // and returns its docs as a first page. If anything fails, feedType falls back to
        // CompositionFragment.defaultPage and the switch below loads that feed.
        if ((feedType == FeedFragment.FeedType.SERVER)) {
            try {
                CompositionAPI.DefaultFeed defaultFeed = composition.defaultFeed().execute().body();
                // Uppercasing with Locale.US keeps the enum name match independent of the device
                // locale; an unknown name makes valueOf throw into the fallback.
                feedType = FeedFragment.FeedType.valueOf(defaultFeed.type.toUpperCase(Locale.US));
                List<CompositionAPI.Doc> bestCombos = defaultFeed.feed;
                final Long nextOffsetId = lastDocId(bestCombos);

                joinTemplateModels(getContext(), templateModels, bestCombos, true);

                logLoad();

                return new FeedResult(DocModel.docListToModels(bestCombos, specialCombos), nextOffsetId);
            } catch (Throwable ex) {
                ex.printStackTrace();
                feedType = CompositionFragment.defaultPage;
            }
        } else if (feedType == FeedFragment.FeedType.TEASER) {
            // The teaser request takes no offset, so every load returns this list alone, without
            // the saved pages.
            final List<CompositionAPI.Doc> teaserCombos = composition.teaserFeed().execute().body();

            final Long nextOffsetId = lastDocId(teaserCombos);

            joinTemplateModels(getContext(), templateModels, teaserCombos, true);

            logLoad();

            return new FeedResult(DocModel.docListToModels(teaserCombos, specialCombos), nextOffsetId);
        }

        Call call = null;
        int feedId = this.feedId;
        String tag = this.tag;
        String url = this.url;
        FeedFragment.FeedMode feedMode = this.feedMode;
        // Each type maps to one API call with the paging offset, and BEST, TRENDING and RECENT use
        // the configured url when there is one. USER and CHILDREN need a positive feedId, the
        // hashtag types a non-empty tag and EFFECT a templateId other than -1; otherwise call
        // stays null.
        switch (feedType) {
            case BEST:
                call = TextUtils.isEmpty(url) ? composition.bestFeed(oldNextOffsetId) : composition.bestFeed(url, oldNextOffsetId);
                break;
            case TRENDING:
                call = TextUtils.isEmpty(url) ? composition.trendingFeed(oldNextOffsetId) : composition.trendingFeed(url, oldNextOffsetId);
                break;
            case RECENT:
                call = TextUtils.isEmpty(url) ? composition.recentFeed(oldNextOffsetId) : composition.recentFeed(url, oldNextOffsetId);
                break;
            case ME:
                call = composition.meFeed(feedMode, oldNextOffsetId);
                break;
            case COLLECTION:
                call = composition.meCollection(oldNextOffsetId);
                break;
            case USER:
                if (feedId > 0) {
                    call = composition.userFeed(feedId, feedMode, oldNextOffsetId);
                }
                break;
            case CHILDREN:
                if (feedId > 0) {
                    call = composition.childrenFeed(feedId, oldNextOffsetId);
                }
                break;
            case HASHTAG_BEST:
                if (!TextUtils.isEmpty(tag)) {
                    call = composition.searchFeedBest(oldNextOffsetId, tag);
                }
                break;
            case HASHTAG_URL:
                if (!TextUtils.isEmpty(tag)) {
                    call = composition.searchFeedUrl(query, oldNextOffsetId, tag);
                }
                break;
            case HASHTAG_RECENT:
                if (!TextUtils.isEmpty(tag)) {
                    call = composition.searchFeedRecent(oldNextOffsetId, tag);
                }
                break;
            case EFFECT:
                if (templateId != -1) {
                    call = composition.templateFeed(templateId, oldNextOffsetId);
                }
                break;
            case TAB:
            case CATEGORY:
                call = composition.urlFeed(this.url, oldNextOffsetId);
                break;
        }
        // A null call means the type has no case here or its required id or tag was missing.
        if (call == null) {
            throw new IllegalArgumentException("Bad FeedType");
        }

        retrofit2.Response response;
        try {
            response = call.execute();
        } catch (Exception ex) {
            // A transport failure on a first page of BEST, RECENT or TRENDING while the device is
            // online is reported as server high load; other failures are rethrown unchanged.
            if (isHighLoad(oldNextOffsetId)) {
                throw new HighLoadServerResponse(ex.getMessage());
            } else {
                throw ex;
            }
        }
        if (!response.isSuccessful()) {
            // HTTP 401 is checked before high load, so a 401 on a first page is never mapped to
            // HighLoadServerResponse.
            if (response.raw().code() == 401) {
                throw new UnauthorizedResponse(response);
            }
            if (isHighLoad(oldNextOffsetId)) {
                throw new HighLoadServerResponse(response);
            }
            throw new ErrorServerResponse(response);
        }
        List<CompositionAPI.Doc> bestCombos;
        // CHILDREN responses wrap the docs together with the original author, which is stored in
        // originalAuthor.
        if (feedType == FeedFragment.FeedType.CHILDREN) {
            CompositionAPI.ChildResult childResult = (CompositionAPI.ChildResult) response.body();
            originalAuthor = childResult.originalAuthor;
            bestCombos = childResult.feed;
        } else {
            bestCombos = (List<CompositionAPI.Doc>) response.body();
        }
        if (bestCombos == null) {
            throw new IllegalServerAnswer();
        }

        // On the first page, the stored combo is moved to the top of the feed
        if (oldNextOffsetId == null && comboId != null) {
            // Any copy of the stored combo in the page is removed before it is inserted at index
            // 0, so it appears once; when storage has no combo, the page is left as returned.
            CompositionAPI.Doc combo = ComboStorage.getCombo(comboId, context);
            if (combo != null) {
                for (Iterator<CompositionAPI.Doc> iterator = bestCombos.iterator(); iterator.hasNext(); ) {
                    if (comboId == iterator.next().id) {
                        iterator.remove();
                    }
                }
                bestCombos.add(0, combo);
            }
        }

        // The offset is taken before templates, duplicates and blocked users are filtered, so
        // paging advances past docs that are dropped below.
        final Long nextOffsetId = lastDocId(bestCombos);

        // Blocked users are not checked here, because removeBlockedUsers runs below after
        // endReached is decided.
        joinTemplateModels(getContext(), templateModels, bestCombos, false);
        logLoad();
        int docsCount = 0;
        HashSet<Long> docModelIds = null;
        // Docs already in the saved pages are dropped from the new page, and docsCount tells
        // RepeatModel.fillContentList how many docs come before this page.
        if (!UtilsCommon.isEmpty(savedList)) {
            docModelIds = new HashSet<>(savedList.size());
            for (TypedContent content : savedList) {
                if (content instanceof DocModel) {
                    docModelIds.add(content.id);
                    docsCount++;
                }
            }
            for (Iterator<CompositionAPI.Doc> iterator = bestCombos.iterator(); iterator.hasNext(); ) {
                final CompositionAPI.Doc doc = iterator.next();
                if (doc != null && docModelIds.contains(doc.id)) {
                    iterator.remove();
                }
            }
        }
        // Decided after deduplication but before blocked users are removed, so a page holding only
        // blocked docs is not treated as the end.
        endReached = UtilsCommon.isEmpty(bestCombos);

        bestCombos.size();

        BlockedContentSource.removeBlockedUsers(context, bestCombos);
        // A non-empty page emptied by removeBlockedUsers triggers the retry below.
        boolean allDocsBlocked = !endReached && UtilsCommon.isEmpty(bestCombos);
        bestCombos.size();
        List<TypedContent> result = DocModel.docListToModels(bestCombos, specialCombos);
        RepeatModel.fillContentList(result, repeatModels, docsCount);
        // Sorting applies only to the new page; the saved pages are prepended afterwards in their
        // existing order.
        Sorter.sortContent(context, result, sort, sortKey);

        if (!UtilsCommon.isEmpty(savedList)) {
            result.addAll(0, savedList);
        }

        final FeedResult feedResult = new FeedResult(result, nextOffsetId);
        // When every doc was blocked, the combined result becomes the old result and loadFeed
        // recurses with retryLoad set, requesting the page after nextOffsetId. For example, a page
        // ending at doc 500 with only blocked docs makes the next call request from 500.
        if (allDocsBlocked) {
            retryLoad = true;
            return loadFeed(composition, feedResult);
        }
        return feedResult;
    }

    /**
     * True only for a first page of BEST, RECENT or TRENDING when UtilsCommon.isOnline reports a
     * connection, so a failure without network is not reported as high load.
     */
    public final boolean isHighLoad(Long oldNextOffsetId) {
        if (oldNextOffsetId == null && (feedType == FeedFragment.FeedType.BEST || feedType == FeedFragment.FeedType.RECENT
                || feedType == FeedFragment.FeedType.TRENDING)) {
            final boolean highLoad = UtilsCommon.isOnline(getContext());
            return highLoad;
        }
        return false;
    }

    /**
     * Sends a composition_list_load event with the current feed type, which may differ from the
     * constructor's after a SERVER switch, and the tag as given.
     */
    public final void logLoad() {
        final Context context = getContext();
        final FeedFragment.FeedType feedType = this.feedType;
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticsManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putParam("feedType", feedType.toString());
        builder.putParam("tag", tag);
        manager.sendEvent("composition_list_load", builder.build(), false);
    }

    /**
     * Outside a paging retry, a content change also invalidates the config so the next load
     * re-reads it; during a retry the config is kept.
     */
    @Override
    public final void onContentChanged() {
        if (!retryLoad) configLoaded = false;
        super.onContentChanged();
    }

    /**
     * Unregisters the observer so a reset loader stops receiving doc notifications; onStartLoading
     * registers a new one.
     */
    @Override
    public final void onReset() {
        if (contentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        super.onReset();
    }

    /**
     * The null check registers one observer per start cycle, so repeated starts add no duplicates
     * until onReset clears it.
     */
    @Override
    public final void onStartLoading() {
        super.onStartLoading();
        if (contentObserver == null) {
            contentObserver = new DocChangeObserver();
            ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.registerContentObserver(docUri, true, contentObserver);
        }
    }

    /**
     * Turns doc change notifications into reloads: a Uri ending in a doc id refreshes just that
     * doc, anything else forces a full reload. Callbacks run on the main looper.
     */
    public class DocChangeObserver extends ContentObserver {
        public DocChangeObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        /**
         * Clearing retryLoad makes onContentChanged also reset configLoaded, and with no queued
         * ids the next load fetches a first page without the saved list.
         */
        @Override
        public final void onChange(boolean selfChange) {
            retryLoad = false;
            changedDocIds.clear();
            onContentChanged();
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            // ContentUris.parseId reads the last path segment, so a notification on d/123 queues
            // id 123; if parsing throws, the change falls back to a full reload.
            try {
                long id = ContentUris.parseId(uri);
                changedDocIds.add(id);
                onContentChanged();
            } catch (Throwable ex) {
                ex.printStackTrace();
                onChange(selfChange);
            }
        }
    }
}

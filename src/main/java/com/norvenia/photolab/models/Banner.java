package com.norvenia.photolab.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.domain.model.web.WebPageData;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A web banner placement ("on_launch", "postdownload", "pro_style"...): a web page from the banner
 * service shown in a WebView. The page is found with a HEAD request (banner id and etag headers),
 * then read from a cache file named after its etag, from a copy bundled in the assets
 * (banners/&lt;placement&gt;/&lt;etag&gt;.html) or downloaded with a GET request. What the last
 * answer said (id, etag, whether the placement is on) is kept per placement.
 */
public class Banner implements Parcelable {

    public static final String EXTRA = "banner";

    private static final String PREFS_NAME = "web_banners";
    private static final String ASSETS_DIR = "banners";
    private static final String ASSETS_URI_PREFIX = "file:///android_asset/";
    private static final String CACHE_DIR = "banners";
    private static final String BUILT_IN = "built_in";

    /**
     * Placements that may still show to users who bought pro: the pro tutorial and pages that sell
     * nothing.
     */
    private static final Set<String> PRO_APP_PLACEMENTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "pro_tutorial", "highload", "ai-drawing__guide", "ai-drawing__try-another")));

    /**
     * The pro state last seen by a banner with a context, for the checks that have none.
     */
    private static volatile boolean sProState;
    /**
     * Cache files by etag, as getCacheFile last gave them.
     */
    private static final Map<String, File> sCacheFiles = new ConcurrentHashMap<>();

    public final String placement;
    private final boolean preloaded;

    public Banner(String placement, Context context) {
        this.placement = placement;
        sProState = BillingWrapper.loadProState(context);
        BannerInfo info = getBannerInfo(context);
        this.preloaded = info != null && info.cacheFile != null && info.cacheFile.exists();
    }

    public String getPlacement() {
        return placement;
    }

    /**
     * Whether the placement's page was already downloaded to the cache when this banner was made.
     */
    public boolean isPreloaded() {
        return preloaded;
    }

    /**
     * What the banner service last said about a placement: its banner id, its etag and the
     * cache file for that etag.
     */
    public static final class BannerInfo {
        public final String id;
        public final String etag;
        public final File cacheFile;

        public BannerInfo(String id, String etag, File cacheFile) {
            this.id = id;
            this.etag = etag;
            this.cacheFile = cacheFile;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(String placement, String name) {
        return placement + "_" + name;
    }

    /**
     * Null until the service gave an etag for the placement.
     */
    public BannerInfo getBannerInfo(Context context) {
        SharedPreferences prefs = prefs(context);
        String etag = prefs.getString(key(placement, "etag"), null);
        if (TextUtils.isEmpty(etag)) {
            return null;
        }
        String id = prefs.getString(key(placement, "id"), null);
        return new BannerInfo(id, etag, getCacheFile(context, etag, BillingWrapper.loadProState(context)));
    }

    public String getId(Context context) {
        return prefs(context).getString(key(placement, "id"), null);
    }

    public void setIdAndEtag(Context context, String bannerId, String etag) {
        prefs(context).edit()
                .putString(key(placement, "id"), bannerId)
                .putString(key(placement, "etag"), etag)
                .apply();
    }

    /**
     * Moves a downloaded page into the cache file of its etag and remembers id and etag; the
     * placement is on again.
     */
    public void setIdEtagCache(Context context, String bannerId, String etag, File tmpFile) throws IOException {
        File cacheFile = getCacheFile(context, etag, BillingWrapper.loadProState(context));
        if (cacheFile == null) {
            throw new IOException("No cache dir for banner " + placement);
        }
        if (!loadFiles(this, tmpFile, cacheFile, context)) {
            throw new IOException("Can't store banner " + placement + " to " + cacheFile);
        }
        setIdAndEtag(context, bannerId, etag);
        setActiveToShow(context, true);
    }

    /**
     * Moves source to target (copying when a rename fails) and deletes source. True on success.
     */
    public static boolean loadFiles(Banner banner, File source, File target, Context context) {
        if (source == null || target == null || !source.exists()) {
            return false;
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        if (target.exists() && !target.delete()) {
            return false;
        }
        if (source.renameTo(target)) {
            return true;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
            return false;
        }
        source.delete();
        return true;
    }

    /**
     * The cache file of a page: etag named, apart for pro and free users. Null for an empty etag.
     */
    public static File getCacheFile(Context context, String etag, boolean proState) {
        if (TextUtils.isEmpty(etag)) {
            return null;
        }
        File dir = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR);
        String safeName = etag.replaceAll("[^A-Za-z0-9_\\-.]", "_");
        File file = new File(dir, (proState ? "pro_" : "") + safeName + ".html");
        sCacheFiles.put(etag, file);
        return file;
    }

    // ---------------------------------------------------------------------------------------------
    // On or off

    public boolean isActiveToShow(Context context) {
        return isActiveToShow(context, placement);
    }

    /**
     * A placement is on until the service answers 204 for it.
     */
    public static boolean isActiveToShow(Context context, String placement) {
        return prefs(context).getBoolean(key(placement, "active"), true);
    }

    public void setActiveToShow(Context context, boolean active) {
        prefs(context).edit().putBoolean(key(placement, "active"), active).apply();
    }

    /**
     * Preloaded are the placements of the config's preload order that may show to this user and
     * have a service url.
     */
    public boolean isActiveToPreload(Context context) {
        return checkAllowShowInProApp(this)
                && containsInPreloadOrder(context)
                && !TextUtils.isEmpty(buildHeadRequestUrl(context));
    }

    public boolean containsInPreloadOrder(Context context) {
        String[] order = Settings.getPlacementsPreloadOrder(context);
        if (order == null) {
            return false;
        }
        for (String each : order) {
            if (TextUtils.equals(each, placement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Banners that show a bundled page at once, skipping the service: when the settings say so for
     * this device and the page is bundled.
     */
    public boolean canShowEmbedded(Context context) {
        return Settings.canShowEmbedded(context) && hasAssetsFile(context);
    }

    public static boolean checkAllowShowInProApp(Banner banner) {
        return banner != null && checkAllowShowInProApp(banner.placement);
    }

    /**
     * Pro users see only the placements that sell nothing; the pro state is the last one a banner
     * saw.
     */
    public static boolean checkAllowShowInProApp(String placement) {
        return !TextUtils.isEmpty(placement) && (!sProState || PRO_APP_PLACEMENTS.contains(placement));
    }

    /**
     * After a banner was shown the placement is downloaded again, so the next banner the service
     * has for it is ready; shownBannerId is the banner that was shown.
     */
    public void preloadNext(Context context, String shownBannerId) {
        if (context == null || TextUtils.isEmpty(shownBannerId) || shownBannerId.contains(BUILT_IN)) {
            return;
        }
        if (isActiveToPreload(context)) {
            WebBannerPreloaderService.enqueue(context, placement);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Urls

    /**
     * The banner service url with the testing host when the app is switched to the testing
     * server.
     */
    public static String testProdDevLink(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return Utils.buildTestingUrl(context, url, RestClient.isUseTestServer(context));
    }

    public static Uri testProdDevLink(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        return Uri.parse(testProdDevLink(context, uri.toString()));
    }

    /**
     * The HEAD url of the placement on the configured banner service; null without one.
     */
    public String buildHeadRequestUrl(Context context) {
        String baseUrl = Settings.getWebProBannerBaseUrl(context);
        return TextUtils.isEmpty(baseUrl) ? null : buildHeadRequestUrl(context, baseUrl);
    }

    /**
     * baseUrl/&lt;placement&gt; with the device parameters, and for each "installed" parameter of
     * the placement 1 or 0 as its app is installed or not.
     */
    public String buildHeadRequestUrl(Context context, String baseUrl) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon().appendPath(placement);
        AnalyticsDeviceInfo.getInstance(context, null).appendParams(context, builder);
        Map<String, String> installed = Settings.getPlacementsInstalledParams(context, placement);
        if (installed != null) {
            PackageManager pm = context.getPackageManager();
            for (Map.Entry<String, String> entry : installed.entrySet()) {
                if (TextUtils.isEmpty(entry.getKey())) {
                    continue;
                }
                builder.appendQueryParameter(entry.getKey(), isInstalled(pm, entry.getValue()) ? "1" : "0");
            }
        }
        return builder.build().toString();
    }

    private static boolean isInstalled(PackageManager pm, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The GET url of one banner: the HEAD url's service path with id/&lt;bannerId&gt; in place of the
     * placement, and the same parameters.
     */
    public String buildGetRequestUrl(Context context, String headUrl, String bannerId) {
        Uri head = Uri.parse(headUrl);
        Uri.Builder builder = head.buildUpon().path(null);
        List<String> segments = head.getPathSegments();
        int count = segments.size();
        if (count > 0 && TextUtils.equals(segments.get(count - 1), placement)) {
            count--;
        }
        for (int i = 0; i < count; i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.appendPath("id").appendPath(bannerId).build().toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Bundled pages

    /**
     * The name of the page bundled for the placement (its first .html file), or null.
     */
    public static String getAssetsFileName(Context context, String placement) {
        try {
            String[] files = context.getAssets().list(ASSETS_DIR + "/" + placement);
            if (files != null) {
                Arrays.sort(files);
                for (String file : files) {
                    if (file.endsWith(".html")) {
                        return file;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    public static boolean hasAssetsFile(Context context, String placement, String etag) {
        if (TextUtils.isEmpty(etag)) {
            return false;
        }
        try (InputStream ignored = context.getAssets().open(ASSETS_DIR + "/" + placement + "/" + etag + ".html")) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean hasAssetsFile(Context context) {
        return getAssetsFileName(context, placement) != null;
    }

    /**
     * The assets path of the bundled page, or null.
     */
    public String buildAssetsFilePath(Context context) {
        String name = getAssetsFileName(context, placement);
        return name == null ? null : ASSETS_DIR + "/" + placement + "/" + name;
    }

    public String buildAssetsWebLink(Context context) {
        String path = buildAssetsFilePath(context);
        return path == null ? null : ASSETS_URI_PREFIX + path;
    }

    /**
     * The link of a page stored for an etag: its cache file as getCacheFile named it, else where
     * the placement's bundled copy would be.
     */
    public static String buildAssetsWebLink(String placement, String etag) {
        File file = etag != null ? sCacheFiles.get(etag) : null;
        if (file != null) {
            return Uri.fromFile(file).toString();
        }
        return ASSETS_URI_PREFIX + ASSETS_DIR + "/" + placement + "/" + etag + ".html";
    }

    /**
     * Marks the id of a banner read from the app's own copy (bundled or embedded), so it is not
     * taken for a fresh one from the service.
     */
    public static String modifyAssetsBannerId(String bannerId, WebPageData.WebPageSource source) {
        boolean local = source == WebPageData.WebPageSource.ASSETS || source == WebPageData.WebPageSource.EMBEDDED;
        return local ? markBuiltIn(bannerId) : bannerId;
    }

    /**
     * The id a page reports, marked as the app's own copy when the loaded page was one.
     */
    public static String modifyAssetsBannerId(String bannerId, String loadedBannerId) {
        if (loadedBannerId != null && loadedBannerId.contains(BUILT_IN)) {
            return TextUtils.isEmpty(bannerId) ? loadedBannerId : markBuiltIn(bannerId);
        }
        return TextUtils.isEmpty(bannerId) ? loadedBannerId : bannerId;
    }

    private static String markBuiltIn(String bannerId) {
        if (TextUtils.isEmpty(bannerId)) {
            return BUILT_IN;
        }
        return bannerId.contains(BUILT_IN) ? bannerId : bannerId + "_" + BUILT_IN;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return TextUtils.equals(placement, ((Banner) o).placement);
    }

    @Override
    public int hashCode() {
        return placement != null ? placement.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Banner{" + placement + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placement);
        UtilsCommon.writeBoolean(dest, preloaded);
    }

    protected Banner(Parcel in) {
        placement = in.readString();
        preloaded = UtilsCommon.readBoolean(in);
    }

    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel source) {
            return new Banner(source);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };
}

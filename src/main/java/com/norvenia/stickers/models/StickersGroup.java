/*
 * Holds one sticker pack: its name, icon URI, localized title JSON, content URIs and purchase
 * state. The display name is parsed from the title JSON for the device language and cached after
 * the first success. Icons load through Glide. RecentStub replaces the name and icon with fixed
 * resources.
 */
package com.norvenia.stickers.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.UriHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class StickersGroup {
    public final String groupName;
    public final Uri groupIcon;
    public final String title;
    /**
     * Mutable, and filled through add rather than the constructor.
     */
    public ArrayList<Uri> uris = new ArrayList<>();
    public final boolean loaded;
    private final String price;
    private final String apkIdSuffix;
    private String cacheName;
    public final boolean paid;
    public final boolean paidUp;
    public final boolean isNew;

    public StickersGroup(String groupName, Uri groupIcon, String title, boolean loaded, boolean paid, boolean paidUp,
                         String price, boolean isNew, String apkIdSuffix) {
        this.groupName = groupName;
        this.groupIcon = groupIcon;
        this.loaded = loaded;
        this.price = price;
        this.paid = paid;
        this.paidUp = paidUp;
        this.isNew = isNew;
        this.title = title;
        this.apkIdSuffix = apkIdSuffix;
    }

    public void add(Uri uri) {
        this.uris.add(uri);
    }

    public String getApkIdSuffix() {
        return apkIdSuffix;
    }

    public String getName(Context c) {
        // A null result is not cached, so a title that fails to parse is parsed again on each
        // call.
        return cacheName == null ? (cacheName = StickersGroup.getName(c, title)) : cacheName;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPaid(Context c) {
        // Also needs the purchase not already made and the "composite_pack" setting not disabled.
        return paid && !paidUp &&
                !StickSettings.isSettingDisabled(c, "composite_pack");
    }

    public boolean isPaidUp() {
        return paidUp;
    }

    public void setIcon(Context c, RequestManager r, ImageView imageView, boolean isBlack) throws Exception {
        // isBlack is unused here; the icon URI is resolved through UriHelper.resolvePreviewUri
        // before loading.
        r.load(UriHelper.resolvePreviewUri(c, groupIcon))
        .into(imageView);
    }

    public void setIcon(Context c, ImageView imageView, boolean isBlack) throws Exception {
        setIcon(c, Glide.with(c), imageView, isBlack);
    }

    public void setPriceText(TextView tv) {
        // A null or empty price falls back to the generic buy text.
        if (TextUtils.isEmpty(price)) {
            tv.setText(R.string.stickers_buy);
        } else {
            tv.setText(price);
        }
    }

    /**
     * Uses the locale's language as the key, with Brazilian Portuguese mapped to "pt-rBR", and
     * falls back to "en". Example: locale de with no "de" key reads "en". If "en" is also missing,
     * or the JSON is bad, the exception is caught and null is returned.
     */
    public static String getName(Context context, String titleAsJson) {
        String name = null;
        if (titleAsJson != null) {
            try {
                final String lang = context.getResources().getConfiguration().locale.getLanguage();
                final JSONObject jsonObject = new JSONObject(titleAsJson);
                final String enableLang;
                if ("pt".equals(lang)
                        && "BR".equals(context.getResources().getConfiguration().locale.getCountry())) {
                    enableLang = "pt-rBR";
                } else {
                    enableLang = lang;
                }
                if (jsonObject.has(enableLang)) {
                    name = jsonObject.getString(enableLang);
                } else {
                    name = jsonObject.getString("en");
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return name;
    }

    public static class RecentStub extends StickersGroup {

        public RecentStub() {
            // title is null, which is why getName is overridden.
            super("RecentStub", null, null, true, false, false, null, false, null);
        }

        @Override
        public String getName(Context c) {
            return c.getString(R.string.image_source_recent);
        }

        @Override
        public void setIcon(Context c, ImageView imageView, boolean isBlack) throws Exception{
            // Clearing first cancels any Glide load into this view, so it can't later replace the
            // resource image.
            Glide.with(c).clear(imageView);
            imageView.setImageResource(isBlack ? R.drawable.stckr_ic_recently_used_active : R.drawable.stckr_ic_recently_used);
        }
    }
}

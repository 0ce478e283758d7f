/*
 * Describes one processing template of content type "fx": its display data, processing settings,
 * per-photo aspect ratios, preview URLs and detection flags. It can be built from explicit values,
 * a database cursor row, a config Effect, a Parcel, or a copy of another model. Aspect strings are
 * split so that ';' separates per-photo sets and '|' separates alternatives inside a set. Most
 * fields are final; only variantSelection, consumedVariantSelection and forceEmotion change after
 * construction. writeToParcel and the Parcel constructor must keep exactly the same field order.
 */
package com.norvenia.photolab.models;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import unnamed.DetectionUtils;

/**
 * Registers with TypedContent under TYPE and is parcelled through the ClassLoaderCreator in
 * CREATOR, which hands the Parcel constructor a class loader.
 */
public class TemplateModel extends TypedContent implements Parcelable, TemplateIcons {

    public static final String TAG = UtilsCommon.getTag("TemplateModel");
    public static final int DEF_VERSION = 1;

    /**
     * Values of resultType; GIF and MP4 both count as animated in isAnimatedResult, while the
     * helpers below it each match only one.
     */
    public static final int RESULT_TYPE_JPEG = 0;
    public static final int RESULT_TYPE_GIF = 1;
    public static final int RESULT_TYPE_MP4 = 2;

    /**
     * IWS_DEFAULT is what getIWS falls back to when iws is missing or the chosen entry is empty.
     */
    public static final String IWS_DEFAULT = "web";
    public static final String IWS_CELEBS = "celebs";

    /**
     * Ids for synthetic templates; isFakeId treats the whole inclusive range from
     * SIMILAR_TEMPLATE_ID to LAST_FAKE_ID as fake, so any new id must stay at or below
     * LAST_FAKE_ID.
     */
    public static final int SIMILAR_TEMPLATE_ID = 900000001;
    public static final int CONSTRUCT_TEMPLATE_ID = 900000002;
    public static final int PHOTO_CHOOSER_TEMPLATE_ID = 900000003;
    public static final int KBD_GENERATE_EMOTIONS_TEMPLATE_ID = 900000004;
    public static final int KBD_GENERATE_STICKERS_TEMPLATE_ID = 900000005;
    public static final int WA_GENERATE_STICKERS_TEMPLATE_ID = 900000006;
    public static final int EDIT_MASK_TEMPLATE_ID = 900000007;
    public static final int DOLL_TEMPLATE_ID = 900000008;
    public static final int SND_GENERATE_STICKERS_TEMPLATE_ID = 900000009;
    public static final int SND_GENERATE_STICKERS_CLASSIFIER = 900000010;
    public static final int SD_VIDEO_FAKE_ID = 900000011;

    public static final int LAST_FAKE_ID = 900000099;

    /**
     * Aspect value 0 is used as the default wherever an aspect string or an Effect image is
     * missing; isOrigAsp uses Float.compare, so -0f does not match it.
     */
    public static final float ORIG_ASP = 0f;

    public final String title;
    public final boolean faceDetection;
    /**
     * Outer index is the photo or camera side, inner array holds the alternative aspects for that
     * side.
     */
    public final float[][] aspects;
    public final boolean animated;
    public final int maxPhotos;
    public final boolean isPro;
    public final String preview;
    public final String legacyId;
    public final int apiType;
    public final int resultType;
    public final boolean isNew;
    public final String tutorial;
    public final String faceFilter;
    public final int version;
    /**
     * One entry per camera facing, read by getIWS; null when the source string was empty.
     */
    public final String[] iws;
    public final String processingUrl;

    public final String originalUrl;
    public final float originalAspect;

    public final String resultUrl;
    public final float resultAspect;
    public final String resultPreviewVideoUrl;

    public final String thumbnailUrl;
    public final float thumbnailAspect;

    public final boolean isWebTabDefault;

    public final TemplateFlags flags;

    public final Bundle extraParams;

    /**
     * True only in the free version and only when the pricing type is not "free"; a null type
     * counts as not free because "free".equals(null) is false.
     */
    public static boolean isPro(Context context, String type){
        return Utils.isFreeVersion(context) && TemplateModel.isNotFree(type);
    }

    public static boolean isNotFree(String type) {
        return !"free".equals(type);
    }

    /**
     * Stops at the first model whose id is in the fake range; an empty list gives false.
     */
    public static boolean hasFakeId(List<? extends TemplateModel> models) {
        for (TemplateModel model : models) {
            if (isFakeId(model.id)) return true;
        }
        return false;
    }

    public static boolean isFakeId(long id) {
        return (id >= SIMILAR_TEMPLATE_ID && id <= LAST_FAKE_ID);
    }

    public static boolean isOrigAsp(float asp) {
        return Float.compare(asp, ORIG_ASP) == 0;
    }

    /**
     * Lenient parse: "1|0.75;1.33" gives {{1, 0.75}, {1.33}}, and an empty string gives {{0}}. Any
     * parse failure drops the whole result, valid sets included, back to {{0}}.
     */
    public static float[][] parseAspects(String aspectsSet) {
        if (TextUtils.isEmpty(aspectsSet)) {
            return new float[][]{{ORIG_ASP}};
        }

        try {

            String[] set = UtilsCommon.contains(aspectsSet, ';') ? aspectsSet.split(";") : new String[]{aspectsSet};
            float[][] res = new float[set.length][];
            for (int j = 0; j < set.length; j++) {
                String aspects = set[j];
                // An empty middle segment, as in "1;;2", yields ORIG_ASP for that photo;
                // String.split drops trailing empty strings, so "1;" gives a single set.
                if (TextUtils.isEmpty(aspects)) {
                    res[j] = new float[]{ORIG_ASP};
                    continue;
                }
                if (UtilsCommon.contains(aspects, '|')) {
                    String[] parts = aspects.split("\\|");
                    res[j] = new float[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        res[j][i] = Float.parseFloat(parts[i]);
                    }
                } else {
                    res[j] = new float[]{Float.parseFloat(aspects)};
                }
            }
            return res;

        } catch (Throwable e) {
            e.printStackTrace();
            return new float[][]{{ORIG_ASP}};
        }
    }

    /**
     * Strict parse that returns null instead of a default. "1|0.75;1.5" with maxPhotos 2 gives
     * {{1, 0.75}, {1.5}}, the same string with maxPhotos 3 gives null, and "6" gives null because
     * it is outside the range 0.2 to 5.
     */
    public static float[][] paranoiсParseAspects(String aspectsSet, Integer maxPhotos) {
        if (TextUtils.isEmpty(aspectsSet)) {
            return null;
        }

        try {

            final String[] splitAspects = UtilsCommon.contains(aspectsSet, ';') ?
                    aspectsSet.split(";") : new String[]{aspectsSet};


            // A single set is accepted whatever maxPhotos is, even null; several sets must match
            // maxPhotos exactly.
            if (splitAspects.length != 1) {
                if (maxPhotos == null || splitAspects.length != maxPhotos) {
                    return null;
                }
            }

            final float[][] res = new float[splitAspects.length][];
            for (int j = 0; j < splitAspects.length; j++) {
                String aspects = splitAspects[j];
                if (TextUtils.isEmpty(aspects)) {
                    return null;
                }
                if (UtilsCommon.contains(aspects, '|')) {
                    final String[] parts = aspects.split("\\|");
                    // Each set may hold one to three alternatives; "|" splits into zero parts and
                    // is rejected here, while an empty part such as in "|1" makes parseFloat throw
                    // and ends in the catch.
                    if (!(parts.length >= 1 && parts.length <= 3)) {
                        return null;
                    }
                    res[j] = new float[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        final float asp = Float.parseFloat(parts[i]);
                        // NaN fails both comparisons, so it is rejected along with values outside
                        // 0.2 to 5 inclusive.
                        if (!(asp >= 0.2f && asp <= 5f)) {
                            return null;
                        }
                        res[j][i] = asp;
                    }
                } else {
                    final float asp = Float.parseFloat(aspects);
                    if (!(asp >= 0.2f && asp <= 5f)) {
                        return null;
                    }
                    res[j] = new float[]{asp};
                }
            }
            return res;

        } catch (Throwable e) {
            // Logs the raw input and reports it through AnalyticsUtils.recordCrash before
            // returning null.
            final String msg = "aspectsSetToParse: \"" + aspectsSet + "\"";
            Log.e(TAG, msg, e);
            AnalyticsUtils.recordCrash(null, msg, e);
            return null;
        }
    }

    /**
     * "celebs|web" gives {"celebs", "web"}; an empty string gives null, which getIWS turns into
     * IWS_DEFAULT.
     */
    private static String[] parseIWS(String iws) {
        if (TextUtils.isEmpty(iws)) return null;
        try {
            return iws.contains("|") ? iws.split("\\|") : new String[]{iws};
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * While set, its templateName replaces legacyId in getProcessingLegacyId and the id in
     * getAnalyticId; both selections travel through the Parcel, the copy constructor, equals and
     * hashCode.
     */
    public ProcessingVariantSelection variantSelection;
    public ProcessingVariantSelection consumedVariantSelection;
    /**
     * Only filled from a Parcel in this class, but it is written back, compared and hashed like
     * the other fields.
     */
    public String forceEmotion;

    public String getProcessingLegacyId() {
        if (hasSelectedVariant()) {
            return getSelectedVariantTemplateName();
        }
        return legacyId;
    }

    private boolean hasSelectedVariant() {
        return variantSelection != null;
    }

    private String getSelectedVariantTemplateName() {
        return hasSelectedVariant() ? variantSelection.templateName : null;
    }

    public String getAnalyticId() {
        if (hasSelectedVariant()) {
            return getSelectedVariantTemplateName();
        }
        return String.valueOf(id);
    }

    /**
     * Throws AssertionError when aspects is null, empty, or holds a null or empty set. The arrays
     * and the Bundle are stored as passed, without copying.
     */
    public TemplateModel(long id, String title, boolean faceDetection, int maxPhotos, float[][] aspects,
                         boolean animated, boolean isPro, String preview, String legacyId, int apiType,
                         int resultType, boolean isNew, String tutorial, String faceFilter, int version,
                         String[] iws, String originalUrl, float originalAspect, String resultUrl,
                         float resultAspect, String resultPreviewVideoUrl, String thumbnailUrl,
                         float thumbnailAspect, String processingUrl, boolean isWebTabDefault,
                         TemplateFlags flags, Bundle extraParams) {
        super(id, TYPE);
        if (!checkAspects(aspects)) {
            throw new AssertionError();
        }

        this.title = title;
        this.faceDetection = faceDetection;
        this.aspects = aspects;
        this.animated = animated;
        this.maxPhotos = maxPhotos;
        this.isPro = isPro;
        this.preview = preview;
        this.legacyId = legacyId;
        this.apiType = apiType;
        this.resultType = resultType;
        this.isNew = isNew;
        this.tutorial = tutorial;
        this.faceFilter = faceFilter;
        this.version = version;
        this.iws = iws;
        this.processingUrl = processingUrl;

        this.originalUrl = originalUrl;
        this.originalAspect = originalAspect;
        this.resultUrl = resultUrl;
        this.resultAspect = resultAspect;
        this.resultPreviewVideoUrl = resultPreviewVideoUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.thumbnailAspect = thumbnailAspect;

        this.isWebTabDefault = isWebTabDefault;

        this.flags = flags;

        this.extraParams = extraParams;
    }

    /**
     * Reads one row through the column positions in columnIndex. Aspects and iws go through the
     * lenient parsers, isWebTabDefault is false, and extraParams and both selections stay null.
     */
    public TemplateModel(Context context, Cursor cursor, ColumnIndex.Fx columnIndex) {
        super(cursor.getLong(columnIndex.idIndex), TYPE);

        this.title = cursor.getString(columnIndex.titleIndex);
        this.faceDetection = cursor.getInt(columnIndex.faceDetectionIndex) != 0;
        this.animated = cursor.getInt(columnIndex.isAnimatedIndex) != 0;
        this.maxPhotos = cursor.getInt(columnIndex.maxPhotosIndex);
        // A negative pricingIndex means the query has no pricing column, and the template is then
        // never pro.
        this.isPro = columnIndex.pricingIndex >= 0 &&
                isPro(context, cursor.getString(columnIndex.pricingIndex));
        this.aspects = parseAspects(cursor.getString(columnIndex.aspectsIndex));
        this.preview = cursor.getString(columnIndex.previewIndex);
        this.legacyId = cursor.getString(columnIndex.legacyIdIndex);
        this.apiType = cursor.getInt(columnIndex.apiTypeIndex);
        this.resultType = cursor.getInt(columnIndex.resultTypeIndex);
        this.isNew = cursor.getInt(columnIndex.isNewIndex) != 0;
        this.tutorial = cursor.getString(columnIndex.tutorialIndex);
        this.faceFilter = cursor.getString(columnIndex.faceFilterIndex);
        this.version = cursor.getInt(columnIndex.versionIndex);
        this.iws = parseIWS(cursor.getString(columnIndex.iwsIndex));
        this.processingUrl = cursor.getString(columnIndex.processingUrlIndex);

        this.originalUrl = cursor.getString(columnIndex.originalUrlIndex);
        this.originalAspect = cursor.getFloat(columnIndex.originalAspIndex);
        this.resultUrl = cursor.getString(columnIndex.resultUrlIndex);
        this.resultAspect = cursor.getFloat(columnIndex.resultAspIndex);
        this.resultPreviewVideoUrl = cursor.getString(columnIndex.resultVideoUrlIndex);
        this.thumbnailUrl = cursor.getString(columnIndex.thumbnailUrlIndex);
        this.thumbnailAspect = cursor.getFloat(columnIndex.thumbnailAspIndex);

        this.isWebTabDefault = false;

        this.flags = new TemplateFlags(cursor, columnIndex);

        this.extraParams = null;
    }

    /**
     * A step matches only when its number equals this template's id.
     */
    public boolean hasStepId(int stepId) {
        return stepId == id;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the aspect sets come as a count
     * followed by that many float arrays, so a change on one side must be mirrored on the other.
     */
    public TemplateModel(Parcel in, ClassLoader classLoader) {
        super(in.readLong(), TYPE);

        title = in.readString();
        faceDetection = UtilsCommon.readBoolean(in);
        maxPhotos = in.readInt();
        int len = in.readInt();
        this.aspects = new float[len][];
        for (int i = 0; i < len; i++) {
            aspects[i] = in.createFloatArray();
        }
        // A parcel with zero sets, or with a set written as a null array, fails here with
        // AssertionError.
        if (!checkAspects(aspects)) {
            throw new AssertionError();
        }
        animated = UtilsCommon.readBoolean(in);
        isPro = UtilsCommon.readBoolean(in);
        preview = in.readString();
        legacyId = in.readString();
        apiType = in.readInt();
        resultType = in.readInt();
        // forceEmotion sits between resultType and isNew both here and in writeToParcel.
        forceEmotion = in.readString();
        isNew = UtilsCommon.readBoolean(in);
        tutorial = in.readString();
        faceFilter = in.readString();
        version = in.readInt();
        iws = in.createStringArray();
        processingUrl = in.readString();

        originalUrl = in.readString();
        originalAspect = in.readFloat();
        resultUrl = in.readString();
        resultAspect = in.readFloat();
        resultPreviewVideoUrl = in.readString();
        thumbnailUrl = in.readString();
        thumbnailAspect = in.readFloat();

        isWebTabDefault = UtilsCommon.readBoolean(in);

        flags = in.readParcelable(TemplateFlags.class.getClassLoader());

        variantSelection = in.readParcelable(ProcessingVariantSelection.class.getClassLoader());
        consumedVariantSelection = in.readParcelable(ProcessingVariantSelection.class.getClassLoader());
        // Uses the supplied loader so Parcelable values inside the Bundle can be resolved.
        extraParams = in.readBundle(classLoader);
    }

    /**
     * Accepts only a non-empty outer array whose sets are all non-null and non-empty.
     */
    private static boolean checkAspects(float[][] aspects) {
        if (UtilsCommon.isEmptyArray(aspects)) {
            return false;
        }
        for (float[] aspect : aspects) {
            if (aspect == null || aspect.length == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passed to super by every constructor except the copy constructor, which reuses src.type.
     */
    private static final String TYPE = "fx";
    public static final String EXTRA = TemplateModel.class.getSimpleName();

    public static final Parcelable.ClassLoaderCreator<TemplateModel> CREATOR = new Parcelable.ClassLoaderCreator<TemplateModel>() {
        @Override
        public TemplateModel createFromParcel(Parcel source, ClassLoader loader) {
            // Falls back to this class's loader when the framework passes none, so extraParams is
            // always read with a non-null loader.
            return new TemplateModel(source, loader == null ? TemplateModel.class.getClassLoader() : loader);
        }

        @Override
        public TemplateModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public TemplateModel[] newArray(int size) {
            return new TemplateModel[size];
        }
    };

    /**
     * Shallow copy: aspects, iws, flags, extraParams and the selections are shared with src, and
     * aspects is not re-checked.
     */
    public TemplateModel(TemplateModel src) {
        super(src.id, src.type);
        this.title = src.title;
        this.faceDetection = src.faceDetection;
        this.aspects = src.aspects;
        this.animated = src.animated;
        this.maxPhotos = src.maxPhotos;
        this.isPro = src.isPro;
        this.preview = src.preview;
        this.legacyId = src.legacyId;
        this.apiType = src.apiType;
        this.resultType = src.resultType;
        this.isNew = src.isNew;
        this.tutorial = src.tutorial;
        this.faceFilter = src.faceFilter;
        this.version = src.version;
        this.iws = src.iws;
        this.processingUrl = src.processingUrl;

        this.originalUrl = src.originalUrl;
        this.originalAspect = src.originalAspect;
        this.resultUrl = src.resultUrl;
        this.resultAspect = src.resultAspect;
        this.resultPreviewVideoUrl = src.resultPreviewVideoUrl;
        this.thumbnailUrl = src.thumbnailUrl;
        this.thumbnailAspect = src.thumbnailAspect;

        this.isWebTabDefault = src.isWebTabDefault;

        this.flags = src.flags;
        this.variantSelection = src.variantSelection;
        this.consumedVariantSelection = src.consumedVariantSelection;
        this.extraParams = src.extraParams;
    }

    /**
     * Maps a config Effect: a null title becomes "", and a missing original, result or thumbnail
     * gives a null URL and ORIG_ASP as its aspect.
     */
    public TemplateModel(Context context, Effect effect) {
        super(effect.id, TYPE);

        this.title = effect.title != null ? effect.title.getJson() : "";
        this.faceDetection = effect.faceDetection != 0;
        this.animated = effect.animated != 0;
        this.maxPhotos = effect.mphotos;
        this.isPro = isPro(context, effect.type);
        this.aspects = parseAspects(effect.getAspect());
        this.preview = effect.preview;
        this.legacyId = effect.legacyId;
        this.apiType = effect.apiType;
        this.resultType = effect.resultType;
        this.isNew = effect.isNew;
        this.tutorial = effect.tutorial;
        this.faceFilter = effect.faceFilter;
        this.version = effect.version;
        this.iws = parseIWS(effect.getIws());
        this.processingUrl = effect.processingUrl;

        this.originalUrl = effect.original != null ? effect.original.url : null;
        this.originalAspect = effect.original != null ? effect.original.getAspect() : ORIG_ASP;
        this.resultUrl = effect.result != null ? effect.result.url : null;
        this.resultAspect = effect.result != null ? effect.result.getAspect() : ORIG_ASP;
        this.resultPreviewVideoUrl = effect.result != null ? effect.result.urlVideo : null;
        // Thumbnail presence is decided by effect.hasThumbnail(), not by a null check on
        // effect.thumbnail.
        final boolean hasThumbnail = effect.hasThumbnail();
        this.thumbnailUrl = hasThumbnail ? effect.thumbnail.url : null;
        this.thumbnailAspect = hasThumbnail ? effect.thumbnail.getAspect() : ORIG_ASP;

        this.isWebTabDefault = false;

        this.flags = new TemplateFlags(effect);

        this.extraParams = null;
    }

    @Override
    public boolean isValid() {
        // On top of the base checks, a template also needs a non-empty legacyId.
        return super.isValid() && !TextUtils.isEmpty(legacyId);
    }

    public boolean isMultiTemplate() {
        return maxPhotos > 1;
    }

    public boolean isOriginalAsp() {
        return flags.originalAsp;
    }

    /**
     * The per-side set is used only when there are at least as many sets as maxPhotos and the
     * index is in range. With maxPhotos 2 and {{1},{0.75}}, side 1 gives {0.75}; with maxPhotos 3
     * and the same sets, side 1 gives {1}.
     */
    public float[] getAspectInMaxPhoto(int cameraSide) {
        if (aspects.length >= maxPhotos && Utils.isValidArrayIndex(cameraSide, aspects)) {
            return aspects[cameraSide];
        }
        return aspects[0];
    }

    /**
     * Out-of-range sides get the last set, so with two sets side 5 gives aspects[1]; this relies
     * on aspects holding at least one set.
     */
    public float[] getAspectOrLast(int cameraSide) {
        if (Utils.isValidArrayIndex(cameraSide, aspects)) {
            return aspects[cameraSide];
        }
        return aspects[aspects.length - 1];
    }

    /**
     * Only the result image has a known aspect; any other URL is treated as square (1).
     * TextUtils.equals treats two nulls as equal, so a null url matches a null resultUrl.
     */
    public float getPreviewAspect(String url) {
        return TextUtils.equals(url, resultUrl)
                ? Utils.sanitizeScale(resultAspect)
                : 1f;
    }

    /**
     * Prefers the thumbnail aspect when url is the non-empty thumbnailUrl, otherwise defers to
     * getPreviewAspect.
     */
    public float getThumbnailAspect(String url) {
        return !TextUtils.isEmpty(thumbnailUrl) && TextUtils.equals(url, thumbnailUrl)
                ? Utils.sanitizeScale(thumbnailAspect)
                : getPreviewAspect(url);
    }

    /**
     * resultUrl is shown only when it is non-empty and Settings.withOriginalTemplateStyle is on;
     * otherwise preview is used.
     */
    public String getPreviewUrl(Context context) {
        return (TextUtils.isEmpty(resultUrl) || !Settings.withOriginalTemplateStyle(context) ? preview : resultUrl);
    }

    /**
     * Uses thumbnailUrl under the same two conditions, otherwise falls back through getPreviewUrl.
     */
    public String getThumbnailUrl(Context context) {
        return (TextUtils.isEmpty(thumbnailUrl) || !Settings.withOriginalTemplateStyle(context) ? getPreviewUrl(context) : thumbnailUrl);
    }

    public boolean isVariants() {
        return flags.variants;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ResultType {
    }

    /**
     * The flags parameter shadows the field, so this.flags is the TemplateFlags value and flags is
     * the Parcel write flag.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        UtilsCommon.writeBoolean(dest, this.faceDetection);
        dest.writeInt(this.maxPhotos);
        // The count lets the Parcel constructor size the outer array before reading each set.
        dest.writeInt(aspects.length);
        for (float[] arr : aspects) {
            dest.writeFloatArray(arr);
        }
        UtilsCommon.writeBoolean(dest, this.animated);
        UtilsCommon.writeBoolean(dest, this.isPro);
        dest.writeString(this.preview);
        dest.writeString(this.legacyId);
        dest.writeInt(this.apiType);
        dest.writeInt(this.resultType);
        dest.writeString(this.forceEmotion);
        UtilsCommon.writeBoolean(dest, this.isNew);
        dest.writeString(this.tutorial);
        dest.writeString(this.faceFilter);
        dest.writeInt(this.version);
        dest.writeStringArray(this.iws);
        dest.writeString(this.processingUrl);

        dest.writeString(this.originalUrl);
        dest.writeFloat(this.originalAspect);
        dest.writeString(this.resultUrl);
        dest.writeFloat(this.resultAspect);
        dest.writeString(this.resultPreviewVideoUrl);
        dest.writeString(this.thumbnailUrl);
        dest.writeFloat(this.thumbnailAspect);

        UtilsCommon.writeBoolean(dest, this.isWebTabDefault);

        dest.writeParcelable(this.flags, flags);

        dest.writeParcelable(this.variantSelection, flags);
        dest.writeParcelable(this.consumedVariantSelection, flags);

        dest.writeBundle(this.extraParams);
    }

    /**
     * Returns true only for a pro template in the free version when shown from a BaseActivity,
     * after calling isPlacementBlocked("proeffect"); any other Activity gets false.
     */
    public boolean isLockedWithGoProBanner(Activity context) {
        if (this.isPro && Utils.isFreeVersion(context) && context instanceof BaseActivity) {
            ((BaseActivity) context).isPlacementBlocked("proeffect");
            return true;
        }

        return false;
    }

    /**
     * Replaces any current selection; passing null clears it.
     */
    public void setSelectedVariant(int appWidgetId, ProcessingVariantSelection variantSelection) {
        this.variantSelection = variantSelection;
    }

    /**
     * Without a selection the source array is returned unchanged.
     */
    public ImageProcessModel[] addSelectedVariantImages(ImageProcessModel[] source) {
        if (variantSelection != null) {
            return variantSelection.addSelectedVariantImages(source);
        }
        return source;
    }

    /**
     * Only a one-shot selection is consumed: its masks, if any, are put into arguments under
     * Mask.EXTRA, and the selection moves to consumedVariantSelection, so later calls to
     * getProcessingLegacyId and getAnalyticId go back to legacyId and id.
     */
    public void clearOneShootSelectedVariant(Bundle arguments) {
        if (variantSelection != null && variantSelection.isOneShootSelection()) {
            if (arguments != null && !UtilsCommon.isEmptyList(variantSelection.masks)) {
                arguments.putParcelableArrayList(Mask.EXTRA, variantSelection.masks);
            }
            consumedVariantSelection = variantSelection;
            variantSelection = null;
        }
    }

    /**
     * Builds the Bundle stored in extraParams; build returns the same Bundle each time, so setters
     * called after build also change Bundles already handed out.
     */
    public static class ExtraParamsBuilder {
        public static final String EXTRA_WEB_TAB_SEARCH_QUERY = "web_tab_search_query";

        private final Bundle mBundle = new Bundle();

        public ExtraParamsBuilder setWebTabSearchQuery(String query) {
            mBundle.putString(EXTRA_WEB_TAB_SEARCH_QUERY, query);
            return this;
        }

        public Bundle build() {
            return mBundle;
        }
    }

    /**
     * Null when the template has no extras or the query was never set.
     */
    public String getWebTabSearchQuery() {
        return extraParams == null ? null : extraParams.getString(ExtraParamsBuilder.EXTRA_WEB_TAB_SEARCH_QUERY);
    }

    public boolean has18ageWarning() {
        return flags.age18;
    }

    public boolean hasNationsWarning() {
        return flags.un;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface IwsType {
    }

    /**
     * With iws {"celebs", "web"}, facing 1 gives "web" and facing 3 falls back to the last entry,
     * "web"; a null or empty array, or an empty chosen entry, gives IWS_DEFAULT.
     */
    public String getIWS(int cameraFacing) {
        if (UtilsCommon.isEmptyArray(iws)) {
            return IWS_DEFAULT;
        }
        String iws = this.iws.length > cameraFacing ? this.iws[cameraFacing] : this.iws[this.iws.length - 1];
        return !TextUtils.isEmpty(iws) ? iws : IWS_DEFAULT;
    }

    public boolean isIWSTabDefault() {
        return isWebTabDefault;
    }

    public boolean isAnimatedResult() {
        return resultType == RESULT_TYPE_GIF || resultType == RESULT_TYPE_MP4;
    }

    public boolean isGifResult() {
        return resultType == RESULT_TYPE_GIF;
    }

    public boolean isVideoResult() {
        return resultType == RESULT_TYPE_MP4;
    }

    @Override
    public boolean hasFaceDetection() {
        return faceDetection;
    }

    @Override
    public boolean isSkyChanger() {
        return flags.isSkyChanger;
    }

    @Override
    public boolean hasFigureDetection() {
        return flags.figureDetection;
    }

    @Override
    public boolean hasAnimalDetection() {
        return flags.animalDetection;
    }

    @Override
    public boolean hasCatDetection() {
        return flags.catDetection;
    }

    @Override
    public boolean hasDogDetection() {
        return flags.dogDetection;
    }

    @Override
    public boolean hasHairDetection() {
        return flags.hairDetection;
    }

    /**
     * Final, so subclasses cannot change it; the answer comes from DetectionUtils.hasAnyDetection
     * with this model.
     */
    @Override
    public final boolean hasAnyAnimalDetection() {
        return DetectionUtils.hasAnyDetection(this);
    }

    @Override
    public boolean hasClothesDetection() {
        return flags.clothesDetection;
    }

    /**
     * Always null in this class.
     */
    public String getCelebModeQuery() {
        return null;
    }

    @Override
    public boolean hasSound() {
        return flags.hasSound;
    }

    /**
     * True for either the web-processing or the web-post-processing API type id.
     */
    public boolean containsWebProcessing() {
        return apiType == ProcessingModel.ApiType.WEB_PROCESSING.getId() ||
                apiType == ProcessingModel.ApiType.WEB_POST_PROCESSING.getId();
    }

    /**
     * After super.equals, compares every field, including the mutable selections and forceEmotion,
     * so equality can change after setSelectedVariant or clearOneShootSelectedVariant; aspects are
     * compared deeply.
     */
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        TemplateModel model = (TemplateModel) o;
        return faceDetection == model.faceDetection &&
                animated == model.animated &&
                maxPhotos == model.maxPhotos &&
                isPro == model.isPro &&
                apiType == model.apiType &&
                resultType == model.resultType &&
                isNew == model.isNew &&
                version == model.version &&
                isWebTabDefault == model.isWebTabDefault &&
                Float.compare(model.originalAspect, originalAspect) == 0 &&
                Float.compare(model.resultAspect, resultAspect) == 0 &&
                Float.compare(model.thumbnailAspect, thumbnailAspect) == 0 &&
                title.equals(model.title) &&
                Arrays.deepEquals(aspects, model.aspects) &&
                Objects.equals(preview, model.preview) &&
                Objects.equals(legacyId, model.legacyId) &&
                Objects.equals(forceEmotion, model.forceEmotion) &&
                Objects.equals(tutorial, model.tutorial) &&
                Objects.equals(faceFilter, model.faceFilter) &&
                Arrays.equals(iws, model.iws) &&
                Objects.equals(processingUrl, model.processingUrl) &&
                Objects.equals(originalUrl, model.originalUrl) &&
                Objects.equals(resultUrl, model.resultUrl) &&
                Objects.equals(resultPreviewVideoUrl, model.resultPreviewVideoUrl) &&
                Objects.equals(thumbnailUrl, model.thumbnailUrl) &&
                Objects.equals(variantSelection, model.variantSelection) &&
                Objects.equals(consumedVariantSelection, model.consumedVariantSelection) &&
                Objects.equals(extraParams, model.extraParams) &&
                flags.equals(model.flags);
    }

    /**
     * The arrays are hashed separately because Objects.hash would use their identity hashes, which
     * would break the equals contract for deep-equal aspects and iws.
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(title, faceDetection, animated, maxPhotos,
                isPro, preview, legacyId, apiType, resultType, forceEmotion, isNew, tutorial,
                faceFilter, version, isWebTabDefault, processingUrl, originalUrl, originalAspect,
                resultUrl, resultAspect, resultPreviewVideoUrl, thumbnailUrl, thumbnailAspect,
                variantSelection, consumedVariantSelection, extraParams, flags);
        result = 31 * result + Arrays.deepHashCode(aspects);
        result = 31 * result + Arrays.hashCode(iws);
        return result;
    }

    /**
     * Returns null for a missing or non-positive size and the full frame (0, 0, 1, 1) when the
     * flags ask for the original aspect. Otherwise it takes the set for the camera side, picks the
     * entry Utils.findClosestIndex returns for width / height (1200x900 gives 1.333), and passes
     * it to Utils.getCenterCropRect.
     */
    public RectF getBestCrop(int cameraFacing, Size size) {
        if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0) return null;
        if (isOriginalAsp()) return new RectF(0, 0, 1, 1);

        float[] aspects = getAspectInMaxPhoto(cameraFacing);
        int width = size.getWidth();
        int height = size.getHeight();
        int asp = width > 0 && height > 0 ? Utils.findClosestIndex((float) width / height, aspects) : -1;
        // An index outside the chosen set, including -1, yields no crop.
        if (asp < 0 || asp >= aspects.length) return null;

        return Utils.getCenterCropRect(size, aspects[asp]);
    }
}

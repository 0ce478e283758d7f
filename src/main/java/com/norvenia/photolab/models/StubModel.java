/*
 * Builds placeholder template models and fills in fixed defaults for every field the caller does
 * not supply. The public constructors chain down to one that passes a complete TemplateModel
 * argument list, using the title JSON {"en": "StubModel"}, version 1, aspect values of 1f and an
 * empty preview. Builder collects each value separately and hands them to the private constructor,
 * which forwards them to TemplateModel in the same order. Several Builder fields feed parameters
 * with different names, so the mapping in build needs care when fields are added.
 */
package com.norvenia.photolab.models;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class StubModel extends TemplateModel {

    /**
     * A single aspect group that holds only 0; it is the default for the short constructors and
     * for Builder.
     */
    public static final float[][] NO_ASP = new float[][]{{0}};
    /**
     * A single aspect group offering three ratios.
     */
    public static final float[][] DEFAULT_ASP = new float[][]{{0.75F, 1.00F, 1.33F}};

    /**
     * Uses one photo and NO_ASP aspects.
     */
    public StubModel(long id, @NonNull String legacyId) {
        this(id, legacyId, NO_ASP);
    }

    /**
     * Defaults to one photo, no face detection, no iws, no web tab default and no extras.
     */
    public StubModel(long id, @NonNull String legacyId, float[][] aspects) {
        this(id, legacyId, 1, aspects, false, null, false, null);
    }

    public StubModel(long id, @NonNull String legacyId, int maxPhotos, float[][] aspects,
                     boolean useFaceDetection, @Nullable String[] iws,
                     boolean webTabDefault, @Nullable Bundle extraParams) {
        // Defaults the ads flags to TemplateFlags.EMPTY_FLAGS.
        this(id, legacyId, maxPhotos, aspects, useFaceDetection, iws, webTabDefault, extraParams,
                TemplateFlags.EMPTY_FLAGS);
    }

    public StubModel(long id, @NonNull String legacyId, int maxPhotos, float[][] aspects,
                     boolean useFaceDetection, @Nullable String[] iws,
                     boolean webTabDefault, @Nullable Bundle extraParams,
                     @NonNull TemplateFlags ads) {
        // Arguments follow the private constructor's order: animated and haveOptions are false,
        // preview is "", apiType and type are 0, isNew is false, tutorial and faceFilterJson are
        // null, and version is 1. originalImageUrl, modelUrl, previewVideoUrl, resultPreviewUrl
        // and processingUrl are null, and the original, result and preview aspects are all 1f.
        super(id, "{\"en\": \"StubModel\"}", useFaceDetection, maxPhotos, aspects,
                false, false, "", legacyId, 0, 0, false,
                null, null, 1, iws, null, 1f, null, 1f, null,
                null, 1f, null, webTabDefault, ads, extraParams);
    }

    /**
     * Full argument list, called only from Builder.build, which passes every value to
     * TemplateModel unchanged.
     */
    private StubModel(long id, @NotNull String title, boolean useFaceDetection, int maxPhotos,
                      float[][] aspects, boolean animated, boolean haveOptions, @NotNull String preview,
                      @NotNull String legacyId, int apiType, int type, boolean isNew, @NotNull String tutorial, @NotNull String faceFilterJson,
                      int version, @Nullable String[] iws,
                      @NotNull String originalImageUrl, float originalAspect,
                      @NotNull String modelUrl, float resultMlAspect,
                      @NotNull String previewVideoUrl,
                      @NotNull String resultPreviewUrl, float resultMlPreviewAspect,
                      @NotNull String processingUrl,
                      boolean webTabDefault, @Nullable TemplateFlags disabledAds,
                      @Nullable Bundle extraParams) {
        super(id, title, useFaceDetection, maxPhotos, aspects, animated, haveOptions, preview,
                legacyId, apiType, type, isNew, tutorial, faceFilterJson, version, iws,
                originalImageUrl, originalAspect, modelUrl, resultMlAspect, previewVideoUrl,
                resultPreviewUrl, resultMlPreviewAspect, processingUrl, webTabDefault, disabledAds,
                extraParams);
    }

    /**
     * Fields without an initializer start at Java defaults (false, 0 or null) and keep them unless
     * a with-method sets them; each with-method returns this so calls can be chained.
     */
    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    public static final class Builder {
        private final long id;
        @NonNull
        private final String legacyId;
        @NonNull
        private String title = "{\"en\": \"StubModel\"}";
        private boolean faceDetection;
        private boolean animated;
        private boolean isPro;
        @NonNull
        private float[][] aspects = StubModel.NO_ASP;
        private int maxPhotos = 1;
        @NonNull
        private String preview = "";
        private boolean isNew;
        @NonNull
        private String tutorial;
        @NonNull
        private String faceFilter;
        private int version = 1;
        @Nullable
        private String[] iws;
        @NonNull
        private String originalUrl;
        private float originalAspect = 1.0F;
        @NonNull
        private String resultUrl;
        private float resultAspect = 1.0F;
        private float thumbnailAspect = 1.0F;
        @NonNull
        private String processingUrl;
        private boolean isWebTabDefault;
        private int apiType;
        private int resultType;
        @Nullable
        private Bundle extraParams;
        @NonNull
        private TemplateFlags flags = TemplateFlags.EMPTY_FLAGS;
        @NonNull
        private String resultPreviewVideoUrl;
        @NonNull
        private String thumbnailUrl;

        // id and legacyId are the only values the builder requires, and they cannot change after
        // construction.
        public Builder(long id, @NonNull String legacyId) {
            this.id = id;
            this.legacyId = legacyId;
        }

        public StubModel build() {
            // Maps builder names onto constructor parameters: isPro goes to haveOptions,
            // resultType to type, resultUrl to modelUrl, resultAspect to resultMlAspect,
            // resultPreviewVideoUrl to previewVideoUrl, thumbnailUrl to resultPreviewUrl,
            // thumbnailAspect to resultMlPreviewAspect, and flags to disabledAds.
            return new StubModel(id, title, faceDetection, maxPhotos, aspects, animated, isPro, preview,
                    legacyId, apiType, resultType, isNew, tutorial, faceFilter, version, iws, originalUrl,
                    originalAspect, resultUrl, resultAspect, resultPreviewVideoUrl, thumbnailUrl,
                    thumbnailAspect, processingUrl, isWebTabDefault, flags, extraParams);
        }


        public Builder withAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder withApiType(int apiType) {
            this.apiType = apiType;
            return this;
        }

        // Replaces the default NO_ASP; the array is stored as given.
        public Builder withAspects(float[][] aspects) {
            this.aspects = aspects;
            return this;
        }

        public Builder withExtraParams(@Nullable Bundle extraParams) {
            this.extraParams = extraParams;
            return this;
        }

        public Builder withFaceDetection(boolean faceDetection) {
            this.faceDetection = faceDetection;
            return this;
        }

        public Builder withFaceFilter(@Nullable String faceFilter) {
            this.faceFilter = faceFilter;
            return this;
        }

        // Replaces the default EMPTY_FLAGS.
        public Builder withFlags(@Nullable TemplateFlags flags) {
            this.flags = flags;
            return this;
        }

        public Builder withIsNew(boolean aNew) {
            isNew = aNew;
            return this;
        }

        public Builder withIsPro(boolean aPro) {
            isPro = aPro;
            return this;
        }

        public Builder withIsWebTabDefault(boolean webTabDefault) {
            isWebTabDefault = webTabDefault;
            return this;
        }

        public Builder withIws(@Nullable String[] iws) {
            this.iws = iws;
            return this;
        }

        // Overrides the default of one photo.
        public Builder withMaxPhotos(int maxPhotos) {
            this.maxPhotos = maxPhotos;
            return this;
        }

        public Builder withOriginalAspect(float originalAspect) {
            this.originalAspect = originalAspect;
            return this;
        }

        public Builder withOriginalUrl(@Nullable String originalUrl) {
            this.originalUrl = originalUrl;
            return this;
        }

        public Builder withPreview(@Nullable String preview) {
            this.preview = preview;
            return this;
        }

        public Builder withProcessingUrl(@Nullable String processingUrl) {
            this.processingUrl = processingUrl;
            return this;
        }

        public Builder withResultAspect(float resultAspect) {
            this.resultAspect = resultAspect;
            return this;
        }

        public Builder withResultPreviewVideoUrl(@Nullable String resultPreviewVideoUrl) {
            this.resultPreviewVideoUrl = resultPreviewVideoUrl;
            return this;
        }

        public Builder withResultType(int type) {
            this.resultType = type;
            return this;
        }

        public Builder withResultUrl(@Nullable String resultUrl) {
            this.resultUrl = resultUrl;
            return this;
        }

        public Builder withThumbnailAspect(float thumbnailAspect) {
            this.thumbnailAspect = thumbnailAspect;
            return this;
        }

        public Builder withThumbnailUrl(@Nullable String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        // Replaces the default title JSON {"en": "StubModel"}.
        public Builder withTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public Builder withTutorial(@Nullable String tutorial) {
            this.tutorial = tutorial;
            return this;
        }

        // Overrides the default version of 1.
        public Builder withVersion(int version) {
            this.version = version;
            return this;
        }
    }
}

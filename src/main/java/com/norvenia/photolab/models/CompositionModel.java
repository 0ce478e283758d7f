/*
 * Wraps a server composition document as a TemplateModel, with its step models, text layers,
 * author, social counters and feed preview data. Instances come from three paths: create() builds
 * a Doc from locally chosen steps and hands it to the Doc constructor, the Parcel constructor
 * restores what writeToParcel wrote, and the copy constructor clones another instance. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order, so any new field
 * needs matching positions in both. Description hashtags are parsed lazily and cached until
 * setDescription replaces the text.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.fragments.ResultWebProcessingFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class CompositionModel extends TemplateModel {

    /**
     * Default for noAdPosition when the caller gives no position; both shorter Doc constructors
     * pass it.
     */
    public static final int UNKNOWN_NO_AD_POSITION = -1;

    /**
     * Parcel factory; when no class loader is supplied it falls back to this class's own loader,
     * so the private Parcel constructor always receives a non-null loader.
     */
    public static final Parcelable.ClassLoaderCreator<CompositionModel> CREATOR = new Parcelable.ClassLoaderCreator<CompositionModel>() {

        @Override
        public CompositionModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public CompositionModel createFromParcel(Parcel source, ClassLoader loader) {
            if (loader == null) {
                loader = CompositionModel.class.getClassLoader();
            }
            return new CompositionModel(source, loader);
        }

        @Override
        public CompositionModel[] newArray(int size) {
            return new CompositionModel[size];
        }
    };

    /** A step or a template without any steps */
    public final ArrayList<CompositionStep> templateModels;

    /**
     * Text layers as bundles; when non-empty, CompositionModelToDoc turns them into extra text
     * steps after the template steps.
     */
    public final ArrayList<Bundle> textModels;
    /**
     * Feed source from the full constructors; null when the model is built through the shortest
     * constructor or create().
     */
    public final String tag;
    /**
     * Taken from the caller rather than from the doc.
     */
    public final String source;//analytic
    public final String feedPreviewUrl;//server
    /**
     * Falls back to the doc's result aspect when the doc has no feed preview, so it holds a usable
     * value even when feedPreviewUrl is null.
     */
    public final float feedPreviewAsp;//server
    public final String resultVideoUrl;//server

    /**
     * These counters and the current user's flags are left mutable so they can be updated in
     * place; they travel through the Parcel and into the JSON doc.
     */
    public int likes; //server
    public boolean meLiked; //server
    public boolean meOwner; //server
    public boolean meBookmarked; //server
    /**
     * Set to -1 when the doc's user is not valid; isUserValid() treats only values above zero as a
     * real user, and getAnalyticId branches on that.
     */
    public final int userUid;//server
    public final String userName;//server
    public final CompositionAPI.SocialItem userSocialItem;//server
    public final boolean userCommunityEffects;//server
    public final String userProfilePicture;//server
    public final String userShareUrl; //server
    public final String docShareUrl; //server
    /**
     * When non-empty, CompositionModelToDoc parses it as the only step and ignores templateModels.
     */
    public final String webtabStepJson; //server
    public final String childrenUrl; //server

    public final long parentId;//server
    public final long originalId;

    public int amountChildren;//server
    public int amountComments;//server
    public String description;//server
    public final int noAdPosition;

    /**
     * When true, position 0 reports the IWS value "celebs" and isIWSTabDefault returns true
     * whatever the base class says.
     */
    public final boolean isCelebMode;
    public final String celebModeQuery;

    /**
     * No Doc constructor sets it, so doc-built models start false; only the copy and Parcel paths
     * carry a true value forward.
     */
    public boolean outdated;

    /**
     * Builds a Doc from local steps. Each non-null step is joined to the doc at its index among
     * the non-null steps seen so far. It is then copied into a new CompositionStep whose result
     * contents are replaced by RESULT_STUB_MODEL and whose fresh outOptions receive only the
     * source step's web data. Returns null when models is empty or holds only nulls, so callers
     * must check. Example: [A, null, B] joins A at 0 and B at 1.
     */
    public static CompositionModel create(Context ctx, int docId,
                                          @NonNull ArrayList<CompositionStep> models,
                                          @NonNull String analyticSource) {
        CompositionAPI.Doc doc = new CompositionAPI.Doc();
        doc.id = docId;
        ArrayList<CompositionStep> webStepModels = new ArrayList<>();
        for (CompositionStep model : models) {
            if (model == null) {
                continue;
            }
            // joinTemplate runs before add, so size() here is exactly this step's index among the
            // kept steps.
            doc.joinTemplate(model, webStepModels.size());
            ArrayList<CropNRotateModel> contents = new ArrayList<>(model.contents.size());

            for (CropNRotateModel content : model.contents) {
                if (content.isResult()) {
                    // Result entries become the shared stub, so no per-result crop state is
                    // carried into the composition.
                    contents.add(CropNRotateModel.RESULT_STUB_MODEL);
                } else {
                    contents.add(content);
                }
            }

            CompositionStep stepModel = new CompositionStep(model, contents);
            // The new step starts with an empty outOptions bundle; copying only the web data keeps
            // every other option of the source step out of the doc.
            ResultWebProcessingFragment.putWebData(stepModel.outOptions,
                    ResultWebProcessingFragment.getWebData(model.outOptions));
            webStepModels.add(stepModel);
        }
        // Reached when the input list was empty or every entry was null.
        if (UtilsCommon.isEmpty(webStepModels)) {
            return null;
        }
        doc.setTemplateModels(webStepModels);
        return new CompositionModel(ctx, doc, analyticSource);
    }

    /**
     * Doc constructor with no feed source and the default no-ad position.
     */
    public CompositionModel(Context ctx, CompositionAPI.Doc doc, String analyticSource) {
        this(ctx, doc, analyticSource, null, UNKNOWN_NO_AD_POSITION);
    }

    public CompositionModel(Context ctx, CompositionAPI.Doc doc, String analyticSource,
                            String feedSource, int noAdPosition) {
        this(ctx, doc, analyticSource, feedSource, noAdPosition, false, null);
    }

    /**
     * Maps the doc onto TemplateModel fields. The doc id doubles as the legacy id string, and both
     * the preview and the result URL come from getResultOrWebpUrl. Content preview fields fall
     * back to null and an aspect of 1 when the doc has no content preview.
     */
    public CompositionModel(Context ctx, CompositionAPI.Doc doc, String analyticSource,
                            String feedSource, int noAdPosition, boolean isCelebMode, String celebModeQuery) {
        super(doc.id,
                doc.getName(ctx),
                doc.faceDetection,
                doc.getMaxPhotosChoose(),
                doc.getNonFixedContentInfo().asp,
                doc.animated,
                doc.isPro,
                doc.getResultOrWebpUrl(),
                Long.toString(doc.id),
                0,
                doc.resultType,
                false,
                doc.tutorial,
                doc.faceFilter,
                doc.lowestVersion,
                doc.getNonFixedContentInfo().iws,
                doc.contentPreview != null ? doc.contentPreview.url : null,
                doc.contentPreview != null ? doc.contentPreview.getOriginalAspect() : 1f,
                doc.getResultOrWebpUrl(),
                doc.getResultAspect(),
                doc.resultPreviewVideoUrl,
                null,
                1f,
                null,
                false,
                new TemplateFlags(
                        doc.hairDetection,
                        doc.figureDetection,
                        doc.clothesDetection,
                        doc.animalDetection,
                        doc.catDetection,
                        doc.dogDetection,
                        doc.hasSound,
                        doc.isSkyChanger,
                        doc.backgroundReplacement,
                        doc.embeddedWatermark,
                        doc.isUn,
                        false,
                        doc.neuroPortrait,
                        false,
                        doc.variants,
                        doc.disablePostprocessing,
                        doc.disableConstructor,
                        doc.hideMask,
                        false,
                        false,
                        doc.getNonFixedContentInfo().isOrigAsp,
                        doc.is18age
                ),
                null
        );
        this.source = analyticSource;
        this.tag = feedSource;
        // Copies the doc's list into a new ArrayList, and uses an empty list rather than null when
        // the doc has no steps, so loops over templateModels need no null check.
        templateModels = doc.hasTemplateModels() ? new ArrayList<>(doc.getTemplateModels()) :
                new ArrayList<>();
        textModels = doc.getTextModels(ctx);
        resultVideoUrl = doc.resultVideoUrl;

        feedPreviewUrl = doc.hasFeedPreview() ? doc.getFeedPreviewUrl() : null;
        feedPreviewAsp = doc.hasFeedPreview() ? doc.getFeedPreviewAspect() : doc.getResultAspect();
        this.likes = doc.likes;
        this.meLiked = doc.isMeLiked();
        this.meOwner = doc.isMeOwner();
        this.meBookmarked = doc.isMeBookmarked();
        // Each user-derived field falls back to null, false or -1 when the doc's user is not
        // valid, so doc.user is never read in that case.
        this.userName = doc.isUserValid() ? doc.user.getShortPrintName() : null;
        this.userSocialItem = doc.isUserValid() ? doc.user.getValidSocialItem() : null;
        this.userCommunityEffects = doc.isUserValid() && doc.user.communityEffects;
        this.userProfilePicture = doc.isUserValid() ? doc.user.profilePicture : null;
        this.userShareUrl = doc.isUserValid() ? doc.user.shareUrl : null;
        this.userUid = doc.isUserValid() ? doc.user.uid : -1;
        this.parentId = doc.parentId;
        this.originalId = doc.originalId;
        this.docShareUrl = doc.shareUrl;
        this.childrenUrl = doc.childrenUrl;
        this.description = doc.description;
        this.amountChildren = doc.amountChildren;
        this.amountComments = doc.amountComments;
        this.noAdPosition = noAdPosition;
        this.isCelebMode = isCelebMode;
        this.celebModeQuery = celebModeQuery;
        webtabStepJson = doc.getWebtabStepJson();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch shifts every later
     * value.
     */
    private CompositionModel(Parcel source, ClassLoader loader) {
        super(source, loader);
        // The two lists are read with their own classes' loaders, not the loader passed in.
        templateModels = UtilsCommon.readList(source, CompositionStep.class.getClassLoader());
        textModels = UtilsCommon.readList(source, Bundle.class.getClassLoader());
        likes = source.readInt();
        meLiked = UtilsCommon.readBoolean(source);
        meOwner = UtilsCommon.readBoolean(source);
        meBookmarked = UtilsCommon.readBoolean(source);
        userUid = source.readInt();
        parentId = source.readLong();
        originalId = source.readLong();
        userName = source.readString();
        userProfilePicture = source.readString();
        userShareUrl = source.readString();
        docShareUrl = source.readString();
        childrenUrl = source.readString();
        description = source.readString();
        amountChildren = source.readInt();
        amountComments = source.readInt();
        userSocialItem = source.readParcelable(CompositionAPI.SocialItem.class.getClassLoader());
        userCommunityEffects = UtilsCommon.readBoolean(source);
        outdated = UtilsCommon.readBoolean(source);
        this.source = source.readString();
        tag = source.readString();
        noAdPosition = source.readInt();
        resultVideoUrl = source.readString();
        feedPreviewUrl = source.readString();
        feedPreviewAsp = source.readFloat();
        isCelebMode = UtilsCommon.readBoolean(source);
        celebModeQuery = source.readString();
        webtabStepJson = source.readString();
    }

    /**
     * Shallow copy: templateModels and textModels are the very same list objects as in other, so
     * changing steps or text layers through one instance shows in both.
     */
    public CompositionModel(CompositionModel other) {
        super(other.id, other.title, other.faceDetection, other.maxPhotos, other.aspects,
                other.animated, false, other.preview, other.legacyId, other.apiType, other.resultType,
                other.isNew, other.tutorial, other.faceFilter, other.version, other.iws,
                other.originalUrl, other.originalAspect, other.resultUrl, other.resultAspect,
                other.resultPreviewVideoUrl, other.thumbnailUrl, other.thumbnailAspect,
                other.processingUrl, other.isWebTabDefault, other.flags, other.extraParams);
        templateModels = other.templateModels;
        textModels = other.textModels;
        likes = other.likes;
        meLiked = other.meLiked;
        meOwner = other.meOwner;
        meBookmarked = other.meBookmarked;
        userUid = other.userUid;
        parentId = other.parentId;
        originalId = other.originalId;
        userName = other.userName;
        userProfilePicture = other.userProfilePicture;
        userShareUrl = other.userShareUrl;
        docShareUrl = other.docShareUrl;
        childrenUrl = other.childrenUrl;
        description = other.description;
        amountChildren = other.amountChildren;
        amountComments = other.amountComments;
        userSocialItem = other.userSocialItem;
        userCommunityEffects = other.userCommunityEffects;
        outdated = other.outdated;
        source = other.source;
        tag = other.tag;
        noAdPosition = other.noAdPosition;
        resultVideoUrl = other.resultVideoUrl;
        feedPreviewUrl = other.feedPreviewUrl;
        feedPreviewAsp = other.feedPreviewAsp;
        isCelebMode = other.isCelebMode;
        celebModeQuery = other.celebModeQuery;
        webtabStepJson = other.webtabStepJson;
    }

    private boolean isCelebMode() {
        return isCelebMode;
    }

    /**
     * True as soon as any step reports web processing; false for an empty step list.
     */
    @Override
    public boolean containsWebProcessing() {
        for (TemplateModel templateModel : templateModels) {
            if (templateModel.containsWebProcessing()) {
                return true;
            }
        }
        return false;
    }

    @Override
    @NonNull
    public String getAnalyticId() {
        return isUserValid() ?
                Long.toString(id) :
                CompositionAPI.Doc.createAnonAnalyticName(id);
    }

    @Override
    public String getCelebModeQuery() {
        return celebModeQuery;
    }

    private ArrayList<CompositionAPI.Tag> descriptionTags;

    /**
     * Parses the description on first call and caches the result; the cache is reset only by
     * setDescription. Always returns a list, empty for a null or empty description.
     */
    @NonNull
    public ArrayList<CompositionAPI.Tag> getDescriptionTags() {
        if (descriptionTags == null) {
            descriptionTags = new ArrayList<>();
            String description = this.description;
            // The LinkedHashSet drops repeated tags while keeping first-seen order, so a tag
            // written twice yields one entry in the place where it first appeared.
            LinkedHashSet<String> tags = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(description)) {
                int i = 0;
                // The loop stops one character short of the end, so a '#' as the last character
                // never starts a tag.
                while (i < description.length() - 1) {
                    char c = description.charAt(i);
                    int next = i + 1;
                    // a '#' followed by a tag character starts a hashtag
                    if (c == '#' && description.length() > next && !HashTagHelper.isSeparator(description.charAt(next))) {
                        // The tag text runs from just after '#' up to the index findTokenEnd
                        // returns, and scanning resumes at that index rather than at next.
                        i = HashTagHelper.findTokenEnd(i, description);
                        tags.add(description.subSequence(next, i).toString());
                        continue;
                    }
                    i = next;
                }
            }
            for (String term : tags) {
                CompositionAPI.Tag tag = new CompositionAPI.Tag();
                tag.term = term;
                descriptionTags.add(tag);
            }
        }
        return descriptionTags;
    }

    @NonNull
    @Override
    public String getIWS(int position) {
        // In celeb mode the first position is forced to "celebs"; other positions and non-celeb
        // models use the base lookup.
        if (isCelebMode() && position == 0) {
            return "celebs";
        }
        return super.getIWS(position);
    }

    /**
     * Largest maxPhotos over all steps; 0 when there are no steps.
     */
    public int getMaxStepPhotos() {
        int max = 0;
        for (CompositionStep model : templateModels) {
            max = Math.max(max, model.maxPhotos);
        }
        return max;
    }

    /**
     * Matches against each step's id, not its position in the list.
     */
    @Override
    public boolean hasStepId(int stepId) {
        for (CompositionStep model : templateModels) {
            if (model.id == stepId) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTemplateModels() {
        return !UtilsCommon.isEmpty(templateModels);
    }

    public boolean hasTextModels() {
        return !UtilsCommon.isEmpty(textModels);
    }

    @Override
    public boolean isIWSTabDefault() {
        return super.isIWSTabDefault() || isCelebMode();
    }

    public boolean isUserValid() {
        return userUid > 0;
    }

    /**
     * Clears the cached tags so the next getDescriptionTags call reparses; assigning the public
     * description field directly skips this and leaves stale tags.
     */
    public void setDescription(String description) {
        descriptionTags = null;
        this.description = description;
    }

    /**
     * Treats stepId as a position in templateModels, unlike hasStepId, and forwards the same value
     * to that step; out-of-range values are silently ignored.
     */
    @Override
    public void setSelectedVariant(int stepId, ProcessingVariantSelection selection) {
        if (Utils.isValidIndex(stepId, templateModels)) {
            templateModels.get(stepId).setSelectedVariant(stepId, selection);
        }
    }

    /**
     * The field order here is the contract the Parcel constructor reads back; change both
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        UtilsCommon.writeList(dest, templateModels, flags);
        UtilsCommon.writeList(dest, textModels, flags);
        dest.writeInt(likes);
        UtilsCommon.writeBoolean(dest, meLiked);
        UtilsCommon.writeBoolean(dest, meOwner);
        UtilsCommon.writeBoolean(dest, meBookmarked);
        dest.writeInt(userUid);
        dest.writeLong(parentId);
        dest.writeLong(originalId);
        dest.writeString(userName);
        dest.writeString(userProfilePicture);
        dest.writeString(userShareUrl);
        dest.writeString(docShareUrl);
        dest.writeString(childrenUrl);
        dest.writeString(description);
        dest.writeInt(amountChildren);
        dest.writeInt(amountComments);
        dest.writeParcelable(userSocialItem, flags);
        UtilsCommon.writeBoolean(dest, userCommunityEffects);
        UtilsCommon.writeBoolean(dest, outdated);
        dest.writeString(source);
        dest.writeString(tag);
        dest.writeInt(noAdPosition);
        dest.writeString(resultVideoUrl);
        dest.writeString(feedPreviewUrl);
        dest.writeFloat(feedPreviewAsp);
        UtilsCommon.writeBoolean(dest, isCelebMode);
        dest.writeString(celebModeQuery);
        dest.writeString(webtabStepJson);
    }

}

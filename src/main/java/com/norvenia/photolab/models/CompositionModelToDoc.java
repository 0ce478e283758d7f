/*
 * Converts a CompositionModel back into a CompositionAPI.Doc and serializes it with the RestClient
 * Gson instance. createDoc copies the user, content, result, feed and counter fields straight from
 * the model. It then rebuilds the steps: either the single stored webtab step, or one template
 * step per CompositionStep, followed by text steps built from the text bundles. The first step's
 * content becomes the doc's content array, and later steps keep theirs only as intermediate
 * content.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.fragments.ResultWebProcessingFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class CompositionModelToDoc {

    @NonNull
    public static String toJsonDoc(@NonNull Context context, @NonNull CompositionModel model) {
        CompositionAPI.Doc doc = createDoc(context, model);
        return RestClient.getGson().toJson(doc);
    }

    @NonNull
    private static CompositionAPI.Doc createDoc(@NonNull Context ctx,
                                                @NonNull CompositionModel model) {
        final CompositionAPI.Doc doc = new CompositionAPI.Doc();

        doc.id = model.id;

        // user info
        doc.user = new CompositionAPI.User();
        // doc.user is always filled, even for a model without a valid user; then uid is -1 and the
        // name fields are null. The social item goes into the slot that matches its type, and any
        // other type leaves an empty Social object.
        if (model.userSocialItem != null) {
            doc.user.social = new CompositionAPI.Social();
            if (model.userSocialItem.getType() == CompositionAPI.SocialItem.Type.FB) {
                doc.user.social.fb = model.userSocialItem;
            } else if (model.userSocialItem.getType() == CompositionAPI.SocialItem.Type.IG) {
                doc.user.social.ig = model.userSocialItem;
            } else if (model.userSocialItem.getType() == CompositionAPI.SocialItem.Type.GOOGLE) {
                doc.user.social.gl = model.userSocialItem;
            } else if (model.userSocialItem.getType() == CompositionAPI.SocialItem.Type.HUAWEI) {
                doc.user.social.hw = model.userSocialItem;
            }
        }
        doc.user.shortPrintName = model.userName;
        doc.user.profilePicture = model.userProfilePicture;
        doc.user.shareUrl = model.userShareUrl;
        doc.user.communityEffects = model.userCommunityEffects;
        doc.user.uid = model.userUid;

        // Content
        doc.contentPreview = new CompositionAPI.Content();
        doc.contentPreview.url = model.originalUrl;
        // Sizes are rebuilt from the stored aspect ratios only.
        doc.contentPreview.originalSize = CompositionAPI.Size.create(model.originalAspect);

        // Result
        doc.resultUrl = model.preview;
        doc.resultSize = CompositionAPI.Size.create(model.resultAspect);
        doc.resultPreviewVideoUrl = model.resultPreviewVideoUrl;
        doc.resultVideoUrl = model.resultVideoUrl;

        doc.likes = model.likes;

        // Feed
        if (model.feedPreviewUrl != null) {
            // The feed preview block is written only when the model has a feed preview URL.
            doc.feedPreview = new CompositionAPI.FeedPreview();
            doc.feedPreview.url = model.feedPreviewUrl;
            doc.feedPreview.size = CompositionAPI.Size.create(model.feedPreviewAsp);
        }

        // Me
        if (model.meLiked || model.meOwner || model.meBookmarked) {
            // The Me block is left out entirely when all three flags are false.
            doc.me = new CompositionAPI.Me();
            doc.me.liked = model.meLiked;
            doc.me.isOwner = model.meOwner;
            doc.me.bookmarked = model.meBookmarked;
        }

        doc.shareUrl = model.docShareUrl;
        doc.childrenUrl = model.childrenUrl;
        doc.description = model.description;
        doc.amountChildren = model.amountChildren;
        doc.amountComments = model.amountComments;

        doc.steps = new ArrayList<>(model.templateModels.size());
        // A stored webtab step replaces all template steps; templateModels are not serialized in
        // that case.
        if (!TextUtils.isEmpty(model.webtabStepJson)) {
            CompositionAPI.Step webtabStep = RestClient.getGson().fromJson(
                    model.webtabStepJson, CompositionAPI.Step.class);
            doc.steps.add(webtabStep);
        } else {
            for (CompositionStep template : model.templateModels) {
                CompositionAPI.Step dstep = new CompositionAPI.Step();
                dstep.type = CompositionAPI.Step.Type.template;
                dstep.id = template.id;
                String webData = ResultWebProcessingFragment.getWebData(template.outOptions);
                // properties is created only when the step carries web data.
                if (!TextUtils.isEmpty(webData)) {
                    dstep.properties = new CompositionAPI.Properties();
                    dstep.properties.webData = webData;
                }
                ArrayList<CropNRotateModel> withoutResultModels = template.contents;
                if (!UtilsCommon.isEmpty(withoutResultModels)) {
                    CompositionAPI.Content[] contents = new CompositionAPI.Content[withoutResultModels.size()];
                    for (int j = 0; j < withoutResultModels.size(); j++) {
                        CropNRotateModel withoutResultModel = withoutResultModels.get(j);
                        boolean isResult = withoutResultModel.isResult();
                        CompositionAPI.Content content = new CompositionAPI.Content();
                        // Only non-result entries carry a URL and crop; result entries become a
                        // fixed content with no URL, matching the stub that create() stores.
                        if (!isResult) {
                            // Reads the remote URI, so every non-result content must have one
                            // here.
                            content.originalUrl = withoutResultModel.uriPair.remote.getUri().toString();
                            content.crop = withoutResultModel.cropNRotate.getDocContentCrop();
                            content.aspect = withoutResultModel.cropNRotate.aspect;
                            content.flip = withoutResultModel.cropNRotate.flip;
                            content.rotation = withoutResultModel.cropNRotate.rotateDegrees;
                            content.fixed = withoutResultModel.isFixed();
                        } else {
                            content.fixed = true;//result is always fixed content
                        }
                        contents[j] = content;
                    }
                    // The first step with non-empty contents fills doc.content. Later steps keep
                    // their contents only when they hold more than one entry. Example: a later
                    // step with [result, photo] gets both entries as intermediateContent, while
                    // one with only [result] gets none.
                    if (UtilsCommon.isEmptyArray(doc.content)) {
                        doc.content = contents;
                    } else if (contents.length > 1) {//first step joined to doc part
                        dstep.intermediateContent = contents;
                    }
                }
                doc.steps.add(dstep);
            }
        }
        if (model.hasTextModels()) {
            // Text steps are appended after the template or webtab steps.
            CompositionAPI.NewDoc.addTextSteps(ctx, model.textModels, doc.steps);
        }
        return doc;
    }
}

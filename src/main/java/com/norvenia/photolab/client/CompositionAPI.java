/*
 * Declares a Retrofit service for the app's server and the Gson models that its calls send and
 * return. The endpoint methods cover sign-in, paged feeds, doc, user and comment actions, effects
 * and search, and the nested classes carry the JSON bodies. Doc combines server fields with
 * transient flags and caches that are filled on the client, mainly by joinTemplate and
 * setTemplateModels. Editor state crosses the API in both directions: NewDoc.addTemplateSteps and
 * addTextSteps build upload steps, while Doc.getCompositionStep and getTextModels rebuild editor
 * steps and sticker bundles. Text geometry makes a round trip through a Bundle that holds the
 * original props, so an unchanged sticker comes back with its exact numbers.
 */
package com.norvenia.photolab.client;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.gson.annotations.SerializedName;
import com.informe.barbify.R;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.ResultWebProcessingFragment;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateIcons;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.WebCombo;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import unnamed.DetectionUtils;

public interface CompositionAPI {
    /**
     * Log tag shared by the nested classes; Doc.isInvalidTemplateModels logs under it. Interface
     * fields are implicitly public static final.
     */
    String TAG = UtilsCommon.getTag("CompositionAPI");

    /**
     * Exchanges a provider token and vuid for an AuthResult that holds a session token and the
     * signed-in user. All three values go as form-encoded fields.
     */
    @FormUrlEncoded
    @POST("auth")
    Call<AuthResult> auth(@Field("provider") String provider, @Field("provider_token") String nToken, @Field("vuid") String vuid);

    /**
     * Sends the same three fields as auth, but to the new-auth path, and gets back the same
     * AuthResult shape.
     */
    @FormUrlEncoded
    @POST("new-auth")
    Call<AuthResult> migrate(@Field("provider") String provider, @Field("provider_token") String nToken, @Field("vuid") String vuid);

    @GET("feed")
    Call<DefaultFeed> defaultFeed();

    @GET
    Call<DefaultFeed> defaultFeed(@Url String url);

    /**
     * Feed pages are keyed by offset_id. Retrofit leaves a null query value out of the request, so
     * passing null asks for the page with no offset, and a non-null value is sent as it is.
     */
    @GET("feed/best")
    Call<List<Doc>> bestFeed(@Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> bestFeed(@Url String url, @Query("offset_id") Long offsetId);

    @GET("feed/recent")
    Call<List<Doc>> recentFeed(@Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> recentFeed(@Url String url, @Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> urlFeed(@Url String url, @Query("offset_id") Long offsetId);

    @GET("feed/teaser")
    Call<List<Doc>> teaserFeed();

    @GET("feed/trending")
    Call<List<Doc>> trendingFeed(@Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> trendingFeed(@Url String url, @Query("offset_id") Long offsetId);

    /**
     * Returns a ChildResult, which holds the doc itself, its original author and a page of child
     * docs.
     */
    @GET("feed/children/{id}")
    Call<ChildResult> childrenFeed(@Path("id") int id, @Query("offset_id") Long offsetId);

    @GET("template/{id}/feed")
    Call<List<Doc>> templateFeed(@Path("id") long id, @Query("offset_id") Long offsetId);

    /**
     * Like, bookmark and follow each have a paired undo endpoint. A Call<Void> carries no body,
     * only the response status.
     */
    @POST("doc/{id}/like")
    Call<Void> like(@Path("id") long docId);

    @POST("doc/{id}/unlike")
    Call<Void> unlike(@Path("id") long docId);

    @POST("doc/{id}/bookmark")
    Call<Void> bookmark(@Path("id") long docId);

    @POST("doc/{id}/unbookmark")
    Call<Void> unbookmark(@Path("id") long docId);

    @POST("user/{userId}/follow")
    Call<Void> follow(@Path("userId") long userId);

    @POST("user/{userId}/unfollow")
    Call<Void> unfollow(@Path("userId") long userId);

    @GET("doc/{id}")
    Call<Doc> fetchDoc(@Path("id") long id);

    /**
     * Sends a form field named data with PUT. createDoc posts a field with the same name and
     * receives the created Doc.
     */
    @FormUrlEncoded
    @PUT("doc/{id}")
    Call<Void> setDescription(@Path("id") long id, @Field("data") String data);

    @FormUrlEncoded
    @POST("doc")
    Call<Doc> createDoc(@Field("data") String data);

    @DELETE("doc/{id}")
    Call<Void> deleteDoc(@Path("id") long id);

    @DELETE("me")
    Call<Void> deleteMe();

    @GET("user/{id}")
    Call<UserResult> user(@Path("id") int id);

    @GET("me")
    Call<UserResult> me();

    @FormUrlEncoded
    @POST("me/push_token")
    Call<Void> updatePushToken(@Field("push_token") String pushToken);

    @GET("me/activities")
    Call<List<UserActivity>> meActivities();

    /**
     * Overloads with a primitive long offset always send offset_id, because a primitive can't be
     * null. The overload with no arguments is the only way to leave the offset out.
     */
    @GET("me/activities")
    Call<List<UserActivity>> meActivities(@Query("offset_id") long offsetId);

    @GET("user/{id}/followers")
    Call<List<User>> followers(@Path("id") int userId);

    @GET("user/{id}/followers")
    Call<List<User>> followers(@Path("id") int userId, @Query("offset_id") long offsetId);

    @GET("user/{id}/following")
    Call<List<User>> following(@Path("id") int userId);

    @GET("user/{id}/following")
    Call<List<User>> following(@Path("id") int userId, @Query("offset_id") long offsetId);

    @GET("me/followers")
    Call<List<User>> meFollowers();

    @GET("me/followers")
    Call<List<User>> meFollowers(@Query("offset_id") long offsetId);

    @GET("me/following")
    Call<List<User>> meFollowing();

    @GET("me/following")
    Call<List<User>> meFollowing(@Query("offset_id") long offsetId);

    /**
     * The mode enum goes into the query through Retrofit's string conversion of the value.
     */
    @GET("user/{id}/feed")
    Call<List<Doc>> userFeed(@Path("id") int id, @Query("mode") FeedFragment.FeedMode mode, @Query("offset_id") Long offsetId);

    @GET("me/feed")
    Call<List<Doc>> meFeed(@Query("mode") FeedFragment.FeedMode mode, @Query("offset_id") Long offsetId);

    @GET("me/collection")
    Call<List<Doc>> meCollection(@Query("offset_id") Long offsetId);

    @GET("me/effects")
    Call<List<Effect>> meEffects();

    /**
     * Effect lists are paged by a numeric offset, not by the offset_id that doc and user lists
     * use.
     */
    @GET("me/effects")
    Call<List<Effect>> meEffects(@Query("offset") int offset);

    @GET("user/{id}/effects")
    Call<List<Effect>> userEffects(@Path("id") int id);

    @GET("user/{id}/effects")
    Call<List<Effect>> userEffects(@Path("id") int id, @Query("offset") int offset);

    @GET("community-effects")
    Call<List<Effect>> communityEffects();

    @GET("community-effects")
    Call<List<Effect>> communityEffects(@Query("offset") int offset);

    /**
     * Same path as communityEffects, filtered by the ids query. The caller builds the string.
     */
    @GET("community-effects")
    Call<List<Effect>> communityEffect(@Query("ids") String id);

    @GET("search/hints")
    Call<List<Tag>> searchHints(@Query("q") String term);

    @GET("search/trending")
    Call<List<Tag>> searchTrending();

    @GET("search/best")
    Call<List<Tag>> searchBest();

    @GET
    Call<List<Tag>> searchCustom(@Url String endpoint);

    @GET("search/feed/recent")
    Call<List<Doc>> searchFeedRecent(@Query("offset_id") Long offsetId, @Query("q") String query);

    @GET("search/feed/best")
    Call<List<Doc>> searchFeedBest(@Query("offset_id") Long offsetId, @Query("q") String query);

    @GET
    Call<List<Doc>> searchFeedUrl(@Url String endpoint, @Query("offset_id") Long offsetId, @Query("q") String query);

    @FormUrlEncoded
    @POST("doc/{id}/comment")
    Call<Void> comment(@Path("id") long docId, @Field("text") String text);

    /**
     * Reply variant: adds parent_id so the new comment is attached to another comment.
     */
    @FormUrlEncoded
    @POST("doc/{id}/comment")
    Call<Void> comment(@Path("id") long docId, @Field("text") String text, @Field("parent_id") int parentId);

    @POST("doc/{docId}/comment/{commentId}/abuse")
    Call<Void> abuseComment(@Path("docId") long docId, @Path("commentId") int commentId);

    @DELETE("doc/{docId}/comment/{commentId}")
    Call<Void> deleteComment(@Path("docId") long docId, @Path("commentId") int commentId);

    @GET("doc/{docId}/comment/{commentId}")
    Call<Comment> getComment(@Path("docId") long docId, @Path("commentId") int commentId);

    @GET("doc/{docId}/comments")
    Call<CommentFeed> comments(@Path("docId") long docId);

    @GET("doc/{docId}/comments")
    Call<CommentFeed> comments(@Path("docId") long docId, @Query("offset_id") long offsetId);

    @FormUrlEncoded
    @POST("doc/{id}/abuse")
    Call<Void> abuseDoc(@Path("id") long docId, @Field("text") String text);

    @FormUrlEncoded
    @POST("user/{userId}/abuse")
    Call<Void> abuseUser(@Path("userId") long userId, @Field("text") String text);

    /**
     * The annotation holds an absolute URL, which Retrofit uses instead of the base URL, so this
     * search goes to a separate host. crop, flip and rotate are sent as form fields next to the
     * image address.
     */
    @FormUrlEncoded
    @POST("https://search-api.example/api/v1/search/similar")
    Call<List<Doc>> searchSimilar(@Field("content_url") String url, @Field("crop") String cropArr, @Field("flip") int flip, @Field("rotate") int rotate);

    /**
     * Same request as searchSimilar, but the absolute URL uses the http scheme.
     */
    @FormUrlEncoded
    @POST("http://search-api.example/api/v1/search/similar")
    Call<List<Doc>> searchSimilarHttp(@Field("content_url") String url, @Field("crop") String cropArr, @Field("flip") int flip, @Field("rotate") int rotate);

    /**
     * Also uses an absolute URL. ids is a single query value that holds every id the caller joined
     * into it.
     */
    @GET("https://feed-api.example/api/v1/search/batch")
    Call<List<Doc>> batchDocForceProd(@Query("ids") String ids);

    /**
     * One item per kind of linked account; any of them may be null.
     */
    class Social {
        public SocialItem fb;
        public SocialItem gl;
        public SocialItem hw;
        public SocialItem ig;
    }

    /**
     * Profile model. The two print names are computed lazily unless the server already sent them.
     */
    class User {

        public int uid;

        public String name;

        public String firstName;
        public String lastName;

        public String shortPrintName;
        public String longPrintName;

        public String shareUrl;
        public String profilePicture;

        public int likes;
        public int followers;
        public int following;

        public boolean isNew;

        public Me me;
        public Social social;

        public boolean communityEffects;

        /**
         * me holds relation flags as seen by the signed-in user. When me is absent, every relation
         * check returns false.
         */
        public boolean isMeOwner() {
            return me != null && me.isOwner;
        }

        public boolean isMeFollowing() {
            return me != null && me.isFollowing;
        }

        public boolean isMeFollowed() {
            return me != null && me.isFollowed;
        }

        /**
         * An id of zero or below marks a user stub. Comment, Doc.getName and Doc.isUserValid make
         * this check before they use the names.
         */
        public boolean isValid() {
            return uid > 0;
        }

        /**
         * Uses name when firstName is empty, firstName alone when lastName is empty, and otherwise
         * both: "Ann" and "Lee" give "Ann Lee". The result is stored, so later edits to the name
         * fields are not seen, and a null result is computed again on each call.
         */
        public String getLongPrintName() {
            if (longPrintName == null) {
                longPrintName = TextUtils.isEmpty(firstName) ? name : TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
            }
            return longPrintName;
        }

        /**
         * Makes the same choice as the long form, but shrinks the last name to its first letter
         * and a dot: "Ann" and "Lee" give "Ann L.". substring(0, 1) is reached only after the
         * empty check, so lastName has at least one character at that point.
         */
        public String getShortPrintName() {
            if (shortPrintName == null) {
                shortPrintName = TextUtils.isEmpty(firstName) ? name : TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName.substring(0, 1) + ".";
            }
            return shortPrintName;
        }

        /**
         * Tries the linked accounts in a fixed order: fb (needs id or username), then ig (needs
         * username), then gl (needs id), then hw (needs id). The first that qualifies is copied
         * with its Type set, and the result is null when none does.
         */
        public SocialItem getValidSocialItem() {
            SocialItem item;
            if (social != null && social.fb != null
                    && (!TextUtils.isEmpty(social.fb.id) || !TextUtils.isEmpty(social.fb.username))) {
                item = new SocialItem(social.fb, SocialItem.Type.FB);
            } else if (social != null && social.ig != null && !TextUtils.isEmpty(social.ig.username)) {
                item = new SocialItem(social.ig, SocialItem.Type.IG);
            } else if (social != null && social.gl != null && !TextUtils.isEmpty(social.gl.id)) {
                item = new SocialItem(social.gl, SocialItem.Type.GOOGLE);
            } else if (social != null && social.hw != null && !TextUtils.isEmpty(social.hw.id)) {
                item = new SocialItem(social.hw, SocialItem.Type.HUAWEI);
            } else {
                item = null;
            }
            return item;
        }

        /**
         * Shared by every load. CenterCrop fills the view's box first, then CircleTransform cuts
         * the square into a circle.
         */
        private static final Transformation[] PROFILE_PICTURE_TRANSFORMATIONS
                = new Transformation[]{new CenterCrop(), new CircleTransform()};

        public static void loadProfilePicture(User user, RequestManager manager,
                                              ImageView view) {
            loadProfilePicture(user != null ? user.profilePicture : null, manager, view);
        }

        public static void loadProfilePicture(String url, RequestManager manager,
                                              ImageView view) {
            // With no URL, clear cancels any Glide request still bound to the view. This stops a
            // late result from an earlier use of a recycled view from replacing the default
            // picture.
            if (TextUtils.isEmpty(url)) {
                manager.clear(view);
                view.setImageResource(R.drawable.userpic_default_small);
            } else {
                // parseUriOrNull turns the string into a Uri. DiskCacheStrategy.ALL keeps both the
                // source image and the transformed bitmap on disk.
                manager.asBitmap().load(Utils.parseUriOrNull(url))
                        .placeholder(R.drawable.userpic_default_small)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(PROFILE_PICTURE_TRANSFORMATIONS)
                        .into(view);
            }
        }
    }

    /**
     * Parcelable that is passed under EXTRA. The account Type is fixed when the object is
     * constructed.
     */
    class SocialItem implements Parcelable {
        public static final String EXTRA = "user_social_item";

        public enum Type {
            FB,
            IG,
            GOOGLE,
            HUAWEI;
        }

        private final Type innerType;

        public Type getType() {
            return innerType;
        }

        public String id;
        public String username;
        public String fullname;
        public String profileUrl;

        public SocialItem() {
            // The no-argument constructor leaves the type null; getValidSocialItem produces the
            // typed copies.
            innerType = null;
        }

        public SocialItem(SocialItem item, Type type) {
            innerType = type;
            this.id = item.id;
            this.username = item.username;
            this.fullname = item.fullname;
            this.profileUrl = item.profileUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The type is written as its ordinal, or -1 for null. The Parcel constructor reads the
            // fields in exactly this order, so both must change together, and reordering Type
            // changes the ordinals.
            dest.writeInt(innerType == null ? -1 : innerType.ordinal());
            dest.writeString(this.id);
            dest.writeString(this.username);
            dest.writeString(this.fullname);
            dest.writeString(this.profileUrl);
        }

        public SocialItem(Parcel in) {
            int tmpType = in.readInt();
            // -1 maps back to null; any other value is used as an index into Type.values().
            this.innerType = tmpType == -1 ? null : Type.values()[tmpType];
            this.id = in.readString();
            this.username = in.readString();
            this.fullname = in.readString();
            this.profileUrl = in.readString();
        }

        public static final Creator<SocialItem> CREATOR = new Creator<SocialItem>() {
            @Override
            public SocialItem createFromParcel(Parcel source) {
                return new SocialItem(source);
            }

            @Override
            public SocialItem[] newArray(int size) {
                return new SocialItem[size];
            }
        };
    }

    /**
     * Relation flags of the signed-in user toward a doc, comment or user.
     */
    class Me {
        public boolean liked;
        public boolean bookmarked;
        public boolean isOwner;

        public boolean isFollowing;
        public boolean isFollowed;
    }

    class Tag {
        public String term;
        public int amountResults;
    }

    class Comment {
        public int id;
        public long docId;
        public String text;
        public User user;
        public Me me;

        public Comment parent;

        public String textWithAuthorName;

        /**
         * Prefixes the author's short name and a space when the author is valid, e.g. "Ann L.
         * nice"; otherwise returns the text alone. The result is cached, like the User print
         * names.
         */
        public String getTextWithAuthorName() {
            if (textWithAuthorName == null) {
                textWithAuthorName = user != null && user.isValid() ?
                        user.getShortPrintName() + " " + text : text;
            }

            return textWithAuthorName;
        }
    }

    class DescriptionHolder {
        public String description;

        public DescriptionHolder(String description) {
            this.description = description;
        }
    }

    /**
     * One input image of a template step, as sent to and read from the server. crop is a flat
     * array that is later turned into a RectF.
     */
    class Content {
        public String originalUrl;
        public String url;
        public Size originalSize;
        public Integer flip;
        public Integer rotation;
        public double[] crop;
        public Float aspect;
        public boolean fixed;

        /**
         * A missing or non-positive original size gives an aspect of 1.
         */
        public float getOriginalAspect() {
            return originalSize != null ? originalSize.getAspect() : 1f;
        }

        /**
         * Builds upload content from an editor model. index is a counter shared by all calls for
         * one doc, so doc-level fixed flags are looked up by running position.
         */
        public static Content from(CropNRotateModel model, Fixed docFixed, AtomicInteger index) {
            Content result = new Content();

            boolean isResult = model.isResult();
            if (!isResult) {
                Uri previewStoreUri = model.uriPair.remote.getUri();
                result.url = previewStoreUri.toString();
                result.crop = model.cropNRotate.getDocContentCrop();
                result.aspect = model.cropNRotate.aspect;
                result.flip = model.cropNRotate.flip;
                result.rotation = model.cropNRotate.rotateDegrees;
                // Because of short-circuit evaluation, a model that is fixed on its own does not
                // advance the counter. For models [fixed, free, free], the two free models ask
                // Fixed.isFixed about positions 0 and 1.
                result.fixed = model.isFixed() || Fixed.isFixed(docFixed, index.getAndAdd(1));
            } else {
                // A result placeholder carries only fixed=true; url, crop and the transforms stay
                // null.
                result.fixed = true;
            }

            return result;
        }
    }

    /**
     * Body that describes a doc to create: the first step's content, the list of steps, the parent
     * id and the result url.
     */
    class NewDoc {
        public String description;
        public List<Content> content;
        public List<Step> steps;

        @SerializedName("parent_id")
        public int parentId;

        @SerializedName("result_url")
        public String resultUrl;

        /**
         * Appends one text Step for each Text sticker bundle and returns true when at least one
         * was added. Null or empty input returns false and leaves steps unchanged.
         */
        public static boolean addTextSteps(Context context, ArrayList<Bundle> textStates, List<Step> steps) {
            if (UtilsCommon.isEmpty(textStates)) {
                return false;
            }

            boolean added = false;

            for (Bundle bundle : textStates) {
                // The class loader must be set before getParcelable, because the bundle holds
                // parcelables from the stickers package that must be unmarshalled.
                bundle.setClassLoader(StickerKind.class.getClassLoader());
                if (bundle.getParcelable(StickerKind.EXTRA) != StickerKind.Text) {
                    continue;
                }

                Step step = new Step();
                step.type = Step.Type.text;

                Properties properties = new Properties();
                // Writes the ARGB int as eight uppercase hex digits with alpha first: 0xFF00FF00
                // gives "#FF00FF00". A negative int still prints as all eight digits.
                String strColor = String.format("#%08X", bundle.getInt("text_color"));


                properties.rectangle = UtilsCommon.toDoubleArray((RectF) bundle.get("rectangle"));
                // The bundle stores degrees and the API stores radians: 90 becomes about 1.5708.
                // getBundle converts back with toDegrees.
                properties.angle = Math.toRadians(bundle.getFloat("rotation"));
                properties.color = strColor;
                properties.font = AssetTypefaceManager.resolveFontName(context, bundle.getString("assets_typeface_id"));
                properties.styleId = TextStyle.getId((TextStyle) bundle.get("text_style"));
                properties.text = bundle.getString("text");
                // A missing fixed_mask counts as 0.
                properties.fixed = ApiHelper.getFixedPropsString(bundle.getInt("fixed_mask", 0));

                // Runs last because the comparison needs text, color, font and style already set.
                // If the sticker is unchanged within tolerance, the exact angle and rectangle from
                // the original props replace the values that went through float conversion.
                Properties.mergeOriginal(properties, bundle.getString("original_props"));

                step.properties = properties;

                steps.add(step);
                added = true;
            }

            return added;
        }

        /**
         * Turns editor steps into API template steps. The first step that has contents fills the
         * doc-level content while that is still empty. Later steps keep their own items in
         * intermediateContent, but only when they have two or more.
         */
        public void addTemplateSteps(ArrayList<CompositionStep> compositionSteps, Fixed fixed) {
            // One counter serves the whole doc, so Content.from numbers the non-fixed items across
            // steps, not per step.
            AtomicInteger index = new AtomicInteger(0);

            for (CompositionStep compositionStep : compositionSteps) {
                // steps is created lazily, so empty input leaves it null.
                if (steps == null) {
                    steps = new ArrayList<>();
                }
                Step apiStep = new Step();
                apiStep.type = Step.Type.template;
                apiStep.id = compositionStep.id;

                // Web data from the step's out options is attached as properties only when it is
                // non-empty; other steps keep null properties.
                String webData = ResultWebProcessingFragment.getWebData(compositionStep.outOptions);
                if (!TextUtils.isEmpty(webData)) {
                    apiStep.properties = new Properties();
                    apiStep.properties.webData = webData;
                }

                List<CropNRotateModel> stepContents = compositionStep.contents;
                if (!UtilsCommon.isEmpty(stepContents)) {
                    Content[] intermediateContent = new Content[stepContents.size()];

                    for (int index2 = 0; index2 < stepContents.size(); index2++) {
                        intermediateContent[index2] = Content.from(stepContents.get(index2), fixed, index);
                    }

                    if (UtilsCommon.isEmpty(content)) {
                        // Arrays.asList returns a fixed-size list backed by the array, so adding
                        // to content later would throw.
                        content = Arrays.asList(intermediateContent);
                    } else {
                        if (intermediateContent.length > 1) {
                            apiStep.intermediateContent = intermediateContent;
                        }
                    }
                }

                steps.add(apiStep);
            }
        }
    }

    /**
     * Session token plus the signed-in user.
     */
    class AuthResult {
        public String token;
        public User me;
    }

    /**
     * Profile page data: the user, counts of new likes and followers, a first page of docs, and
     * totals.
     */
    class UserResult {
        public User user;
        public int newLikes;
        public int newFollowers;
        public ArrayList<Doc> feed;
        public int sumLikes;
        public int sumDocs;
    }

    class ChildResult {
        public Doc self;
        public User originalAuthor;
        public ArrayList<Doc> feed;
    }

    class DefaultFeed {
        public String type;
        public List<Doc> feed;
    }

    /**
     * create builds a size 1000 high that keeps the aspect: 0.75 gives 750 by 1000, and 1.3333
     * gives 1333 because the width is truncated.
     */
    class Size {
        public int width;
        public int height;

        public static Size create(float aspect) {
            Size size = new Size();
            size.width = (int) (1000 * aspect);
            size.height = 1000;
            return size;
        }

        private boolean isValid() {
            return width > 0 && height > 0;
        }

        /**
         * Returns width divided by height as a float, or 1 when either side is zero or less; 1080
         * by 1350 gives 0.8.
         */
        public float getAspect() {
            return isValid() ? (float) width / height : 1;
        }
    }

    class FeedPreview {
        public Size size;
        public String url;
    }

    /**
     * Server doc plus data derived on the client. Gson skips transient fields, so after each parse
     * the flags are empty until joinTemplate runs and the caches start unset.
     */
    class Doc implements TemplateIcons {
        public long id;

        public User user;

        public int likes;
        public int amountChildren;
        public int amountComments;

        public long parentId;
        public long originalId;

        public String resultUrl;
        public String resultVideoUrl;

        public String resultPreviewVideoUrl;
        public String resultPreviewWebpUrl;

        public Size resultSize;

        public String description;
        public String shareUrl;
        public String childrenUrl;

        public List<Step> steps;

        public final String tutorial = null;
        public final boolean tutorialInCombo;

        public Content[] content;
        public FeedPreview feedPreview;
        public Content contentPreview;

        public Me me;

        /**
         * The highest resultType among the joined templates, starting from 0.
         */
        public transient int resultType;

        public transient boolean animated;
        public transient String faceFilter;
        public transient boolean isUn;
        public transient boolean isPro;
        public transient boolean is18age;
        public transient boolean faceDetection;
        public transient boolean hairDetection;
        public transient boolean figureDetection;
        public transient boolean clothesDetection;
        public transient boolean animalDetection;
        public transient boolean catDetection;
        public transient boolean dogDetection;
        public transient boolean variants;
        public transient boolean neuroPortrait;
        public transient boolean disablePostprocessing;
        public transient boolean disableConstructor;
        public transient boolean hideMask;
        public transient boolean hasSound;
        public transient boolean isSkyChanger;
        public transient boolean backgroundReplacement;
        public transient boolean embeddedWatermark;
        public transient boolean markDeleted;

        /**
         * Starts at Integer.MAX_VALUE, so the first joinTemplate call sets it to that template's
         * version.
         */
        public transient int lowestVersion = Integer.MAX_VALUE;
        private transient List<CompositionStep> templateModels;

        private transient Boolean _hasText;
        private transient WebCombo _webCombo;

        /**
         * Identity is the server id alone, so two copies of one doc fetched at different times are
         * equal and collide in sets and maps even when their counters differ.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Doc)) return false;
            Doc doc = (Doc) obj;
            return id == doc.id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into 32 bits the same way Long.hashCode does, which keeps it
            // consistent with equals.
            return (int) (id ^ (id >>> 32));
        }

        private transient Boolean _isWebtabType;
        private transient Step _webtabStep;

        public boolean hasSteps() {
            return !UtilsCommon.isEmpty(steps);
        }

        /**
         * True when any step is a text step. The answer is stored after the first scan, so later
         * changes to steps are not seen unless steps becomes empty, which the first check still
         * catches.
         */
        public boolean hasText() {
            if (!hasSteps()) {
                return false;
            }

            Boolean result = _hasText;
            if (result != null) {
                return result;
            }

            for (final Step step : steps) {
                if (step.type == Step.Type.text) {
                    _hasText = Boolean.TRUE;
                    return true;
                }
            }

            _hasText = Boolean.FALSE;
            return false;
        }

        public Doc() {
            tutorialInCombo = false;
        }

        /**
         * For example, 42 gives "42_anon". getAnalyticName uses this form when the author is not
         * valid.
         */
        public static String createAnonAnalyticName(long docId) {
            return docId + "_anon";
        }

        public String getAnalyticName() {
            return isUserValid() ? Long.toString(id) : createAnonAnalyticName(id);
        }

        /**
         * Three cases. With profiles allowed and a user present, it returns the short name, or ""
         * for an invalid user. With profiles allowed and no user, it returns "#" and the id, like
         * "#42". Otherwise it returns the default combo string.
         */
        public String getName(Context context) {
            boolean isProfileAllowed = Utils.isProfileAllowed(context);
            return isProfileAllowed && user != null ?
                    user.isValid() ? user.getShortPrintName() : "" :
                    isProfileAllowed ?
                            "#" + id :
                            context.getString(R.string.combo_default_name);
        }

        /**
         * Collects an iws entry and an aspect for each non-fixed, non-result model across
         * templateModels. The index i counts every content item, skipped ones included, so for
         * contents [fixed, free] with iws {"a","b"} the free item gets "b". An index outside iws
         * gives "web".
         */
        private NonFixedContentInfo createNonFixedContentInfo() {
            if (UtilsCommon.isEmpty(templateModels)) {
                return new NonFixedContentInfo(
                        NonFixedContentInfo.EMPTY_IWS,
                        NonFixedContentInfo.EMPTY_ASP,
                        false);
            }

            List<String> iws = new ArrayList<>();
            List<float[]> asp = new ArrayList<>();
            Boolean isOrigAsp = null;

            for (CompositionStep compositionStep : templateModels) {
                if (compositionStep == null || UtilsCommon.isEmpty(compositionStep.contents)) {
                    continue;
                }

                for (int i = 0; i < compositionStep.contents.size(); i++) {
                    CropNRotateModel model = compositionStep.contents.get(i);
                    if (model.isFixed() || model.isResult()) {
                        continue;
                    }
                    String iw = Utils.isValidArrayIndex(i, compositionStep.iws) ? compositionStep.iws[i] : "web";
                    iws.add(iw);
                    float[] a = compositionStep.getAspectOrLast(i);
                    asp.add(a);
                    // isOrigAsp ends true only when every step that contributed an item is
                    // isOriginalAsp; a single false stays false. With no contributed items it
                    // stays null and the result becomes false.
                    isOrigAsp = ((isOrigAsp == null || isOrigAsp) &&
                            compositionStep.isOriginalAsp());
                }
            }

            return new NonFixedContentInfo(
                    UtilsCommon.isEmpty(iws) ? NonFixedContentInfo.EMPTY_IWS : iws.toArray(new String[iws.size()]),
                    UtilsCommon.isEmpty(asp) ? NonFixedContentInfo.EMPTY_ASP : asp.toArray(new float[asp.size()][]),
                    isOrigAsp != null ? isOrigAsp : false);
        }

        /**
         * Cache that setTemplateModels clears so it always matches the current models.
         */
        private NonFixedContentInfo nonFixedContentInfo;

        public NonFixedContentInfo getNonFixedContentInfo() {
            if (nonFixedContentInfo == null) {
                nonFixedContentInfo = createNonFixedContentInfo();
            }
            return nonFixedContentInfo;
        }

        /**
         * Per-photo slot data, with iws and asp in matching order.
         */
        public static class NonFixedContentInfo {
            public static final String[] EMPTY_IWS = new String[0];
            public static final float[][] EMPTY_ASP = TemplateModel.parseAspects(null);

            public final String[] iws;
            public final float[][] asp;
            public final boolean isOrigAsp;

            public NonFixedContentInfo(String[] iws, float[][] asp, boolean isOrigAsp) {
                this.iws = iws;
                this.asp = asp;
                this.isOrigAsp = isOrigAsp;
            }
        }

        public float getResultAspect() {
            return resultSize != null ? resultSize.getAspect() : 1f;
        }

        /**
         * Prefers the webp preview when one is present.
         */
        public String getResultOrWebpUrl() {
            return TextUtils.isEmpty(resultPreviewWebpUrl) ? resultUrl : resultPreviewWebpUrl;
        }

        /**
         * A feed preview counts only when it has both a size and a url; otherwise the aspect and
         * url fall back to the result.
         */
        public boolean hasFeedPreview() {
            return feedPreview != null && feedPreview.size != null && !TextUtils.isEmpty(feedPreview.url);
        }

        public float getFeedPreviewAspect() {
            return hasFeedPreview() ? feedPreview.size.getAspect() : getResultAspect();
        }

        public String getFeedPreviewUrl() {
            return hasFeedPreview() ? feedPreview.url : getResultOrWebpUrl();
        }

        public boolean isUserValid() {
            return user != null && user.isValid();
        }

        public WebCombo getWebCombo() {
            return _webCombo;
        }

        /**
         * Returns true when a combo is already cached or is found for the webtab step's name. The
         * name is null for docs that are not webtab type. A failure is not cached, so the next
         * call asks Settings again.
         */
        public boolean initWebCombo(final Context context) {
            if (_webCombo != null) {
                return true;
            }

            Step webtabStep = getWebtabStep();
            String webtabName = webtabStep != null ? webtabStep.name : null;
            WebCombo webCombo = Settings.getWebCombo(context, webtabName);
            if (webCombo != null) {
                _webCombo = webCombo;
                return true;
            }

            Log.w("joinTemplateModels", "skip WebtabType combo: webtabName=" + webtabName);
            return false;
        }

        public boolean hasTemplateModels() {
            return !UtilsCommon.isEmpty(templateModels);
        }

        public List<CompositionStep> getTemplateModels() {
            return templateModels;
        }

        /**
         * Resets the derived info so getNonFixedContentInfo rebuilds it from the new list.
         */
        public void setTemplateModels(List<CompositionStep> templateModels) {
            this.templateModels = templateModels;
            this.nonFixedContentInfo = null;
        }

        /**
         * Inverse of hasTemplateModels; logs a warning when the list is empty.
         */
        public boolean isInvalidTemplateModels() {
            if (hasTemplateModels()) {
                return false;
            }
            Log.w(TAG, "Empty doc.templateModels");
            return true;
        }

        /**
         * Rebuilds an editor step from an API step. A template step reads intermediateContent when
         * it has items, or when it is not the first step. Only a first step without its own items
         * uses the doc's content, which matches NewDoc.addTemplateSteps. Other step types get an
         * empty list.
         */
        public CompositionStep getCompositionStep(Step step, TemplateModel templateModel) {
            Content[] content = null;
            if (step.type == Step.Type.template) {
                content = (!UtilsCommon.isEmpty(step.intermediateContent) || UtilsCommon.isEmpty(steps) || step != steps.get(0))
                        ? step.intermediateContent : this.content;
            }
            ArrayList<CropNRotateModel> contents = new ArrayList<>(content != null ? content.length : 0);
            if (!UtilsCommon.isEmpty(content)) {
                for (int i = 0; i < content.length; i++) {
                    Content apiModel = content[i];
                    CropNRotateBase model = new CropNRotateBase();
                    model.cropRect = UtilsCommon.toRectF(apiModel.crop);
                    // A missing flip or rotation defaults to 0.
                    model.flip = apiModel.flip != null ? apiModel.flip : 0;
                    model.rotateDegrees = apiModel.rotation != null ? apiModel.rotation : 0;
                    Uri uri = Utils.parseUriOrNull(apiModel.originalUrl);
                    // fixedCrop is kept only for fixed items whose URI is not a result URI.
                    if ((apiModel.fixed) && !UtilsCommon.isResultUri(uri)) {
                        model.fixedCrop = apiModel.crop;
                    }
                    // A result URI becomes the shared RESULT_STUB_MODEL. Other items get a model
                    // whose uri pair repeats the same URI in its first and third slots.
                    CropNRotateModel apiModel2 = UtilsCommon.isResultUri(uri) ? CropNRotateModel.RESULT_STUB_MODEL
                            : new CropNRotateModel(new ImageUriPair(uri, null, uri, null), model, false, apiModel.fixed);

                    contents.add(apiModel2);
                }
            }

            CompositionStep stepModel = new CompositionStep(templateModel, contents);
            Properties properties = step.properties;
            if (properties != null) {
                // Carries the step's web data back into outOptions, the reverse of getWebData in
                // addTemplateSteps.
                ResultWebProcessingFragment.putWebData(stepModel.outOptions, properties.webData);
            }

            return stepModel;
        }

        /**
         * Serialized with RestClient's Gson; null unless the doc is webtab type.
         */
        public String getWebtabStepJson() {
            Step webtabStep = getWebtabStep();
            return webtabStep == null ? null : RestClient.getGson().toJson(webtabStep);
        }

        private Step getWebtabStep() {
            return isWebtabType() ? this._webtabStep : null;
        }

        /**
         * Webtab type means there is exactly one step and it is a webtab step. The flag and that
         * step are cached on the first call, so both reflect steps as it was then.
         */
        public boolean isWebtabType() {
            Boolean webtabType = _isWebtabType;
            if (webtabType != null) {
                return webtabType;
            }

            if (steps != null && steps.size() == 1) {
                Step step = steps.get(0);
                if (step != null && step.type == Step.Type.webtab) {
                    _webtabStep = step;
                    _isWebtabType = Boolean.TRUE;
                    return true;
                }
            }

            _isWebtabType = Boolean.FALSE;
            return false;
        }

        /**
         * Builds one sticker bundle for each text step that has properties. If building a step's
         * bundle fails (for example, getBundle's invalid-rectangle exception), the step is logged
         * with its toString and a crash report, then skipped, so the list can be shorter than the
         * number of text steps.
         */
        public ArrayList<Bundle> getTextModels(Context context) {
            ArrayList<Bundle> result = new ArrayList<>();
            if (UtilsCommon.isEmpty(steps)) {
                return result;
            }

            for (Step step : steps) {
                if (step.type != Step.Type.text || step.properties == null) {
                    continue;
                }
                try {
                    result.add(step.properties.getBundle(context));
                } catch (Throwable th) {
                    AnalyticsUtils.logBreadcrumbAlt(step.toString());
                    AnalyticsUtils.recordCrash(context, null, th);
                }
            }

            return result;
        }

        /**
         * Counts non-fixed, non-result items across all template steps, with a floor of 1. Steps
         * [fixed, free] and [result, free, free] give 3, and no models give 1.
         */
        public int getMaxPhotosChoose() {
            if (UtilsCommon.isEmpty(templateModels)) {
                return 1;
            }

            int count = 0;
            for (CompositionStep compositionStep : templateModels) {
                if (compositionStep == null || UtilsCommon.isEmpty(compositionStep.contents)) {
                    continue;
                }

                for (CropNRotateModel model : compositionStep.contents) {
                    if (model.isFixed() || model.isResult()) {
                        continue;
                    }
                    count++;
                }
            }

            return Math.max(1, count);
        }

        /**
         * ids must be sorted in ascending order for binarySearch. Each step id is cast to int
         * before the search.
         */
        public boolean hasAnyTemplate(int[] ids) {
            if (UtilsCommon.isEmpty(templateModels) || UtilsCommon.isEmpty(ids)) {
                return false;
            }

            for (CompositionStep compositionStep : templateModels) {
                if (Arrays.binarySearch(ids, (int) compositionStep.id) >= 0) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Merges one template into the doc. Boolean flags are ORed, so once any joined template
         * sets one it stays set. resultType keeps the maximum, lowestVersion keeps the minimum,
         * and faceFilter keeps the first non-empty value.
         */
        public void joinTemplate(TemplateModel templateModel, int index) {
            faceDetection |= templateModel.faceDetection;
            hairDetection |= templateModel.flags.hairDetection;
            figureDetection |= templateModel.flags.figureDetection;
            clothesDetection |= templateModel.flags.clothesDetection;
            animalDetection |= templateModel.flags.animalDetection;
            catDetection |= templateModel.flags.catDetection;
            dogDetection |= templateModel.flags.dogDetection;
            hasSound |= templateModel.flags.hasSound;
            isSkyChanger |= templateModel.flags.isSkyChanger;
            backgroundReplacement |= templateModel.flags.backgroundReplacement;
            variants |= templateModel.flags.variants;
            neuroPortrait |= templateModel.flags.neuroPortrait;
            animated |= templateModel.animated;
            isPro |= templateModel.isPro;
            isUn |= templateModel.flags.un;
            disablePostprocessing |= templateModel.flags.disablePostprocessing;
            disableConstructor |= templateModel.flags.disableConstructor;
            hideMask |= templateModel.flags.hideMask;
            resultType = Math.max(resultType, templateModel.resultType);
            lowestVersion = Math.min(lowestVersion, templateModel.version);
            is18age |= templateModel.flags.age18;
            faceFilter = TextUtils.isEmpty(faceFilter) ? templateModel.faceFilter : faceFilter;
        }

        @Override
        public boolean isSkyChanger() {
            return isSkyChanger;
        }

        @Override
        public boolean hasFaceDetection() {
            return faceDetection;
        }

        @Override
        public boolean hasHairDetection() {
            return hairDetection;
        }

        @Override
        public boolean hasFigureDetection() {
            return figureDetection;
        }

        @Override
        public boolean hasClothesDetection() {
            return clothesDetection;
        }

        @Override
        public boolean hasAnimalDetection() {
            return animalDetection;
        }

        @Override
        public boolean hasCatDetection() {
            return catDetection;
        }

        @Override
        public boolean hasDogDetection() {
            return dogDetection;
        }

        /**
         * Delegates to DetectionUtils with this doc; the method is final, so subclasses cannot
         * change it.
         */
        @Override
        public final boolean hasAnyAnimalDetection() {
            return DetectionUtils.hasAnyDetection(this);
        }

        @Override
        public boolean hasSound() {
            return hasSound;
        }

        /**
         * Unlike User.isMeOwner, ownership here also requires a valid user.
         */
        public boolean isMeOwner() {
            return me != null && me.isOwner && isUserValid();
        }

        public boolean isMeLiked() {
            return me != null && me.liked;
        }

        public boolean isMeBookmarked() {
            return me != null && me.bookmarked;
        }

        /**
         * Does nothing when me is null; it does not create one.
         */
        public void setMeLiked(boolean checked) {
            if (me != null) {
                me.liked = checked;
            }
        }

        /**
         * Copies counters, description and the liked and owner flags from a fresher copy. The me
         * flags are copied only when this doc already has a me, and a missing me on the source doc
         * reads as false.
         */
        public void set(Doc doc) {
            likes = doc.likes;
            amountChildren = doc.amountChildren;
            amountComments = doc.amountComments;
            description = doc.description;

            if (me != null) {
                me.liked = doc.isMeLiked();
                me.isOwner = doc.isMeOwner();
            }
        }
    }

    class CommentFeed {
        public List<Comment> comments;
        public Comment commentOwner;

        /**
         * The owner comment counts as one on top of the list: an owner plus 5 comments gives 6. A
         * null list counts as 0.
         */
        public int getCount() {
            return (commentOwner != null ? 1 : 0) + (!UtilsCommon.isEmpty(comments) ? comments.size() : 0);
        }
    }

    /**
     * One processing step of a doc. type selects template, text or webtab, and properties hold the
     * data for that type.
     */
    class Step {
        public long id;

        public String name;

        public enum Type {
            template,
            text,
            webtab,
        }

        public Type type;

        @SerializedName("intermediate_content")
        public Content[] intermediateContent;

        public Properties properties;

        @Override
        public String toString() {
            return toStringBuilder(new StringBuilder()).toString();
        }

        /**
         * Appends Object.toString (class name and hash), then id, type and properties.
         * getTextModels uses this as a crash breadcrumb; name and intermediateContent are not
         * included.
         */
        public StringBuilder toStringBuilder(StringBuilder builder) {
            builder.append(super.toString());
            builder.append('{');
            builder.append("id=");
            builder.append(id);
            builder.append(", type=");
            builder.append(type == null ? null : type.toString());
            builder.append(", properties=");
            if (properties != null) {
                properties.toStringBuilder(builder);
            } else {
                builder.append(properties);
            }
            builder.append('}');
            return builder;
        }
    }

    /**
     * Text sticker geometry and style in API form; template steps use only webData.
     */
    class Properties {
        public double angle;
        public double[] rectangle;
        public String text;
        public String color;
        public String font;
        public String fixed;
        @SerializedName("web_data")
        public String webData;

        @SerializedName("style_id")
        public int styleId;

        @Override
        public String toString() {
            return toStringBuilder(new StringBuilder()).toString();
        }

        public StringBuilder toStringBuilder(StringBuilder builder) {
            builder.append(super.toString());
            builder.append('{');
            builder.append("rectangle=");
            builder.append(Arrays.toString(rectangle));
            builder.append(", angle=");
            builder.append(angle);
            builder.append(", color=");
            builder.append(color);
            builder.append(", styleId=");
            builder.append(styleId);
            builder.append(", text=");
            builder.append(text);
            builder.append(", font=");
            builder.append(font);
            builder.append(", fixed=");
            builder.append(fixed);
            builder.append('}');
            return builder;
        }

        /**
         * Static entry point used by addTextSteps, which ignores the boolean result.
         */
        public static void mergeOriginal(Properties result, String strOriginal) {
            result.mergeWithOriginal(strOriginal);
        }

        /**
         * Takes angle and rectangle from the original props when text, color, font and style match
         * and the normalized angle and every rectangle value differ by less than 0.005.
         *
         * @return false - if fail or props are not compatible
         */
        private boolean mergeWithOriginal(String strOriginal) {
            // An empty string means there are no original props, so nothing is merged.
            if (TextUtils.isEmpty(strOriginal)) {
                return false;
            }

            try {
                Properties original = Helper.getGson().fromJson(strOriginal, Properties.class);
                if (original == null) {
                    return false;
                }

                // Any change in text, color, font or style means the sticker was edited, so the
                // new geometry stays.
                if (!TextUtils.equals(original.text, text)
                        || !TextUtils.equals(original.color, color)
                        || !TextUtils.equals(original.font, font)
                        || original.styleId != styleId) {
                    return false;
                }
                final double t = Math.PI * 2;
                // Normalizes both angles by subtracting whole turns, into the range above -π up to
                // π. 3π/2 becomes -π/2 and 0.1 + 2π becomes 0.1, so an extra full turn does not
                // count as a change.
                double origAngle = original.angle - Math.ceil((original.angle / Math.PI - 1) / 2) * t;
                double thisAngle = angle - Math.ceil((angle / Math.PI - 1) / 2) * t;
                // The tolerance is the float 0.005 widened to double. NaN fails the comparison and
                // counts as incompatible.
                if (!(Math.abs(origAngle - thisAngle) < 0.005f)) {
                    return false;
                }

                boolean compatible;
                if (original.rectangle != null && rectangle != null) {
                    compatible = original.rectangle.length == rectangle.length;

                    if (compatible) {
                        for (int i = 0; i < original.rectangle.length; i++) {
                            if (!(Math.abs(original.rectangle[i] - rectangle[i]) < 0.005f)) {
                                compatible = false;
                                break;
                            }
                        }
                    }
                } else {
                    // When either array is null, they match only if both are null.
                    compatible = (original.rectangle == rectangle);
                }

                if (compatible) {
                    // Keeps the original's exact angle, not its normalized value.
                    angle = original.angle;
                    rectangle = original.rectangle;
                    return true;
                }
            } catch (Throwable e) {
                // Bad JSON or any other failure is printed and falls through to false, leaving
                // this object as it was.
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Builds the sticker-editor bundle for this text. Its keys are the ones addTextSteps
         * reads, so the two must change together.
         */
        public Bundle getBundle(Context context) {
            Bundle args = new Bundle();

            args.putParcelable("state", StickerState.Visible);
            args.putInt("priority", 0);
            args.putLong("last_action_time", 0);
            args.putBoolean("has_focus_border", true);

            args.putParcelable(StickerKind.EXTRA, StickerKind.Text);

            RectF rectF = UtilsCommon.toRectF(rectangle);
            // A rectangle with zero or negative width or height is rejected with
            // IllegalStateException, which getTextModels catches.
            if (rectF.right <= rectF.left || rectF.bottom <= rectF.top) {
                throw new IllegalStateException("Invalid RectF: " + rectF);
            }
            args.putParcelable("rectangle", rectF);
            args.putFloat("aspect_ratio", -1);
            // Converts radians back to degrees, the reverse of addTextSteps.
            args.putFloat("rotation", (float) Math.toDegrees(angle));
            args.putInt("text_color", UtilsCommon.parseColor(-12303292, color));
            String fontName = AssetTypefaceManager.resolveFontName(context, font);
            args.putString("assets_typeface_id", fontName);
            args.putParcelable("text_style", TextStyle.getTextStyleById(styleId));
            args.putString("text", text);
            args.putInt("fixed_mask", ApiHelper.getFixedMask(fixed));

            // Stores this object as JSON so addTextSteps can later pass it to mergeOriginal and
            // restore unchanged geometry exactly.
            args.putString("original_props", Helper.getGson().toJson(this));
            return args;
        }
    }

    /**
     * One notification entry. type is the raw server string and is read through getType.
     */
    class UserActivity {
        public long id;
        public User user;
        public String type;
        public Doc doc;
        public Comment comment;

        public boolean isNew;

        public enum Type {
            REPOST("repost"),
            LIKE("like"),
            UNLIKE("unlike"),
            NEW_COMMENT("new_comment"),
            UNKNOWN("");

            private final String text;

            Type(String text) {
                this.text = text;
            }

            /**
             * UNLIKE and UNKNOWN both map to "unknown".
             */
            public String getAnalyticsName() {
                return this == NEW_COMMENT ? "likes_comment" :
                        this == LIKE ? "likes_like" :
                                this == REPOST ? "likes_repost" : "unknown";
            }
        }

        private Type validatedType;

        /**
         * Maps the raw string once and caches the result. "new_comment" counts only when a comment
         * is attached; otherwise it falls through to UNKNOWN. "unlike" and unrecognized strings
         * also give UNKNOWN.
         */
        public Type getType() {
            if (validatedType != null) {
                return validatedType;
            }

            if (Type.NEW_COMMENT.text.equals(type) && comment != null) {
                return validatedType = Type.NEW_COMMENT;
            }

            if (Type.LIKE.text.equals(type)) {
                return validatedType = Type.LIKE;
            }

            if (Type.REPOST.text.equals(type)) {
                return validatedType = Type.REPOST;
            }

            return validatedType = Type.UNKNOWN;
        }

        /**
         * True only for NEW_COMMENT, LIKE and REPOST.
         */
        public boolean isValidType() {
            Type type = getType();
            return type == Type.NEW_COMMENT
                    || type == Type.LIKE
                    || type == Type.REPOST;
        }
    }
}

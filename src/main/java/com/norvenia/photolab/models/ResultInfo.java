/*
 * Tracks a photo result and the postprocessing effect chosen on top of it, and carries that state
 * between Android components as a Parcelable. The main result is fixed, while the select overloads
 * move a committed position and result, a pending position and a selected tab. Choosing the
 * original effect commits at once; any other effect stays pending until select with its result
 * event commits it, or until cancelProcessing drops it. applyLastResult and addLastResult then
 * build a new event that joins the main result's history with the committed result's history.
 * Nested classes model a tab position and a tab-plus-effect position.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.ArrayList;

public class ResultInfo implements android.os.Parcelable {
    public static final String TAG = UtilsCommon.getTag(ResultInfo.class.getSimpleName());
    public static final String EXTRA = TAG;

    /**
     * Result that postprocessing starts from; it is the fallback for getLastResultEvent and
     * supplies the base path and the leading history for applyLastResult.
     */
    @NonNull
    public final ProcessingResultEvent mainProcessingResult;

    /**
     * Committed position; it starts as no tab (-1) with the original effect (0) and the "none" id,
     * so isOriginal is true until another effect is committed.
     */
    @NonNull
    private PostprocessingPosition mLastResultPosition = new PostprocessingPosition(-1, null, 0, PostprocessingPosition.NO_EFFECT_LEGACY_ID, null);

    /**
     * Result event of the committed position; it stays null until a select call commits one, and
     * until then getLastResultEvent falls back to the main result.
     */
    @Nullable
    private ProcessingResultEvent mLastProcessingResult;

    /**
     * Position that has been requested but has no result yet; it is non-null only while an effect
     * is waiting to be committed.
     */
    @Nullable
    private PostprocessingPosition mFuturePosition;

    /**
     * Tab chosen by the user, changed only by the tab overload of select and kept apart from the
     * effect positions.
     */
    @NonNull
    private PostprocessingTabPosition mSelectedTabPosition = PostprocessingTabPosition.NO_GROUP_TAB_POSITION;

    public ResultInfo(@NonNull ProcessingResultEvent mainProcessingResult) {
        this.mainProcessingResult = mainProcessingResult;
    }

    /**
     * Drops only the pending request; the committed position and result remain, so
     * getSelectedEffectPosition goes back to them.
     */
    public void cancelProcessing() {
        mFuturePosition = null;
    }

    /**
     * The original effect needs no processing, so it is committed at once and paired with the main
     * result. Any other effect only becomes pending: selecting effect 3 sets mFuturePosition,
     * isInProgress turns true, and the previously committed result stays in place.
     */
    public void select(@NonNull PostprocessingPosition position) {
        if (position.effectPosition == PostprocessingPosition.ORIGINAL_EFFECT_POS) {
            mLastResultPosition = position;
            mLastProcessingResult = mainProcessingResult;
            mFuturePosition = null;
        } else {
            mFuturePosition = position;
        }
    }

    /**
     * Commits a finished effect by storing its result with its position, and clears the pending
     * request even if that request was for a different position.
     */
    public void select(@NonNull PostprocessingPosition position, @NonNull ProcessingResultEvent resultEvent) {
        mLastProcessingResult = resultEvent;
        mLastResultPosition = position;
        mFuturePosition = null;
    }

    /**
     * Changing the tab leaves the committed and pending effect positions untouched.
     */
    public void select(@NonNull PostprocessingTabPosition position) {
        mSelectedTabPosition = position;
    }

    @NonNull
    public PostprocessingTabPosition getSelectedTabPosition() {
        return mSelectedTabPosition;
    }

    /**
     * True only when a non-original position is pending; the select overloads store a pending
     * position only when it is non-original.
     */
    public boolean isInProgress() {
        return mFuturePosition != null && mFuturePosition.effectPosition != PostprocessingPosition.ORIGINAL_EFFECT_POS;
    }

    /**
     * Checks the position the user currently sees, so a pending effect counts as not original even
     * before its result arrives.
     */
    public boolean isOriginal() {
        return getSelectedEffectPosition().effectPosition == PostprocessingPosition.ORIGINAL_EFFECT_POS;
    }

    @NonNull
    public PostprocessingPosition getLastResultPosition() {
        return mLastResultPosition;
    }

    @NonNull
    public PostprocessingPosition getSelectedEffectPosition() {
        // While processing runs the pending position takes precedence, which lets callers show the
        // requested effect before its result exists.
        return isInProgress() ? mFuturePosition : mLastResultPosition;
    }

    @NonNull
    public ProcessingResultEvent getLastResultEvent() {
        return mLastProcessingResult == null ? mainProcessingResult : mLastProcessingResult;
    }

    @NonNull
    public static final ClassLoaderCreator<ResultInfo> CREATOR = new ClassLoaderCreator<ResultInfo>() {
        @Override
        public ResultInfo[] newArray(int size) {
            return new ResultInfo[size];
        }

        @Override
        public ResultInfo createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ResultInfo createFromParcel(Parcel in, ClassLoader loader) {
            return new ResultInfo(in, loader);
        }
    };

    @Override
    @NonNull
    public String toString() {
        return new StringBuilder(1024)
                .append(TAG)
                .append("{mainProcessingResult=").append(mainProcessingResult)
                .append(", mLastResultPosition=").append(mLastResultPosition)
                .append(", mLastResultEvent=").append(mLastProcessingResult)
                .append(", mFuturePosition=").append(mFuturePosition)
                .append("}").toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes five fields in a fixed order, and the Parcel constructor reads them back in that
        // same order, so adding or moving a field means changing both methods together.
        dest.writeParcelable(mainProcessingResult, flags);
        dest.writeParcelable(mLastResultPosition, flags);
        dest.writeParcelable(mLastProcessingResult, flags);
        dest.writeParcelable(mFuturePosition, flags);
        dest.writeParcelable(mSelectedTabPosition, flags);
    }

    private ResultInfo(@NonNull Parcel in, ClassLoader loader) {
        // Mirrors writeToParcel field by field and passes the loader on, so nested Parcelables
        // such as the position classes can be created.
        mainProcessingResult = in.readParcelable(loader);
        mLastResultPosition = in.readParcelable(loader);
        mLastProcessingResult = in.readParcelable(loader);
        mFuturePosition = in.readParcelable(loader);
        mSelectedTabPosition = in.readParcelable(loader);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResultInfo that = (ResultInfo) o;

        // Compares the main result, the committed position and result, and the pending position;
        // the selected tab is not part of the comparison.
        return mLastResultPosition.equals(that.mLastResultPosition) &&
                (mFuturePosition == null ? that.mFuturePosition == null : mFuturePosition.equals(that.mFuturePosition)) &&
                (mLastProcessingResult == null ? that.mLastProcessingResult == null : mLastProcessingResult.equals(that.mLastProcessingResult)) &&
                mainProcessingResult.equals(that.mainProcessingResult);
    }

    /**
     * Moves the committed result's file onto the main result's path and returns an event that
     * joins both histories. If the two extensions differ, the main URI takes the new extension, so
     * a png result over a jpg main file ends up at the main path with its extension swapped.
     */
    @NonNull
    public ProcessingResultEvent applyLastResult() throws CouldNotOpenImageException {
        // A committed result is required; calling this before select with a result event throws
        // IllegalStateException.
        if (mLastProcessingResult == null)
            throw new IllegalStateException("Last postprocessing ResultEvent = null!");

        File fileFrom = new File(mLastProcessingResult.resultUri.getPath());
        String extTo = FileExtension.getExtension(mLastProcessingResult.resultUri);
        String extOld = FileExtension.getExtension(mainProcessingResult.resultUri);
        // Keeps the main URI when the extensions match; otherwise only the last occurrence of the
        // old extension is replaced, so earlier matching text in the path is left alone.
        Uri to = !TextUtils.equals(extTo, extOld) ?
                Uri.parse(replaceLast(mainProcessingResult.resultUri.toString(), extOld, extTo)) : mainProcessingResult.resultUri;

        // renameTo reports failure by returning false, which is turned into
        // CouldNotOpenImageException; the file is moved before any event is built.
        if (!fileFrom.renameTo(new File(to.getPath())))
            throw new CouldNotOpenImageException();

        // The main entries come first, followed by the postprocessing entries.
        ArrayList resultHistory = new ArrayList<>(mainProcessingResult.resultHistory);
        resultHistory.addAll(mLastProcessingResult.resultHistory);

        // Every field except the URI is taken from the committed result.
        return new ProcessingResultEvent(
                mLastProcessingResult.sessionId,
                mLastProcessingResult.templateModel,
                to,
                mLastProcessingResult.resultInfo,
                mLastProcessingResult.sourceInfo,
                resultHistory, mLastProcessingResult.extras);
    }

    private static String replaceLast(@NonNull String text, @NonNull String target, @NonNull String replacement) {
        // Returns the text unchanged when target is absent. For example, text "/a/jpg/r.jpg" with
        // target "jpg" and replacement "png" gives "/a/jpg/r.png".
        int index = text.lastIndexOf(target);
        return index < 0 ? text : text.substring(0, index) + replacement + text.substring(index + target.length());
    }

    /**
     * Performs the same history merge as applyLastResult but touches no file: the event keeps the
     * committed result's own URI.
     */
    @NonNull
    public ProcessingResultEvent addLastResult() throws CouldNotOpenImageException {
        if (mLastProcessingResult == null)
            throw new IllegalStateException("Last postprocessing ResultEvent = null!");

        ArrayList resultHistory = new ArrayList<>(mainProcessingResult.resultHistory);
        resultHistory.addAll(mLastProcessingResult.resultHistory);

        return new ProcessingResultEvent(
                mLastProcessingResult.sessionId,
                mLastProcessingResult.templateModel,
                mLastProcessingResult.resultUri,
                mLastProcessingResult.resultInfo,
                mLastProcessingResult.sourceInfo,
                resultHistory, mLastProcessingResult.extras);
    }

    /**
     * Immutable tab index with an optional id, where -1 means no group and any value below -1 is
     * rejected.
     */
    public static class PostprocessingTabPosition implements android.os.Parcelable {

        /**
         * This constant is declared before NO_GROUP yet still sees -1, because NO_GROUP is a
         * compile-time constant that the compiler inlines.
         */
        @NonNull
        public static final PostprocessingTabPosition NO_GROUP_TAB_POSITION =
                new PostprocessingTabPosition(PostprocessingTabPosition.NO_GROUP, null);

        public static final int NO_GROUP = -1;
        public static final String NO_GROUP_LEGACY_ID = "no_tab";

        public final int tabPosition;
        @Nullable
        public final String tabLegacyId;

        public PostprocessingTabPosition(int tabPosition, @Nullable String tabLegacyId) {
            // Accepts NO_GROUP (-1) or any non-negative index, so a value of -2 throws
            // IllegalArgumentException.
            if (tabPosition < PostprocessingTabPosition.NO_GROUP) {
                throw new IllegalArgumentException("Invalid group position " + tabPosition);
            }
            this.tabPosition = tabPosition;
            this.tabLegacyId = tabLegacyId;
        }

        // no group (-1) is reported to analytics as position 0
        public int getAnalyticsTabPosition() {
            return tabPosition == NO_GROUP ? 0 : tabPosition;
        }

        @NonNull
        public String getAnalyticsTabLegacyId() {
            // A null id is reported as "no_tab".
            return tabLegacyId != null ? tabLegacyId : NO_GROUP_LEGACY_ID;
        }

        @NonNull
        public static final ClassLoaderCreator<PostprocessingTabPosition> CREATOR = new ClassLoaderCreator<PostprocessingTabPosition>() {
            @Override
            public PostprocessingTabPosition[] newArray(int size) {
                return new PostprocessingTabPosition[size];
            }

            @Override
            public PostprocessingTabPosition createFromParcel(Parcel source) {
                return createFromParcel(source, null);
            }

            @Override
            public PostprocessingTabPosition createFromParcel(Parcel source, ClassLoader loader) {
                return new PostprocessingTabPosition(source, loader);
            }
        };

        @Override
        @NonNull
        public String toString() {
            return "PostprocessingTabPosition{" +
                    "tabPosition=" + tabPosition +
                    ", tabLegacyId=" + tabLegacyId +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeInt(tabPosition);
            dest.writeString(tabLegacyId);
        }

        /**
         * Reads the fields directly and skips the range check of the public constructor.
         */
        private PostprocessingTabPosition(@NonNull Parcel in, ClassLoader loader) {
            tabPosition = in.readInt();
            tabLegacyId = in.readString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Because classes must match exactly, a tab position never equals a
            // PostprocessingPosition that has the same tab fields.
            if (o == null || getClass() != o.getClass()) return false;

            PostprocessingTabPosition that = (PostprocessingTabPosition) o;

            return tabPosition == that.tabPosition &&
                    (tabLegacyId != null ? tabLegacyId.equals(that.tabLegacyId) : that.tabLegacyId == null);
        }
    }

    /**
     * Tab position plus the effect chosen in that tab, where effect index 0 is the original image
     * and negative indexes are rejected.
     */
    public static class PostprocessingPosition extends PostprocessingTabPosition {

        public static final int ORIGINAL_EFFECT_POS = 0;
        public static final String NO_EFFECT_LEGACY_ID = "none";

        public final int effectPosition;
        @NonNull
        public final String effectLegacyId;
        @Nullable
        public final TemplateModel templateModel;

        /**
         * Shortcut for the original effect in the given tab.
         */
        public PostprocessingPosition(int tabPosition, @Nullable String tabLegacyId) {
            this(tabPosition, tabLegacyId, ORIGINAL_EFFECT_POS, NO_EFFECT_LEGACY_ID, null);
        }

        public PostprocessingPosition(int tabPosition, @Nullable String tabLegacyId, int effectPosition,
                                      @NonNull String effectLegacyId, @Nullable TemplateModel templateModel) {
            super(tabPosition, tabLegacyId);

            // Only the effect index is checked here; the super constructor has already checked the
            // tab index.
            if (effectPosition < 0) {
                throw new IllegalArgumentException("Invalid effect position " + effectPosition);
            }

            this.effectPosition = effectPosition;
            this.effectLegacyId = effectLegacyId;
            this.templateModel = templateModel;
        }

        @NonNull
        public static final ClassLoaderCreator<PostprocessingPosition> CREATOR = new ClassLoaderCreator<PostprocessingPosition>() {
            @Override
            public PostprocessingPosition[] newArray(int size) {
                return new PostprocessingPosition[size];
            }

            @Override
            public PostprocessingPosition createFromParcel(Parcel source) {
                return createFromParcel(source, null);
            }

            @Override
            public PostprocessingPosition createFromParcel(Parcel source, ClassLoader loader) {
                return new PostprocessingPosition(source, loader);
            }
        };

        @Override
        @NonNull
        public String toString() {
            return "PostprocessingPosition{" +
                    "tabPosition=" + tabPosition +
                    ", tabLegacyId=" + tabLegacyId +
                    ", effectPosition=" + effectPosition +
                    ", effectLegacyId=" + effectLegacyId +
                    ", templateModel=" + templateModel +
                    '}';
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // Super fields are written first, and the reader below calls super(in, loader) first,
            // which keeps both sides aligned: tab index, tab id, effect index, effect id, template
            // model.
            super.writeToParcel(dest, flags);

            dest.writeInt(effectPosition);
            dest.writeString(effectLegacyId);
            dest.writeParcelable(templateModel, flags);
        }

        private PostprocessingPosition(@NonNull Parcel in, ClassLoader loader) {
            super(in, loader);

            effectPosition = in.readInt();
            //noinspection ConstantConditions
            effectLegacyId = in.readString();
            templateModel = in.readParcelable(loader);
        }

        @Override
        public boolean equals(Object o) {
            // super.equals already fails for null or for a different class, so the cast below is
            // safe; templateModel is not compared.
            if (!super.equals(o)) return false;

            PostprocessingPosition that = (PostprocessingPosition) o;

            return effectPosition == that.effectPosition &&
                    TextUtils.equals(effectLegacyId, that.effectLegacyId);
        }

    }

}

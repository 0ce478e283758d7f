/*
 * A single composition step: a TemplateModel plus its ordered content slots and an options bundle.
 * Steps are built from a template and a content list, or restored from a Parcel in the order
 * writeToParcel writes them: base fields, then contents, then the bundle.
 */
package com.norvenia.photolab.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class CompositionStep extends TemplateModel {

    public static final Parcelable.ClassLoaderCreator<CompositionStep> CREATOR = new Parcelable.ClassLoaderCreator<CompositionStep>() {

        @Override
        public CompositionStep createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public CompositionStep createFromParcel(Parcel source, ClassLoader loader) {
            if (loader == null) {
                loader = CompositionStep.class.getClassLoader();
            }
            return new CompositionStep(source, loader);
        }

        @Override
        public CompositionStep[] newArray(int size) {
            return new CompositionStep[size];
        }

    };

    /**
     * The list passed to the constructor is kept, not copied; positions in it are the indexes
     * isResult takes.
     */
    public final ArrayList<CropNRotateModel> contents;

    /**
     * Always starts empty in the template constructor; CompositionModel.create puts web data into
     * it and CompositionModelToDoc reads that data back.
     */
    public final Bundle outOptions;

    public CompositionStep(TemplateModel step, ArrayList<CropNRotateModel> stepContent) {
        super(step);
        this.contents = stepContent;
        this.outOptions = new Bundle();
    }

    public CompositionStep(Parcel source, ClassLoader loader) {
        super(source, loader);
        // Unlike CompositionModel, the content list is read with the caller's loader.
        contents = UtilsCommon.readList(source, loader);
        outOptions = source.readBundle(loader);
    }

    /**
     * Returns the first result entry, or null when the step has none.
     */
    public CropNRotateModel getResultContent() {
        for (CropNRotateModel clipArt : contents) {
            if (clipArt.isResult()) {
                return clipArt;
            }
        }
        return null;
    }

    /**
     * Returns a one-element list; the elements of content may be changed in place by
     * initStepContent.
     */
    public static ArrayList<CompositionStep> initSteps(TemplateModel step,
                                                       CropNRotateModel[] content,
                                                       ImageProcessModel[] cropRotateInfo) {
        final ArrayList<CompositionStep> models = new ArrayList<>(1);
        models.add(new CompositionStep(step, initStepContent(content, cropRotateInfo)));
        return models;
    }

    /**
     * Order-sensitive pairwise comparison. A null at any position on either side returns false,
     * even when both are null. Photos are compared by source URI and crop state, not by remote
     * URI.
     */
    public boolean isContentEquals(@NonNull CropNRotateModel[] models) {
        if (models.length != contents.size())
            return false;

        int index = 0;
        for (CropNRotateModel model : contents) {
            CropNRotateModel second = models[index];
            index++;
            if (model == null || second == null)
                return false;
            if (model.isResult() != second.isResult())
                return false;

            if (model.isLocked() != second.isLocked())
                return false;

            if (model.isFixed() != second.isFixed())
                return false;

            if (!UtilsCommon.isEqual(model.uriPair.source.getUri(), second.uriPair.source.getUri()))
                return false;

            if (!UtilsCommon.isEqual(model.cropNRotate, second.cropNRotate))
                return false;

        }
        return true;
    }

    /**
     * stepId is used as an index into contents; an out-of-range value gives false.
     */
    public boolean isResult(int stepId) {
        return Utils.isValidIndex(stepId, contents) && contents.get(stepId).isResult();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        UtilsCommon.writeList(dest, contents, flags);
        dest.writeBundle(outOptions);
    }

    /**
     * Applies crop info to each element in place when cropRotateInfo has an entry at that index; a
     * null or shorter info array leaves the remaining elements unchanged. Example: three contents
     * with two infos update only the first two.
     */
    public static ArrayList<CropNRotateModel> initStepContent(CropNRotateModel[] cropNRotate,
                                                              ImageProcessModel[] cropRotateInfo) {
        final ArrayList<CropNRotateModel> content = new ArrayList<>(cropNRotate.length);
        for (int i = 0; i < cropNRotate.length; i++) {
            if (cropRotateInfo != null && i < cropRotateInfo.length)
                cropNRotate[i].setFromImageProcessModel(cropRotateInfo[i]);
            content.add(cropNRotate[i]);
        }
        return content;
    }
}

package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;

import java.util.ArrayList;
import java.util.List;

/**
 * The result variants the user picked in the variants dialog (one per step, in step order) and
 * the masks that came with the result. The template is then processed again as the last picked
 * variant's template, with the picked variant images added as inputs.
 */
public class ProcessingVariantSelection implements Parcelable {

    public final ArrayList<ResultVariant> variants;
    public final ArrayList<Mask> masks;
    /**
     * The template name to process with: the last picked variant's.
     */
    public final String templateName;

    public ProcessingVariantSelection(List<ResultVariant> variants, ArrayList<Mask> masks) {
        this.variants = variants != null ? new ArrayList<>(variants) : new ArrayList<>();
        this.masks = masks;
        String name = null;
        for (ResultVariant variant : this.variants) {
            if (ResultVariant.isValid(variant)) {
                name = variant.templateName;
            }
        }
        this.templateName = name;
    }

    /**
     * A selection of variants is used for one processing only and then moved to the template's
     * consumed selection.
     */
    public boolean isOneShootSelection() {
        return !variants.isEmpty();
    }

    /**
     * The inputs followed by one input per picked variant image, with the first input's source.
     */
    public ImageProcessModel[] addSelectedVariantImages(ImageProcessModel[] source) {
        ArrayList<ImageProcessModel> result = new ArrayList<>(source.length + variants.size());
        for (ImageProcessModel model : source) {
            result.add(model);
        }
        SizedImageUri input = source.length > 0 ? source[0].inputUri : new SizedImageUri(null, null);
        for (ResultVariant variant : variants) {
            if (variant == null || TextUtils.isEmpty(variant.url)) {
                continue;
            }
            result.add(new ImageProcessModel(input, new SizedImageUri(Uri.parse(variant.url), null),
                    null, null, 0, null, false));
        }
        return result.toArray(new ImageProcessModel[0]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(variants);
        dest.writeTypedList(masks);
    }

    protected ProcessingVariantSelection(Parcel in) {
        this(in.createTypedArrayList(ResultVariant.CREATOR), in.createTypedArrayList(Mask.CREATOR));
    }

    public static final Creator<ProcessingVariantSelection> CREATOR = new Creator<ProcessingVariantSelection>() {
        @Override
        public ProcessingVariantSelection createFromParcel(Parcel source) {
            return new ProcessingVariantSelection(source);
        }

        @Override
        public ProcessingVariantSelection[] newArray(int size) {
            return new ProcessingVariantSelection[size];
        }
    };
}

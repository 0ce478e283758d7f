package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One input of a processing: the image (uriPair), how it is cropped and rotated, and its role.
 * A result input stands for the previous step's result; a fixed input is combo content the user
 * may not replace; a locked input may not be changed in the editor. altMasks are the editable
 * masks (name to mask url) sent with it.
 */
public class CropNRotateModel implements Parcelable {

    public static final String TAG = UtilsCommon.getTag("CropNRotateModel");

    /**
     * The source uri of result inputs: empty, as UtilsCommon.isResultUri expects.
     */
    public static final Uri RESULT_STUB_URI = Uri.EMPTY;

    /**
     * The shared input standing for "the previous result".
     */
    public static final CropNRotateModel RESULT_STUB_MODEL =
            new CropNRotateModel(new ImageUriPair(RESULT_STUB_URI, null, null, null), new CropNRotateBase(), true, true);

    public final ImageUriPair uriPair;
    public final CropNRotateBase cropNRotate;
    public HashMap<String, String> altMasks;

    private boolean result;
    private final boolean fixed;
    private boolean locked;

    public CropNRotateModel(ImageUriPair uriPair) {
        this(uriPair, new CropNRotateBase(), false, false, null);
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate,
                            boolean isResult, boolean isFixed) {
        this(uriPair, cropNRotate, isResult, isFixed, null);
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate,
                            boolean isResult, boolean isFixed, HashMap<String, String> altMasks) {
        this.uriPair = uriPair;
        this.cropNRotate = cropNRotate != null ? cropNRotate : new CropNRotateBase();
        this.result = isResult;
        this.fixed = isFixed;
        this.altMasks = altMasks;
    }

    /**
     * A copy with its own crop state and masks, in the given role; not locked.
     */
    public CropNRotateModel(CropNRotateModel src, boolean isResult, boolean isFixed) {
        this(src.uriPair, new CropNRotateBase(src.cropNRotate), isResult, isFixed,
                src.altMasks != null ? new HashMap<>(src.altMasks) : null);
    }

    /**
     * Models for picked images, given as (uri, celebrity name) pairs; empty uris are skipped.
     */
    public static ArrayList<CropNRotateModel> createListFrom(List<? extends Pair<Uri, String>> uris) {
        ArrayList<CropNRotateModel> list = new ArrayList<>(uris != null ? uris.size() : 0);
        if (uris == null) {
            return list;
        }
        for (Pair<Uri, String> pair : uris) {
            if (pair == null || UtilsCommon.isEmptyUri(pair.first)) {
                continue;
            }
            list.add(new CropNRotateModel(new ImageUriPair(pair.first, null, null, pair.second)));
        }
        return list;
    }

    public static boolean isResultStub(Uri uri) {
        return UtilsCommon.isResultUri(uri);
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLockedOrResult() {
        return locked || result;
    }

    /**
     * The input as the processing api takes it: source, uploaded copy, crop, rotation, flip
     * (carried in faceCount), masks and whether it is fixed (autoCrop).
     */
    public ImageProcessModel toImageProcessModel() {
        return new ImageProcessModel(uriPair.source, uriPair.remote, cropNRotate.cropRect,
                cropNRotate.rotateDegrees, cropNRotate.flip, altMasks, fixed);
    }

    /**
     * Takes back what processing settled for this input: the uploaded copy, the crop and rotation
     * used, the flip and the masks.
     */
    public void setFromImageProcessModel(ImageProcessModel model) {
        if (model == null) {
            return;
        }
        if (model.outputUri != null && !UtilsCommon.isEmptyUri(model.outputUri.getUri())) {
            uriPair.remote = model.outputUri instanceof RemoteImageUri
                    ? (RemoteImageUri) model.outputUri : new RemoteImageUri(model.outputUri);
        }
        if (model.cropRect != null) {
            cropNRotate.cropRect = model.cropRect;
        }
        if (model.rotation != null) {
            cropNRotate.rotateDegrees = model.rotation;
        }
        cropNRotate.flip = model.faceCount;
        if (model.params != null) {
            altMasks = model.params;
        }
    }

    @Override
    public String toString() {
        return "CropNRotateModel{uriPair=" + uriPair + ", cropNRotate=" + cropNRotate + ", result=" + result
                + ", fixed=" + fixed + ", locked=" + locked + ", altMasks=" + altMasks + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uriPair, flags);
        dest.writeParcelable(cropNRotate, flags);
        UtilsCommon.writeBoolean(dest, result);
        UtilsCommon.writeBoolean(dest, fixed);
        UtilsCommon.writeBoolean(dest, locked);
        dest.writeSerializable(altMasks);
    }

    @SuppressWarnings("unchecked")
    protected CropNRotateModel(Parcel in) {
        uriPair = in.readParcelable(ImageUriPair.class.getClassLoader());
        CropNRotateBase base = in.readParcelable(CropNRotateBase.class.getClassLoader());
        cropNRotate = base != null ? base : new CropNRotateBase();
        result = UtilsCommon.readBoolean(in);
        fixed = UtilsCommon.readBoolean(in);
        locked = UtilsCommon.readBoolean(in);
        altMasks = (HashMap<String, String>) in.readSerializable();
    }

    public static final Creator<CropNRotateModel> CREATOR = new Creator<CropNRotateModel>() {
        @Override
        public CropNRotateModel createFromParcel(Parcel source) {
            return new CropNRotateModel(source);
        }

        @Override
        public CropNRotateModel[] newArray(int size) {
            return new CropNRotateModel[size];
        }
    };
}

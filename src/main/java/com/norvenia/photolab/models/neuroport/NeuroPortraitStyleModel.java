package com.norvenia.photolab.models.neuroport;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;

/**
 * A neuro portrait style: its effect as a template, and the combo that turns the effect's clean
 * result into the styled portrait.
 */
public class NeuroPortraitStyleModel extends TemplateModel {

    /**
     * Where the processor keeps the effect's result before the style combo ran.
     */
    public static final String EXTRA_CLEAN_STYLE_RESULT = "neuro_clean_style_result";

    public final int mComboId;

    public NeuroPortraitStyleModel(Context context, Settings.NeuroPortrait.Style style) {
        super(context, style.mEffect);
        this.mComboId = style.comboId;
    }

    /**
     * The style effect's own result when the processing kept it, else the event itself.
     */
    public static ProcessingResultEvent getCleanStyleResultEvent(ProcessingResultEvent event) {
        if (event == null) {
            return null;
        }
        Bundle extras = event.getExtras();
        ProcessingResultEvent clean = extras != null ? extras.getParcelable(EXTRA_CLEAN_STYLE_RESULT) : null;
        return clean != null ? clean : event;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mComboId);
    }

    protected NeuroPortraitStyleModel(Parcel in, ClassLoader loader) {
        super(in, loader);
        mComboId = in.readInt();
    }

    public static final Parcelable.ClassLoaderCreator<NeuroPortraitStyleModel> CREATOR =
            new Parcelable.ClassLoaderCreator<NeuroPortraitStyleModel>() {
                @Override
                public NeuroPortraitStyleModel createFromParcel(Parcel source, ClassLoader loader) {
                    return new NeuroPortraitStyleModel(source,
                            loader == null ? NeuroPortraitStyleModel.class.getClassLoader() : loader);
                }

                @Override
                public NeuroPortraitStyleModel createFromParcel(Parcel source) {
                    return createFromParcel(source, null);
                }

                @Override
                public NeuroPortraitStyleModel[] newArray(int size) {
                    return new NeuroPortraitStyleModel[size];
                }
            };
}

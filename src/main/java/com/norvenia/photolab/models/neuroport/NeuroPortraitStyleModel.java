package com.norvenia.photolab.models.neuroport;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;

/**
 * A neuro portrait style from the config: the template of the style's effect (its id is the
 * style's effectId) plus the id of the combo that is applied over the clean style result.
 */
public class NeuroPortraitStyleModel extends TemplateModel {

    /**
     * Key under which the processor keeps the clean style result in the extras of the combined
     * result event.
     */
    public static final String EXTRA_CLEAN_STYLE_RESULT = "neuro_clean_style_result";

    public static final Parcelable.ClassLoaderCreator<NeuroPortraitStyleModel> CREATOR = new Parcelable.ClassLoaderCreator<NeuroPortraitStyleModel>() {

        @Override
        public NeuroPortraitStyleModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public NeuroPortraitStyleModel createFromParcel(Parcel source, ClassLoader loader) {
            if (loader == null) {
                loader = NeuroPortraitStyleModel.class.getClassLoader();
            }
            return new NeuroPortraitStyleModel(source, loader);
        }

        @Override
        public NeuroPortraitStyleModel[] newArray(int size) {
            return new NeuroPortraitStyleModel[size];
        }
    };

    public final int mComboId;

    /**
     * The style's effect must have been resolved (style.mEffect not null).
     */
    public NeuroPortraitStyleModel(Context context, Settings.NeuroPortrait.Style style) {
        super(context, style.mEffect);
        this.mComboId = style.comboId;
    }

    public NeuroPortraitStyleModel(Parcel source, ClassLoader loader) {
        super(source, loader);
        mComboId = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mComboId);
    }

    /**
     * The result of the style alone, before its combo: the one kept in the extras of a combined
     * result, else the given event itself (a style without combo).
     */
    public static ProcessingResultEvent getCleanStyleResultEvent(ProcessingResultEvent event) {
        if (event == null) {
            return null;
        }
        Bundle extras = event.getExtras();
        extras.setClassLoader(ProcessingResultEvent.class.getClassLoader());
        ProcessingResultEvent clean = extras.getParcelable(EXTRA_CLEAN_STYLE_RESULT);
        return clean != null ? clean : event;
    }
}

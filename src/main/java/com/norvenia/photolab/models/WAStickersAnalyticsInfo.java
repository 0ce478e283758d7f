/*
 * Extends AnalyticsInfo with the sticker step index, passing null as the base's second argument
 * and 1 as its last. onError sends processing failures to the sticker tab's failure event and does
 * not call the base handler. The step index is written after the base fields, so the Parcel
 * constructor reads it after super(in).
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/**
 * Analytics of a sticker pack's processing: failures go to the sticker tab's own event.
 */
public class WAStickersAnalyticsInfo extends AnalyticsInfo {

    /**
     * The step of the sticker processing, when known.
     */
    public final String stepIndex;

    public WAStickersAnalyticsInfo(String compositionId, String stepIndex,
                                   AnalyticsEvent.ProcessingType processingType) {
        super(compositionId, null, processingType, 1);
        this.stepIndex = stepIndex;
    }

    @Override
    public void onError(Context context, AnalyticsEvent.ProcessingStage stage, String statusCode, String description) {
        // processingType may be null, in which case the event gets a null type value rather than
        // throwing.
        AnalyticsEvent.logStickersTabProcessFailed(context, compositionId, stepIndex, stage, statusCode, description,
                processingType != null ? processingType.value : null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This must stay after super.writeToParcel, because the Parcel constructor reads the base
        // fields first and this string last.
        dest.writeString(stepIndex);
    }

    protected WAStickersAnalyticsInfo(Parcel in) {
        super(in);
        stepIndex = in.readString();
    }

    public static final Creator<WAStickersAnalyticsInfo> CREATOR = new Creator<WAStickersAnalyticsInfo>() {
        @Override
        public WAStickersAnalyticsInfo createFromParcel(Parcel source) {
            return new WAStickersAnalyticsInfo(source);
        }

        @Override
        public WAStickersAnalyticsInfo[] newArray(int size) {
            return new WAStickersAnalyticsInfo[size];
        }
    };
}

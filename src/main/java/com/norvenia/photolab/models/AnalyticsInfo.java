/*
 * Carries a processing's template ids through parcels to where a failed stage is reported. create
 * takes the ids from a TemplateModel, while stub and a null template leave them null. onError
 * passes the ids to AnalyticsEvent together with the stage, the server code and the message.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/**
 * Which processing an upload or request belongs to, so its failures can be reported: the template
 * (or combo) ids, the kind of processing and how many photos it takes.
 */
public class AnalyticsInfo implements Parcelable {

    /**
     * The combo's id for a composition, else null.
     */
    public final String compositionId;
    public final String templateLegacyId;
    public final AnalyticsEvent.ProcessingType processingType;
    public final int photosCount;

    protected AnalyticsInfo(String compositionId, String templateLegacyId,
                            AnalyticsEvent.ProcessingType processingType, int photosCount) {
        this.compositionId = compositionId;
        this.templateLegacyId = templateLegacyId;
        this.processingType = processingType;
        this.photosCount = photosCount;
    }

    public static AnalyticsInfo create(TemplateModel template, AnalyticsEvent.ProcessingType processingType) {
        // Without an explicit count, the template's maxPhotos is used; a null template gives 0.
        return create(template, processingType, template != null ? template.maxPhotos : 0);
    }

    public static AnalyticsInfo create(TemplateModel template, AnalyticsEvent.ProcessingType processingType,
                                       int photosCount) {
        if (template == null) {
            return new AnalyticsInfo(null, null, processingType, photosCount);
        }
        // Only a CompositionModel gets a composition id; any other template reports only its
        // legacy processing id.
        String compositionId = template instanceof CompositionModel ? template.getAnalyticId() : null;
        return new AnalyticsInfo(compositionId, template.getProcessingLegacyId(), processingType, photosCount);
    }

    /**
     * For work whose template is no longer known.
     */
    public static AnalyticsInfo stub() {
        return new AnalyticsInfo(null, null, AnalyticsEvent.ProcessingType.Template, 0);
    }

    public void onError(Context context, AnalyticsEvent.ProcessingStage stage, int statusCode, String description) {
        // The numeric code becomes its decimal text, so 404 is reported as "404", the same as
        // through the String overload.
        onError(context, stage, Integer.toString(statusCode), description);
    }

    /**
     * Reports a failed stage (upload, request, download...) with the server's code and message; the
     * step is not known here (-1).
     */
    public void onError(Context context, AnalyticsEvent.ProcessingStage stage, String statusCode, String description) {
        // Only the two ids are sent; processingType and photosCount are not part of this report.
        AnalyticsEvent.logCompositionProcessFailed(context, compositionId, templateLegacyId, -1, stage,
                statusCode, description);
    }

    @Override
    public String toString() {
        return "AnalyticsInfo{compositionId=" + compositionId + ", templateLegacyId=" + templateLegacyId
                + ", processingType=" + processingType + ", photosCount=" + photosCount + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A parcel holds no field names, so these writes must stay in the same order as the reads
        // in the Parcel constructor.
        dest.writeString(compositionId);
        dest.writeString(templateLegacyId);
        dest.writeParcelable(processingType, flags);
        dest.writeInt(photosCount);
    }

    protected AnalyticsInfo(Parcel in) {
        compositionId = in.readString();
        templateLegacyId = in.readString();
        // The ProcessingType class loader lets the parcel recreate that object when the data is
        // read in another component.
        processingType = in.readParcelable(AnalyticsEvent.ProcessingType.class.getClassLoader());
        photosCount = in.readInt();
    }

    public static final Creator<AnalyticsInfo> CREATOR = new Creator<AnalyticsInfo>() {
        @Override
        public AnalyticsInfo createFromParcel(Parcel source) {
            return new AnalyticsInfo(source);
        }

        @Override
        public AnalyticsInfo[] newArray(int size) {
            return new AnalyticsInfo[size];
        }
    };
}

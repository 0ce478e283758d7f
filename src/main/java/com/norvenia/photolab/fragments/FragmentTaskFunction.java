/*
 * A Kotlin Function0 that runs one of two tasks, picked by kind. Kind 0 builds the share-app list
 * for a single result kind, but only while the observer's outer owner is at least resumed. Any
 * other kind prepares a cropped copy of the first crop model of a CropNRotateFragment and wraps
 * the outcome in StatedData. owner, payload and extra are untyped, so what they must hold depends
 * on kind.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.Lifecycle;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.share.ShareAppListBuilder;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

public final class FragmentTaskFunction implements Function0 {
    @Override
    public Object invoke() {
        // Each branch casts owner, payload and extra to its own types, so passing objects meant
        // for the other kind fails with a ClassCastException.
        if (kind == 0) {
            ShareListLifecycleObserver observer = (ShareListLifecycleObserver) this.owner;
            ProcessingResultEvent.Kind kind = (ProcessingResultEvent.Kind) this.payload;
            Activity activity = (Activity) extra;

            // Below RESUMED no list is built and null is returned.
            if (observer.outer.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                try {
                    ArrayList<ProcessingResultEvent.Kind> kinds = new ArrayList<>();
                    kinds.add(kind);
                    // The list is built for a one-element kind list; the comparator gets true only
                    // for IMAGE. A RuntimeException while building is swallowed and leads to the
                    // null return.
                    return ShareAppListBuilder.Companion.buildShareList(
                            observer.outer, observer.outer.ignoredPackages, kinds,
                            new ShareAppListBuilder.PreferredComparator(activity, kind == ProcessingResultEvent.Kind.IMAGE));
                } catch (RuntimeException ignore) {
                }
            }

            return null;
        }

        CropNRotateFragment callback = (CropNRotateFragment) this.owner;
        Context context = (Context) this.payload;
        String file = (String) extra;

        Log.i(CropNRotateFragment.LOG_TAG, "executeAsync: prepare cropped original");

        StatedData<Pair<Uri, Boolean>> result;
        try {
            // Only models[0] is cropped. Any Throwable, Errors included, is recorded, printed and
            // returned as an error StatedData, so this path returns a result instead of throwing.
            Pair<Uri, Boolean> m = ConstructorModel.createCropped(context, callback.models[0], file, true);
            result = StatedData.Companion.success(m);
        } catch (Throwable e) {
            AnalyticsUtils.recordCrash(context, null, e);
            e.printStackTrace();
            result = StatedData.Companion.error(e);
        }
        return result;
    }

    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object extra;

    /**
     * The constructor takes owner before kind, which differs from the field order.
     */
    public FragmentTaskFunction(Object owner, int kind, Object payload, Object extra) {
        this.kind = kind;

        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }
}

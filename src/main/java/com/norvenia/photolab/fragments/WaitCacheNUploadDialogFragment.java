/*
 * Holds the caller behind a modal wait dialog that the user cannot cancel. The dialog stays up
 * until every CropNRotateModel has a local cached URI and, in waitUpload mode, a usable remote
 * image, and then it hands back the completed models. showWaitDialog packs the inputs into
 * fragment arguments, and onCreateView unpacks them and starts a ProcessRunnable on its own
 * thread. That runnable fills the models from RecentImageSource, waits on CacheAndUpload if
 * anything is missing, re-uploads remotes that fail an existence check, and fills the models
 * again. The outcome is posted to the main thread and passed to Callback, or parked in
 * pendingResumeAction while the fragment is paused.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.UploaderSensitiveActivity;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.RemoteImageUri;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.RemoteRecentCheckerService;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class WaitCacheNUploadDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag("WaitCacheNUploadDialogFragment");

    /**
     * Budget for the whole wait, counted from start_uptime, so time already spent is subtracted in
     * run(): a dialog shown 12 000 ms ago has 18 000 ms left.
     */
    public static final long MAX_PROCESSING_TIME = TimeUnit.SECONDS.toMillis(30);

    /**
     * Set in onPause and cleared in onResume; while true, reportResult stores its delivery in
     * pendingResumeAction instead of calling the callback or dismissing.
     */
    public boolean paused;
    /**
     * Main-thread delivery deferred while paused; onResume runs it, and the run repeats the
     * detached and paused checks.
     */
    public Runnable pendingResumeAction;

    /**
     * Shows "count/size" progress by counting how many tracked source URIs are keys of the latest
     * CacheAndUpload results map; holds the fragment weakly and does nothing once it is gone.
     */
    private static class UploadObserver implements Observer<Map<Uri, SizedImageUri>> {
        private final WeakReference<WaitCacheNUploadDialogFragment> mFragmentRef;
        private final Set<Uri> mUris;
        private final int mSize;

        public UploadObserver(WaitCacheNUploadDialogFragment fragment, Set<Uri> uris, int size) {
            mFragmentRef = new WeakReference<>(fragment);
            // The set only holds URIs that were absent from the map when observing began. With
            // three models and one already done, mUris has two entries and the text starts at
            // "0/2".
            mUris = uris;
            mSize = size;
        }

        @Override
        public void onChanged(Map<Uri, SizedImageUri> updated) {
            WaitCacheNUploadDialogFragment fragment = mFragmentRef.get();
            if (fragment == null || updated == null) {
                return;
            }

            // Recounted from scratch on every emission, so repeated or duplicate updates give the
            // same number instead of drifting upward.
            int count = 0;
            for (Uri uri : mUris) {
                if (updated.containsKey(uri)) {
                    count++;
                }
            }

            if (fragment.textView != null) {
                fragment.textView.setText(count + "/" + mSize);
            }
        }
    }

    /**
     * Worker job; its models list is the working copy that prepareModels rewrites and that is
     * finally handed to onModelsReady.
     */
    public class ProcessRunnable implements Runnable {
        public final boolean waitUpload;
        public final ArrayList<CropNRotateModel> models;
        public final double sessionId;
        public final long startUptime;
        public final boolean highResolution;

        public ProcessRunnable(@NonNull CropNRotateModel[] models, boolean waitUpload,
                               double sessionId, long startUptime, boolean highResolution) {
            this.waitUpload = waitUpload;
            // Copied into an ArrayList so entries can be replaced with set() without writing into
            // the caller's array.
            this.models = new ArrayList<>(Arrays.asList(models));
            this.sessionId = sessionId;
            this.startUptime = startUptime;
            this.highResolution = highResolution;
        }

        /**
         * Returns true only if, after the pass, every model has a cache URI and, when waitUpload
         * is set, a remote image (found or already present). Models are replaced rather than
         * edited, except cropNRotate.cropRect, which is written on the cropNRotate object the old
         * and new models share. run() calls this first with null maps to use only stored data,
         * then again with the maps returned by the waits.
         */
        public boolean prepareModels(@NonNull RecentImageSource recentImageSource,
                                     @Nullable Map<Uri, SizedImageUri> cached,
                                     @Nullable Map<Uri, RemoteImageUri> uploaded) {
            boolean prepared = true;
            for (int i = 0; i < models.size(); i++) {
                CropNRotateModel model = models.get(i);
                // A missing cache entry marks the result as incomplete, but the remaining checks still run
                cacheLookup:
                if (model.uriPair.cache == null) {
                    // The recent-image store is checked before the cached map and takes precedence
                    // over it.
                    SizedImageUri sizedImageUri = recentImageSource.getSizedImage(model.uriPair.source.getUri());
                    SizedImageUri uploadedUri = null;
                    if (sizedImageUri == null) {
                        if (cached == null) {
                            prepared = false;
                            break cacheLookup;
                        }

                        uploadedUri = cached.get(model.uriPair.source.getUri());
                        if (uploadedUri == null || UtilsCommon.isEmpty(uploadedUri.getUri())) {
                            prepared = false;
                            break cacheLookup;
                        }
                    }

                    // Reaching here means one lookup succeeded: the store's entry if present,
                    // otherwise the map entry already checked for a non-empty URI.
                    Uri uri = sizedImageUri != null ? sizedImageUri.getUri() : uploadedUri.getUri();
                    ImageUriPair imageUri = new ImageUriPair(model.uriPair.source, uri, model.uriPair.remote,
                            model.uriPair.mCelebrity);
                    model = new CropNRotateModel(imageUri, model.cropNRotate, model.isResult(), model.isFixed());
                    models.set(i, model);
                }
                if (waitUpload) {
                    // Only a missing source size is filled, from the store; the source URI is kept
                    // as is.
                    if (model.uriPair.source.getSize() == null) {
                        SizedImageUri source = recentImageSource.getSizedImage(model.uriPair.source.getUri());
                        if (source != null && source.getSize() != null) {
                            SizedImageUri sized = new SizedImageUri(model.uriPair.source.getUri(), source.getSize());
                            ImageUriPair imageUri = new ImageUriPair(sized, model.uriPair.cache, model.uriPair.remote,
                                    model.uriPair.mCelebrity);
                            model = new CropNRotateModel(imageUri, model.cropNRotate, model.isResult(), model.isFixed());
                            models.set(i, model);
                        }
                    }
                    RemoteImageUri remoteImage = null;
                    // remoteImage takes the uploaded-map entry; if the map is null, the entry is
                    // missing or its URI is empty, it falls back to the store. The model counts as
                    // unprepared only when the store has nothing and the model has no usable
                    // remote of its own, in which case that existing remote is kept.
                    if (uploaded == null || (remoteImage = uploaded.get(model.uriPair.source.getUri())) == null || UtilsCommon.isEmpty(remoteImage.getUri())) {
                        remoteImage = recentImageSource.getRemoteImage(model.uriPair.source.getUri());

                        if (remoteImage == null && (model.uriPair.remote == null || UtilsCommon.isEmpty(model.uriPair.remote.getUri()))) {
                            prepared = false;
                        }
                    }

                    if (remoteImage != null) {
                        RectF cropRect = model.cropNRotate.cropRect;
                        // A centered crop is derived from the remote's dimensions only when no
                        // crop rect is set and both dimensions are positive; an explicit crop is
                        // never overwritten.
                        if (cropRect == null
                                && remoteImage.getSize() != null
                                && remoteImage.getSize().getWidth() > 0
                                && remoteImage.getSize().getHeight() > 0
                        ) {
                            cropRect = Utils.getCenterCropRect(remoteImage.getSize(), 0f);
                        }
                        model.cropNRotate.cropRect = cropRect;

                        ImageUriPair imageUri = new ImageUriPair(model.uriPair.source, model.uriPair.cache, remoteImage,
                                model.uriPair.mCelebrity);
                        model = new CropNRotateModel(imageUri, model.cropNRotate, model.isResult(), model.isFixed());
                        models.set(i, model);
                    }
                }
            }
            return prepared;
        }

        public void reportResult(@Nullable Throwable throwable) {
            // An interrupted worker (see onDestroy) reports nothing at all, not even an error.
            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return;
            }
            // Posted to the main looper because the callback, toast and dismiss touch the UI.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    WaitCacheNUploadDialogFragment fragment = getFragment();
                    if (UtilsCommon.isFragmentDetached(fragment)) {
                        return;
                    }
                    WaitCacheNUploadDialogFragment f = getFragment();
                    // Storing this Runnable means onResume re-runs the whole check sequence, so a
                    // fragment detached in the meantime is still skipped.
                    if (f.paused) {
                        f.pendingResumeAction = this;
                        return;
                    }

                    if (throwable != null) {
                        if (UtilsCommon.isFragmentDetached(f)) {
                            return;
                        }
                        if (f.callback != null) {
                            FragmentActivity activity = f.requireActivity();
                            f.callback.onError();
                            // The toast is chosen by connectivity, and it is not shown for
                            // UploaderSensitiveActivity. onError and dismissal happen only when a
                            // callback is set.
                            if (!(activity instanceof UploaderSensitiveActivity)) {
                                Utils.showToast(activity, UtilsCommon.isOnline(activity) ?
                                        R.string.error_could_not_load_photo_try_again
                                        : R.string.no_connection, ToastType.ERROR);
                            }
                            f.dismissAllowingStateLoss();
                        }
                        return;
                    }
                    ArrayList<CropNRotateModel> finalModels = models;
                    if (UtilsCommon.isFragmentDetached(f)) {
                        return;
                    }
                    // With a null callback nothing is delivered and the dialog stays open;
                    // setCallback can attach one later, but this posted result is already spent.
                    if (f.callback != null) {
                        f.callback.onModelsReady(finalModels);
                        f.dismissAllowingStateLoss();
                    }
                }

                private WaitCacheNUploadDialogFragment getFragment() {
                    return WaitCacheNUploadDialogFragment.this;
                }
            });
        }

        @Override
        public void run() {
            Throwable throwable = null;
            WaitCacheNUploadDialogFragment f = getFragment();
            try {
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return;
                }
                Context context = f.getContext();
                if (context == null) {
                    return;
                }
                CacheAndUpload cacheNUpload = CacheAndUpload.getInstance(context);

                long processingTime = MAX_PROCESSING_TIME - (SystemClock.uptimeMillis() - startUptime);
                // Besides timeouts, this rejects a negative elapsed time, as when the saved
                // start_uptime is later than the current uptime; the check happens before any
                // waiting.
                if (processingTime < 0 || processingTime > MAX_PROCESSING_TIME) {
                    throw new InterruptedException("Timeout MAX_PROCESSING_TIME");
                }

                RecentImageSource recentImageSource = RecentImageSource.getInstance(context);
                // If stored data already covers everything, no waiting is done. For waitUpload,
                // remote checks still follow.
                boolean fully = prepareModels(recentImageSource, null, null);
                Map<Uri, SizedImageUri> cached = null;
                Map<Uri, RemoteImageUri> uploaded = null;
                if (!fully) {
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                        return;
                    }
                    // Only the store relevant to the mode is awaited, with the remaining budget; a
                    // null result from the await is treated as failure.
                    if (!waitUpload) {
                        cached = cacheNUpload.awaitCacheCompletion(processingTime);
                    } else {
                        uploaded = cacheNUpload.awaitUploadCompletion(processingTime);
                    }
                    if (cached == null && uploaded == null) {
                        Log.e(TAG, "Waiting for completion of the uploader service" +
                                " has been interrupted");
                        throw new IllegalStateException(f.getString(R.string.error_can_not_process_now));
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                        return;
                    }
                }

                // Runs even after a complete first pass: every existing remote URI is checked. An
                // exception during the check counts as "does not exist", so that image is uploaded
                // again.
                if (waitUpload) {
                    ArrayList<ImageUriPair> toUpload = new ArrayList<>(models.size());
                    OkHttpClient httpClient = OkHttpUtils.getClient(context);
                    for (int i = 0; i < models.size(); i++) {
                        CropNRotateModel model = models.get(i);
                        boolean uploadExists = false;
                        if (model.uriPair.remote != null) {
                            try {
                                uploadExists = RemoteRecentCheckerService
                                        .checkRemoteExists(context, httpClient, model.uriPair.remote.getUri(),
                                                null, AnalyticsEvent.ProcessingStage.Check);
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (!uploadExists) {
                            // The pair is added before its remote is cleared, so the loop below
                            // still sees the old remote URI and removes it from the recent store.
                            toUpload.add(model.uriPair);
                            if (model.uriPair.remote != null) {
                                ImageUriPair imageUri = new ImageUriPair(model.uriPair.source, model.uriPair.cache,
                                        (RemoteImageUri) null, model.uriPair.mCelebrity);
                                // The remote is dropped so the second prepareModels pass must take
                                // it from the fresh upload results rather than reuse the stale
                                // one.
                                models.set(i, new CropNRotateModel(imageUri, model.cropNRotate, model.isResult(), model.isFixed()));
                            }
                        }
                    }

                    if (!toUpload.isEmpty()) {
                        RecentImageSource recent = RecentImageSource.getInstance(context);
                        for (ImageUriPair pair : toUpload) {
                            if (pair.remote != null && !UtilsCommon.isEmpty(pair.remote.getUri())) {
                                recent.clearRecentUri(pair.remote.getUri());
                            }
                        }

                        for (ImageUriPair pair : toUpload) {
                            cacheNUpload.queueCache(sessionId, pair, false, highResolution, null, AnalyticsEvent.ProcessingStage.Check);
                        }
                        // This wait uses OpeProcessor.UPLOAD_TIMEOUT rather than the remaining
                        // processingTime, so it can run past MAX_PROCESSING_TIME.
                        uploaded = cacheNUpload.awaitUploadCompletion(OpeProcessor.UPLOAD_TIMEOUT);
                    }
                }

                // Second pass with the maps from the waits; in waitUpload mode cached is always
                // null, so missing cache entries must come from the store.
                fully = prepareModels(recentImageSource, cached, uploaded);
                if (!fully) {
                    throw new IllegalStateException(f.getString(R.string.error_can_not_process_now));
                }
            } catch (Throwable t) {
                throwable = t;
                AnalyticsUtils.recordCrash(f.getContext(), null, throwable);
            }

            reportResult(throwable);
        }

        private WaitCacheNUploadDialogFragment getFragment() {
            return WaitCacheNUploadDialogFragment.this;
        }
    }

    /**
     * Set in onCreateView and interrupted in onDestroy.
     */
    public Thread worker;
    /**
     * Assigned in onCreateDialog and updated by UploadObserver.
     */
    public TextView textView;
    /**
     * Kept only in this field, not in the arguments, so a recreated fragment starts with a null
     * callback until setCallback supplies one.
     */
    public Callback callback;

    public interface Callback {
        /**
         * Called on the main thread just before the dialog dismisses itself.
         */
        void onModelsReady(@NonNull ArrayList<CropNRotateModel> models);

        void onError();

        /**
         * Called from the dialog's back-key listener, before the activity's own back handling.
         */
        void onBackPressed();
    }

    /**
     * Reattaches a callback to an already shown dialog found by tag (TAG when null); does nothing
     * if the activity is finishing or no such fragment exists.
     */
    public static void setCallback(FragmentActivity activity, Callback callback, String tag) {
        if (UtilsCommon.isActivityFinishing(activity)) {
            return;
        }
        if (tag == null) {
            tag = TAG;
        }
        Fragment fragmentByTag = activity.getSupportFragmentManager().findFragmentByTag(tag);

        if (fragmentByTag instanceof WaitCacheNUploadDialogFragment) {
            WaitCacheNUploadDialogFragment fragment = ((WaitCacheNUploadDialogFragment) fragmentByTag);
            fragment.callback = callback;
        }
    }

    public static void showWaitDialog(FragmentActivity activity, boolean waitUpload,
                                      double sessionId, CropNRotateModel[] cropNRotateModels,
                                      @Nullable Callback callback, @Nullable String tag,
                                      boolean highResolution) {
        if (UtilsCommon.isActivityFinishing(activity)) {
            return;
        }
        WaitCacheNUploadDialogFragment fragment = new WaitCacheNUploadDialogFragment();
        fragment.callback = callback;

        Bundle args = new Bundle();
        args.putBoolean("wait_upload", waitUpload);
        // The timing budget starts here, not when the worker starts, so dialog creation time
        // counts against the 30 s.
        args.putLong("start_uptime", SystemClock.uptimeMillis());
        args.putDouble("session_id", sessionId);
        args.putBoolean("high_resolution", highResolution);
        // Read back in onCreateView with Utils.getCropModelArray under the same key.
        args.putParcelableArray(CropNRotateModel.TAG, cropNRotateModels);
        fragment.setArguments(args);

        if (tag == null) {
            tag = TAG;
        }
        Utils.showDialogFragment(activity.getSupportFragmentManager(), fragment, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context context = requireContext();
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.wait_progressbar, null, false);
        textView = view.findViewById(android.R.id.text1);

        CompatibilityHelper.tintProgressBar((ProgressBar) view.findViewById(android.R.id.progress));

        // Not cancelable and not closed by touching outside, so it ends only by dismissal from
        // reportResult or through the back-key path.
        Dialog dialog = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog_Wait)
                .setCancelable(false)
                .setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this){
                    @Override
                    public boolean skipAnalytics() {
                        // The back key forwards to the callback and then to the activity's own
                        // back handling, and only while a callback is set and the fragment is
                        // attached.
                        if ((callback != null) && !UtilsCommon.isFragmentDetached(WaitCacheNUploadDialogFragment.this)) {
                            callback.onBackPressed();
                            requireActivity().onBackPressed();
                        }
                        return false;
                    }
                })
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Without arguments there is nothing to process, so the dialog dismisses itself without
        // starting a worker.
        Bundle args = getArguments();
        if (args == null) {
            dismissAllowingStateLoss();
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        boolean waitUpload = args.getBoolean("wait_upload");
        double sessionId = args.getDouble("session_id");
        long startUptime = args.getLong("start_uptime");
        boolean highResolution = args.getBoolean("high_resolution");
        CropNRotateModel[] cropNRotateModels = (CropNRotateModel[]) Utils.getCropModelArray(args, CropNRotateModel.TAG);

        // The worker gets its own ProcessRunnable built from the arguments; models are copied into
        // the runnable's list.
        worker = new Thread(new ProcessRunnable(cropNRotateModels,
                waitUpload, sessionId, startUptime, highResolution),
                "VM-WaitCacheNUp");
        worker.start();

        // Progress text is shown only for upload waits with more than one image.
        if (waitUpload && cropNRotateModels.length > 1) {
            LiveData<Map<Uri, SizedImageUri>> uploadStatus = CacheAndUpload
                    .getInstance(requireContext()).resultsLiveData;
            Set<Uri> uris = new HashSet<>(cropNRotateModels.length);
            Map<Uri, SizedImageUri> cur = uploadStatus.getValue();
            for (CropNRotateModel model : cropNRotateModels) {
                Uri uri = model != null ? model.uriPair.source.getUri() : null;
                // Null models and URIs already present in the results map are left out, so the
                // counter tracks only pending uploads.
                if (uri != null && (cur == null || !cur.containsKey(uri))) {
                    uris.add(uri);
                }
            }
            int size = uris.size();
            if (size > 0) {
                // Observed with the fragment as lifecycle owner, so updates stop when the fragment
                // is destroyed.
                uploadStatus.observe(this, new UploadObserver(this, uris, size));
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (worker != null) {
            if (worker.getState() != Thread.State.TERMINATED) {
                // The interrupt makes ProcessRunnable and reportResult return without delivering
                // anything.
                worker.interrupt();
            }
            worker = null;
        }
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        Runnable action = pendingResumeAction;
        if (action != null) {
            // Runs the deferred result delivery stored while the fragment was paused.
            action.run();
        }
    }
}

/*
 * Runs one remote image-processing session. It sends each step's inputs to the OpeApi service and
 * polls until that step's result arrives. In a composition, each step's result uri becomes an
 * input of the next step. At the end it downloads the final result, measures it and packs it into
 * a ProcessingResultEvent. All progress lives in the shared ProcessorStateData: stepIndex,
 * processorSteps, retryCount, resultUri and resultEvent are read and advanced across calls.
 * Callers poll getResultUri, directly or through getResultUriWithErrors or pollUntilResult, until
 * data.resultUri is set, and only then call buildResultEvent.
 */
package com.norvenia.photolab.services.processing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.OpeApi;
import com.norvenia.photo.opeapi.exceptions.BadImage;
import com.norvenia.photo.opeapi.exceptions.InProgressTimeoutException;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photo.opeapi.retrofit.RawProcessResult;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment;
import com.norvenia.photolab.fragments.ResultWebProcessingFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.OriginalToResultMatrix;
import com.norvenia.photolab.models.ProcessingModel;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.RemoteImageUri;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.CoroutineOrThread;
import com.norvenia.photolab.utils.Market;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

/**
 * The public final fields expose the collaborators. Only timeoutRetries changes after
 * construction. It is reset by any poll that gets an answer and by each newly created step, and it
 * grows with each consecutive socket timeout.
 */
public class ProcessorState {
    public static final String logTag = UtilsCommon.getLogTag("ProcessorState");

    /**
     * A step may report "no result yet" for this long, measured from step.createdAt. After that, a
     * null poll raises InProgressTimeoutException. For example, a step created at uptime 5000 ms
     * and polled empty at 36000 ms has waited 31000 ms, which is over the limit.
     */
    private static final long IMAGEPROCESS_IN_PROGRESS_TIMEOUT_MS = 30000L;
    /**
     * Sleep between polls in pollUntilResult, giving at most about 2.5 polls per second plus the
     * time each request takes.
     */
    private static final long PROGRESS_POLL_MSECS = 400;

    public final Context context;
    public final OkHttpClient httpClient;
    public final CoroutineOrThread coroutineOrThread;
    public final OpeApi opeApi;
    public final ProcessorStateData data;
    public final OriginalFaceDetectThread faceDetectThread;
    /**
     * Counts consecutive SocketTimeoutExceptions. With uploadRetries = 2, the first two timeouts
     * sleep and return null, and the third is rethrown, because the check compares the value
     * before incrementing (0 and 1 pass, 2 >= 2 throws).
     */
    public int timeoutRetries;

    /**
     * Wraps all session parameters into a new ProcessorStateData and delegates to the main
     * constructor.
     */
    public ProcessorState(Context context, double scale, ImageProcessModel[] remoteUris, ImageProcessModel[] cacheUris, TemplateModel template,
                   TemplateModel fallbackTemplate, AnalyticsInfo analyticsInfo, CropNRotateModel[] cropNRotateModels, ArrayList compositionSteps, int sourceWidth, int sourceHeight,
                   boolean useCache, boolean faceDetection, long sessionId, CoroutineOrThread coroutineOrThread) {
        this(new ProcessorStateData(context, scale, remoteUris, cacheUris, template, fallbackTemplate, analyticsInfo, cropNRotateModels, compositionSteps, sourceWidth, sourceHeight,
                useCache, faceDetection, sessionId), context, coroutineOrThread);
    }

    public ProcessorState(ProcessorStateData data, Context context, CoroutineOrThread coroutineOrThread) {
        this.data = data;
        this.context = context;
        // Always null here, so downloadToFile, called from buildResultEvent, falls back to
        // OkHttpUtils.getClient.
        this.httpClient = null;
        this.coroutineOrThread = coroutineOrThread;
        // The background face detection on the originals is created only when all of these hold:
        // face detection is not already flagged, the cache is used, sourceWidth is 0, 1 or 3,
        // sourceHeight is 0, and the processing type is not Teaser.
        if (!data.faceDetection
                && data.useCache && (data.sourceWidth == 0 || data.sourceWidth == 1 || data.sourceWidth == 3)
                && data.sourceHeight == 0 && data.analyticsInfo.processingType != AnalyticsEvent.ProcessingType.Teaser) {
            faceDetectThread = new OriginalFaceDetectThread(context, this.coroutineOrThread, data.cropNRotateModels);
        } else {
            faceDetectThread = null;
        }
        // Starting the thread here lets detection overlap with uploading and polling.
        // buildResultEvent later joins it for at most 5 seconds.
        if (faceDetectThread != null) {
            faceDetectThread.start();
        }

        // Holds the Base64 text of a SHA digest of the app's first signing certificate. If
        // anything in the block below throws, it keeps its initial value.
        String certPublicKeyMd5 = "";
        try {
            // The package-info lookup is done by reflection. A method named by a Base64-decoded
            // string is looked up on the context's class and invoked with no arguments.
            final String getPMStr = new String(Base64.decode("Z2V0UGFja2FnZU1hbmFnZXI=", Base64.DEFAULT));
            final Method getPackageManager = context.getClass().getMethod(getPMStr);
            Object pm = getPackageManager.invoke(context);
            final String getPackageInfo = new String(Base64.decode("Z2V0UGFja2FnZUluZm8=", Base64.DEFAULT));
            // On the returned object, a (String, int) method named by the second decoded string is
            // invoked with this package's name and GET_SIGNATURES, and its result is cast to
            // PackageInfo.
            final Method getPackageInfoMethod = pm.getClass().getMethod(getPackageInfo, new Class[]{String.class, int.class});
            PackageInfo pi = (PackageInfo) getPackageInfoMethod.invoke(pm, context.getPackageName(), PackageManager.GET_SIGNATURES);

            // Only signatures[0] is hashed. An empty array, a null object or a failed reflective
            // call ends up in the catch below.
            Signature cs = pi.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(cs.toByteArray());
            certPublicKeyMd5 = Base64.encodeToString(md.digest(), Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // opeApi is constructed from the context and the digest string computed above.
        if (BillingWrapper.isPro(this.context) && BuildConfig.market == Market.Play) {
            opeApi = new OpeApi(this.context, certPublicKeyMd5);
        } else {
            opeApi = new OpeApi(this.context, certPublicKeyMd5);
        }

    }

    /**
     * Downloads uri synchronously with OkHttp. The body is written to
     * "<destDir>/<pathSegment><ext>.tmp" and then renamed to the name without ".tmp", so a partly
     * written download never sits under the final name. For a non-2xx reply, the code and message
     * are reported to analyticsInfo for the given stage and thrown as HttpException. A failed
     * rename throws CouldNotOpenImageException.
     */
    public final File downloadToFile(Uri uri, String destDir, String pathSegment, AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage stage, OkHttpClient httpClient) throws IOException {
        Request request = new Request.Builder().url(uri.toString()).build();
        Context ctx = context;
        // A client passed in takes precedence, and null falls back to the shared client from
        // OkHttpUtils.
        Response response = (httpClient == null ? OkHttpUtils.getClient(ctx) : httpClient).newCall(request).execute();
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            ResponseBody body = response.body();
            if (!response.isSuccessful()) {
                int code = response.code();
                String description = response.message();
                analyticsInfo.onError(ctx, stage, code, description);
                AnalyticsUtils.log(stage + ", " + analyticsInfo);
                throw new HttpException(code, description);
            }
            is = body.byteStream();
            bis = new BufferedInputStream(is);
            // The extension is guessed from the uri together with the response's content type and
            // appended to pathSegment as it is.
            String ext = FileExtension.guessFileExtension(uri, body.contentType());
            String filePath = destDir + File.separator + pathSegment + ext;
            File tmpFile = new File(filePath + ".tmp");
            UtilsCommon.copyToFile(bis, tmpFile);
            File destFile = new File(filePath);
            if (tmpFile.renameTo(destFile)) {
                return destFile;
            }
            throw new CouldNotOpenImageException();
        } finally {
            UtilsCommon.closeSilently(response);
            UtilsCommon.closeSilently(bis);
            UtilsCommon.closeSilently(is);
        }
    }

    /**
     * Gets the source file for uri through Glide's downloadOnly request, blocking on
     * submit().get(). It then copies that file into destDir using the same ".tmp" then rename
     * pattern as downloadToFile, guessing the extension from the uri alone. The cache key comes
     * from the uri, so repeated calls for one uri can reuse Glide's cached file.
     */
    public final File decodeUriToFile(Uri uri, String destDir, String pathSegment)
            throws IOException, InterruptedException, ExecutionException {
        File decodedFile = Glide.with(context).downloadOnly().load(uri).optionalCenterCrop()
                .signature(com.norvenia.stickers.utils.GlideUtils.createCacheKey(uri)).submit().get();

        FileInputStream is = null;
        try {
            is = new FileInputStream(decodedFile);
            String ext = FileExtension.guessFileExtension(uri, null);
            String filePath = destDir + File.separator + pathSegment + ext;
            File tmpFile = new File(filePath + ".tmp");
            UtilsCommon.copyToFile(is, tmpFile);
            File destFile = new File(filePath);
            if (tmpFile.renameTo(destFile)) {
                return destFile;
            }
            throw new CouldNotOpenImageException();
        } finally {
            UtilsCommon.closeSilently(is);
        }
    }

    /**
     * Calls getResultUri and records failures in analytics before rethrowing them unchanged. For
     * compositions, any Throwable triggers a step-time event, and HttpException or OpeApiException
     * also trigger a step-error event. Otherwise only HttpException and OpeApiException are
     * reported through analyticsInfo.onError, and other exceptions pass through unrecorded.
     */
    public final Uri getResultUriWithErrors() throws IOException, OpeApiException, OutOfMemoryError, InterruptedException {

        Context context = this.context;

        if (data.template instanceof CompositionModel) {
            final long startTime = SystemClock.uptimeMillis();
            try {
                return getResultUri();
            } catch (Throwable throwable) {
                // Uses the stepIndex current at the time of failure, so the step being created or
                // polled is the one reported.
                TemplateModel templateModel = ((CompositionModel) data.template).templateModels.get(data.stepIndex);

                if (throwable instanceof HttpException || throwable instanceof OpeApiException) {
                    String desc = throwable instanceof HttpException ? ((HttpException) throwable).description : ((OpeApiException) throwable).description;
                    String code = throwable instanceof HttpException ? String.valueOf(((HttpException) throwable).code) : ((OpeApiException) throwable).code;
                    // sourceWidth 4 and 5 use the generic step-error event, labelled "emotion" for
                    // 4 and "composition" for 5. All other modes use the composition-specific
                    // event.
                    if (data.sourceWidth == 5 || data.sourceWidth == 4) {
                        AnalyticsEvent.logProcessingStepError(this.context, data.template.getAnalyticId(), templateModel.getProcessingLegacyId(), Integer.toString(data.stepIndex), AnalyticsEvent.ProcessingStage.Request, code, desc, (data.sourceWidth == 4) ? "emotion" : "composition");
                    } else {
                        AnalyticsEvent.logCompositionStepError(this.context, data.template.getAnalyticId(), templateModel.getProcessingLegacyId(), data.stepIndex, AnalyticsEvent.ProcessingStage.Request, code, desc);
                    }
                }

                // Duration is measured from the failing step's creation when that step exists, or
                // else from the start of this call. For example, a step created at 10000 ms that
                // fails at 13500 ms logs 3500.
                final long duration = SystemClock.uptimeMillis() - (Utils.isValidIndex(data.stepIndex, data.processorSteps) ? data.processorSteps.get(data.stepIndex).createdAt : startTime);
                AnalyticsEvent.logCompositionStepTime(this.context, data.template.getAnalyticId(), templateModel.getProcessingLegacyId(), data.stepIndex, duration);

                throw throwable;
            }
        } else {
            try {
                return getResultUri();
            } catch (HttpException e) {
                data.analyticsInfo.onError(context, AnalyticsEvent.ProcessingStage.Request, e.code, e.description);
                throw e;
            } catch (OpeApiException e) {
                data.analyticsInfo.onError(context, AnalyticsEvent.ProcessingStage.Request, e.code, e.description);
                throw e;
            }
        }
    }

    /**
     * Performs one poll and returns null while work is still pending. Once data.resultUri is set,
     * it is returned straight away. A step that does not exist yet is created and submitted, and
     * this call returns null. An existing step without a result is polled. When a step's result
     * arrives and more steps remain, stepIndex advances and the method recurses, so the next step
     * is submitted in the same call.
     */
    public final Uri getResultUri() throws IOException, OpeApiException, OutOfMemoryError, InterruptedException {

        final Context context = this.context;

        if (!UtilsCommon.isEmptyUri(data.resultUri)) {
            return data.resultUri;
        }

        // stepIndex ranges from 0 to stepCount - 1. Reaching stepCount without a stored resultUri
        // means the state is inconsistent.
        if (data.stepIndex >= data.stepCount) {
            throw new IllegalStateException("currentStepIndex >= processorStepsCount");
        }

        ArrayList<ProcessorStep> steps = data.processorSteps;
        ProcessorStep step;
        try {
            // A missing step is created, appended and submitted. A web-processing step throws
            // WebProcessingException instead of returning null.
            if (!Utils.isValidIndex(data.stepIndex, steps)) {
                createNewStep(data.stepIndex, steps);
                return null;
            }

            step = steps.get(data.stepIndex);

            ImageProcessModel[] models = step.models;
            CompositionStep templateModel = step.compositionStep;
            // A step that already has a result skips polling and goes straight to the
            // advance-or-finish logic below.
            if (UtilsCommon.isEmptyUri(step.resultUri)) {
                try {
                    step.throttle();
                    Bundle options = templateModel.outOptions;
                    // options is the step's outOptions bundle. It is inspected below for variant
                    // data after this call.
                    Uri uri = this.opeApi.getResult(context, step.processId, options);

                    // Any answer from the server, even "not ready", breaks a run of socket
                    // timeouts.
                    this.timeoutRetries = 0;

                    if (uri == null) {
                        // A null answer before the timeout simply means "still processing". After
                        // 30000 ms since creation, it becomes InProgressTimeoutException.
                        if (UtilsCommon.isEmptyUri(step.resultUri) && (SystemClock.uptimeMillis() - step.createdAt) > IMAGEPROCESS_IN_PROGRESS_TIMEOUT_MS) {
                            throw new InProgressTimeoutException();
                        }

                        return null;
                    }

                    templateModel.clearOneShootSelectedVariant(options);

                    Mask.addAltMasksToOutOptions(options, models);

                    // When alternative results exist and sourceWidth is 0, 1, 3 or 9, their images
                    // are preloaded and ProcessingVariantException carries this state out so the
                    // user can choose. step.resultUri is not set, so the next poll queries this
                    // step again.
                    if (options.containsKey(ResultVariant.EXTRA)) {
                        ArrayList<ResultVariant> altResults = ResultVariant.getAltResults(options);
                        if (!UtilsCommon.isEmpty(altResults)) {
                            // show the variants dialog and let the user choose between them
                            if (data.sourceWidth == 0 || data.sourceWidth == 1 || data.sourceWidth == 3 ||
                                    data.sourceWidth == 9) {

                                ProcessingVariantDialogFragment.preloadVariantImages(context, altResults);
                                throw new ProcessingVariantException(this);
                            }
                        }
                    }

                    step.resultUri = uri;
                    // Despite its name, startTime holds the elapsed milliseconds from creation to
                    // result, and this is the value logged as the step time.
                    step.startTime = SystemClock.uptimeMillis() - step.createdAt;
                } catch (BadImage e) {
                    // Attaches the string form of the step's input models so the bad-image error
                    // identifies what was sent.
                    e.uri = Arrays.toString(models);
                    throw e;
                } catch (NoSuchTemplate e) {
                    // Attaches the session key, in the form "<api name> #<legacy id>", to identify
                    // the missing template.
                    e.effectName = step.sessionKey;
                    throw e;
                }

                // Logged only on the poll where the result first arrives, because later calls skip
                // this block.
                if (data.template instanceof CompositionModel) {
                    AnalyticsEvent.logCompositionStepTime(this.context, data.template.getAnalyticId(), templateModel.getProcessingLegacyId(), data.stepIndex, step.startTime);
                }
            }
        } catch (SocketTimeoutException e) {
            if (timeoutRetries++ >= data.uploadRetries) {
                throw e;
            }
            Thread.sleep(data.uploadTimeout);
            return null;
        }

        // For example, with stepCount 3 and step 0 finished, stepIndex becomes 1. The recursive
        // call finds no step 1, creates it and returns null.
        if (data.stepIndex < data.stepCount - 1) {
            ++data.stepIndex;
            return getResultUri();
        }

        // The last step's result becomes the session result, which short-circuits every later
        // call.
        return data.resultUri = step.resultUri;
    }

    /**
     * A single-step variant that returns the service's raw result instead of a uri. The first call
     * creates and submits step 0 and returns null. Later calls poll. Null also comes back after a
     * socket timeout under the retry limit. step.resultUri is never set here, so the timeout check
     * depends only on the elapsed time since creation.
     */
    public final RawProcessResult getRawResult() throws IOException, OpeApiException, OutOfMemoryError, InterruptedException {
        if (data.stepCount > 1) {
            throw new IllegalStateException("getRawResult supports only single step model");
        }
        ArrayList<ProcessorStep> steps = data.processorSteps;
        try {
            if (Utils.isValidIndex(0, steps)) {
                ProcessorStep processorStep = steps.get(0);
                try {
                    processorStep.throttle();

                    RawProcessResult rawProcessResult = this.opeApi.getRawResult(processorStep.processId);

                    this.timeoutRetries = 0;

                    // A null raw result after more than 30000 ms since step creation is reported
                    // as a timeout, not as "still pending".
                    if (rawProcessResult == null && UtilsCommon.isEmptyUri(processorStep.resultUri)
                            && (SystemClock.uptimeMillis() - processorStep.createdAt) > IMAGEPROCESS_IN_PROGRESS_TIMEOUT_MS) {
                        throw new InProgressTimeoutException();
                    }

                    return rawProcessResult;

                } catch (BadImage e) {
                    e.uri = Arrays.toString(processorStep.models);
                    throw e;
                } catch (NoSuchTemplate e) {
                    e.effectName = processorStep.sessionKey;
                    throw e;
                }
            } else {
                // Like getResultUri, this may throw WebProcessingException for a web-processing
                // step.
                createNewStep(0, steps);
            }
        } catch (SocketTimeoutException e) {
            if (timeoutRetries++ >= data.uploadRetries) {
                throw e;
            }
            // After sleeping, control falls through to return null so the caller retries.
            Thread.sleep(data.uploadTimeout);
        }

        return null;
    }

    /**
     * Appends the step before checking for web processing. The step is therefore already in
     * processorSteps when WebProcessingException propagates, and the next poll treats it as
     * existing instead of submitting it again.
     */
    private void createNewStep(int stepIndex, ArrayList<ProcessorStep> steps) throws IOException, OpeApiException, OutOfMemoryError, InterruptedException {
        ProcessorStep newStep = createStep(stepIndex);

        timeoutRetries = 0;
        steps.add(newStep);
        if (TextUtils.equals(newStep.processId, "web_processing")) {
            throw new WebProcessingException(this);
        }
    }

    /**
     * Builds the input images and content for one step and submits them. For a composition step,
     * the previous step's result is wrapped as an ImageProcessModel that reuses images[0]'s input
     * uri and autoCrop. Each content slot is filled with that result, its own fixed image, or a
     * user image. For a plain template, all remote images are sent. It returns a ProcessorStep
     * with the server's process id, or the "web_processing" marker.
     */
    public final ProcessorStep createStep(int stepIndex) throws
            IOException, OpeApiException, OutOfMemoryError, InterruptedException {
        CropNRotateModel[] models = data.cropNRotateModels;
        ImageProcessModel images[] = data.remoteUris;

        boolean composition = data.template instanceof CompositionModel;

        TemplateModel templateModel;
        ArrayList<CropNRotateModel> templateContent;
        int retries;
        Context context = this.context;
        if (composition) {
            CompositionStep currentStep = ((CompositionModel) data.template).templateModels.get(stepIndex);
            templateModel = currentStep;
            // True for every step after the first, even when the previous step has no result uri.
            boolean hasResult = stepIndex > 0;
            ProcessorStep prevStep = hasResult ? data.processorSteps.get(stepIndex - 1) : null;
            Uri prevResult = prevStep != null ? prevStep.resultUri : null;

            ImageProcessModel result = null;
            if (prevResult != null) {
                // previous step result
                HashMap mask = null;
                if (prevStep.models.length > 0) {
                    // The previous step's mask params are carried over only when its composition
                    // step's version passes the EditableMask check.
                    if (EditableMask.checkVersion(prevStep.compositionStep.version)) {
                        mask = prevStep.models[0].params;
                    }
                }
                ImageProcessModel oldResult = images[0];
                result = new ImageProcessModel(oldResult.inputUri, new SizedImageUri(prevResult, null), null, 0, 0, mask, oldResult.autoCrop);
            }

            // Copies the list so iterator.set below leaves currentStep.contents unchanged. The
            // CropNRotateModel objects are shared, though, and the result slot's uriPair.remote is
            // written in place.
            templateContent = new ArrayList<CropNRotateModel>(currentStep.contents);

            boolean customTemplate = !UtilsCommon.isEmpty(templateContent);
            if (customTemplate) {

                ArrayList<ImageProcessModel> upgraded = new ArrayList<ImageProcessModel>();
                retries = 0;
                for (ListIterator<CropNRotateModel> iterator = templateContent.listIterator(); iterator.hasNext(); ) {
                    final CropNRotateModel model = iterator.next();
                    ImageProcessModel imageModel;
                    if (model.isResult()) {
                        imageModel = result;
                        if (imageModel != null) {
                            SizedImageUri outputUri = imageModel.outputUri;
                            // The previous output is converted to RemoteImageUri when it is not
                            // one already.
                            model.uriPair.remote = outputUri instanceof RemoteImageUri ? (RemoteImageUri) outputUri : new RemoteImageUri(outputUri);
                        }
                    } else if (model.isFixed()) {
                        imageModel = model.toImageProcessModel();
                    } else {
                        // User slots take images in order, starting at data.retryCount and clamped
                        // to the last image. With 3 images, retryCount 0 and four user slots, the
                        // indices are 0, 1, 2, 2, and retries ends at 2. retryCount lives in data,
                        // so a later step continues from where this one stopped.
                        int j = Math.max(0, Math.min(images.length - 1, data.retryCount));
                        if (data.retryCount < images.length - 1) {
                            retries++;
                            data.retryCount++;
                        }
                        imageModel = images[j];
                        CropNRotateModel oldCropNRotate = models[j];
                        oldCropNRotate.setFromImageProcessModel(imageModel);
                        // The slot is replaced with the user's crop model, updated from the chosen
                        // image, so the step content records what was actually sent.
                        iterator.set(oldCropNRotate);
                    }
                    upgraded.add(imageModel);
                }
                // The images sent are exactly one per slot, in slot order. A result slot
                // contributes null when there is no previous result.
                images = upgraded.toArray(new ImageProcessModel[upgraded.size()]);
            } else {
                // Without custom content, later steps send only the previous result, and the first
                // step sends all remote images with their initial content.
                if (hasResult) {
                    images = new ImageProcessModel[]{result};
                    if (result != null) {
                        SizedImageUri outputUri = result.outputUri;
                        templateContent.add(new CropNRotateModel(new ImageUriPair(new SizedImageUri(CropNRotateModel.RESULT_STUB_URI, null), null,
                                outputUri instanceof RemoteImageUri ? (RemoteImageUri) outputUri : new RemoteImageUri(outputUri), null),
                                new CropNRotateBase(), true, true));
                    } else {
                        // When no previous result uri exists, a stub result model holds the slot.
                        templateContent.add(CropNRotateModel.RESULT_STUB_MODEL);
                    }
                } else {
                    templateContent.addAll(CompositionStep.initStepContent(models, images));
                }
                retries = 0;
            }

            // Progress is reported with a 1-based step number out of stepCount.
            EventBus.getDefault().post(new ProcessingProgressEvent(data.sessionId, ProcessingProgressState.PROCESSING, stepIndex + 1, data.stepCount));

            String analyticId = data.template.getAnalyticId();
            String processingLegacyId = templateModel.getProcessingLegacyId();
            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder builder = EventParams.newBuilder();
            builder.putString("compositionId", AnalyticsEvent.formatValue(analyticId));
            builder.putString("templateLegacyId", AnalyticsEvent.formatValue(processingLegacyId));
            builder.putInt(stepIndex, "stepIndex");
            manager.logEvent("composition_processing_start", builder.build(), false);
        } else {
            templateModel = data.template;
            EventBus.getDefault().post(new ProcessingProgressEvent(data.sessionId, ProcessingProgressState.PROCESSING));
            templateContent = CompositionStep.initStepContent(models, images);
            // For a plain template, every image counts as used, so retryCount and retries both
            // equal the number of images.
            data.retryCount = images.length;
            retries = data.retryCount;
        }

        final boolean last = stepIndex == data.stepCount - 1;
        int mode = data.sourceWidth;
        int targetSize;
        // For sourceWidth 8 on the last step, the size is fixed: -1 for video and 512 otherwise.
        // In every other case, GIF results use the GIF size setting (default 540), video uses
        // data.targetSize, and everything else uses data.maxSize.
        if (mode != 8 || !last) {
            if (templateModel.isGifResult()) {
                targetSize = Settings.getProcessingResultSizeGif(context, 540);
            } else if (templateModel.isVideoResult()) {
                targetSize = data.targetSize;
            } else {
                targetSize = data.maxSize;
            }
        } else {
            targetSize = templateModel.isVideoResult() ? -1 : 512;
        }
        Bundle extra = null;
        // Video results also carry the chosen size in the extra bundle under "result_size".
        if (templateModel.isVideoResult()) {
            extra = new Bundle();
            extra.putInt("result_size", targetSize);
        }
        ImageProcessModel imagesWithCache[];
        // Cache models are appended after the step images, so the inputs keep their positions at
        // the front.
        if (!UtilsCommon.isEmptyArray(data.cacheModels)) {
            ArrayList<ImageProcessModel> models1 = new ArrayList<ImageProcessModel>(Arrays.asList(images));
            models1.addAll(Arrays.asList(data.cacheModels));
            imagesWithCache = models1.toArray(new ImageProcessModel[models1.size()]);
        } else {
            imagesWithCache = images;
        }
        final String specialParam = mode == 7 ? "<special_transparent>1</special_transparent>" : null;
        ProcessingModel params = new ProcessingModel(context, templateModel);
        ProcessingModel.ApiType api = params.getApiType();
        String templateId = null;
        // The composition's legacy id and the 1-based step number are sent only for compositions
        // whose id is not fake. Otherwise both are null.
        if (composition && !TemplateModel.isFakeId(data.template.id)) {
            templateId = data.template.legacyId;
        }
        // Steps containing web processing are never sent to the API. The "web_processing" marker
        // makes createNewStep throw WebProcessingException.
        String resultId = templateModel.containsWebProcessing() ? "web_processing" : opeApi.process(context, api, imagesWithCache, params, targetSize, templateId,
                composition && templateId != null ? stepIndex + 1 : null, specialParam, extra);
        String sessionKey = api.name() + " #" + params.templateModel.getProcessingLegacyId();

        CompositionStep stepModel = new CompositionStep(templateModel, templateContent);
        // Web data from the template step's outOptions is copied onto the new step model's
        // outOptions so it survives into the result.
        String text = templateModel instanceof CompositionStep ? ResultWebProcessingFragment.getWebData(((CompositionStep) templateModel).outOptions) : null;
        if (!TextUtils.isEmpty(text)) {
            ResultWebProcessingFragment.putWebData(stepModel.outOptions, text);
        }
        return new ProcessorStep(stepModel, resultId, sessionKey, images, retries);
    }

    /**
     * Requires data.resultUri. It downloads the result into the result directory, or first tries
     * Glide for keyboard and sticker modes. It then works out the kind, pixel size and face flags,
     * attaches the size and a corner matrix to the last composition step, and stores the event in
     * data.resultEvent.
     */
    public final ProcessingResultEvent buildResultEvent()
            throws InterruptedException, OpeApiException, IOException, ExecutionException {
        final Uri resultRemoteUri = data.resultUri;
        if (UtilsCommon.isEmptyUri(resultRemoteUri)) {
            throw new IllegalStateException("resultRemoteUri is null");
        }

        Uri resultUri;
        final Context context = this.context;
        ProcessingResultEvent.Kind kind;
        final boolean gif = data.sourceWidth == 3;
        final boolean keyboard = data.sourceWidth == 4 || data.sourceWidth == 5;
        final boolean sndstkr = data.sourceWidth == 8 || data.sourceWidth == 9;
        final boolean camerastkr = data.sourceWidth == 7;
        final boolean asset = data.sourceWidth == 10;

        String prefix;
        // A constructor fallback template supplies its own file prefix. Keyboard, sticker,
        // camera-sticker and asset modes use the first crop model's local identifier, and other
        // modes use no prefix.
        if (data.fallbackTemplate instanceof ConstructorModel) {
            prefix = ((ConstructorModel) data.fallbackTemplate).getResultFilePrefix();
        } else if (keyboard || sndstkr || camerastkr || asset) {
            prefix = data.cropNRotateModels[0].uriPair.getLocalIdentifier(context);
        } else {
            prefix = "";
        }

        File file = null;

        // sourceWidth 0 always writes "cache". Otherwise the name is built from a mode prefix, the
        // file prefix and the legacy id with spaces turned to underscores and other
        // non-alphanumerics removed. For example, mode 2 with no file prefix and legacy id "my
        // tpl-1" gives "pp_my_tpl1".
        String filename = data.sourceWidth == 0 ? "cache" : ((sndstkr ? "sndstkr_" : (keyboard ? "kbd_" : "pp_")) +
                prefix + data.template.legacyId.replace(' ', '_').replaceAll("[^A-Za-z0-9_]", ""));

        AnalyticsEvent.ProcessingStage stage = AnalyticsEvent.ProcessingStage.Download_1;
        // For keyboard and sound-sticker modes, a Glide-cached copy is tried first. Any failure
        // leaves file null and falls through to a direct download.
        if (keyboard || sndstkr) {
            try {
                file = decodeUriToFile(resultRemoteUri, UtilsCommon.getResultDir(context).getAbsolutePath(), filename);
            } catch (Throwable tr) {
                // fall back to downloading
            }
        }

        if (file == null) {
            // Makes up to uploadRetries + 1 attempts, sleeping uploadTimeout between them.
            // IllegalArgumentException is rethrown at once. The analytics stage moves from
            // Download_1 to Download_2 to Download_3 and then stays there. With uploadRetries 2, a
            // failure on the third attempt (i = 2) is rethrown.
            for (int i = 0; i < data.uploadRetries + 1; i++) {
                try {
                    file = downloadToFile(resultRemoteUri, UtilsCommon.getResultDir(context).getAbsolutePath(), filename, data.analyticsInfo, stage, httpClient);
                    break;
                } catch (Throwable e) {
                    final String message = "DownloadStage=" + stage.name() + ", Uri to download: " + resultRemoteUri;
                    Log.e(ProcessorState.logTag, message, e);
                    AnalyticsUtils.logException(context, message, e);
                    if (e instanceof IllegalArgumentException || i >= data.uploadRetries) {
                        throw e;
                    }
                    try {
                        // An interrupted sleep is only printed, and the loop carries on with the
                        // next attempt.
                        Thread.sleep(data.uploadTimeout);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                    if (stage == AnalyticsEvent.ProcessingStage.Download_1) {
                        stage = AnalyticsEvent.ProcessingStage.Download_2;
                    } else if (stage == AnalyticsEvent.ProcessingStage.Download_2) {
                        stage = AnalyticsEvent.ProcessingStage.Download_3;
                    }
                }
            }
        }

        // A missing file is reported as ExternalStorageAbsent when external storage is not
        // mounted, and as CouldNotOpenImageException otherwise.
        if (!file.exists()) {
            throw !UtilsCommon.isExternalStorageMounted() ? new ExternalStorageAbsent() : new CouldNotOpenImageException();
        }

        resultUri = Uri.fromFile(file);
        kind = data.template == null ? ProcessingResultEvent.Kind.IMAGE : ProcessingResultEvent.Kind.getKindByFileExtension(file.getName());
        // The remote file name is both the event message and the Glide signature, so a result with
        // a new name is not served from a stale decode.
        data.message = resultRemoteUri.getLastPathSegment();

        com.norvenia.stickers.models.Size resultSize = null;
        int faceInfo = 0;
        ArrayList<CompositionStep> compositionSteps = data.getCompositionSteps();

        if (gif) {
            resultSize = GlideUtils.getImageSize(context, resultUri);
        } else if (!keyboard && !sndstkr) {

            Drawable drawable = null;
            try {
                RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(resultUri).skipMemoryCache(false)
                        .signature(new ObjectKey(data.message));

                // Animated files are fully decoded and measured from the drawable. Still images
                // are decoded downscaled to the sticker size, so their real size is read
                // separately from the file.
                if (FileExtension.isAnimated(FileExtension.getExtension(resultUri))) {
                    drawable = requestBuilder.submit().get();
                    resultSize = drawable == null ? null : new Size(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                } else {
                    final int stickerMaxSize = SimpleAsyncImageLoader.getImageSize(context);
                    final com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale fitCenterOnlyDownscale =
                            new com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale();
                    drawable = requestBuilder
                            .downsample(new com.norvenia.stickers.utils.GlideUtils.SizedDownsampleStrategy(DownsampleStrategy.CENTER_INSIDE))
                            .transform(fitCenterOnlyDownscale)
                            .submit(stickerMaxSize, stickerMaxSize)
                            .get();
                    resultSize = GlideUtils.getImageSize(context, resultUri);
                }

                data.uploadedUri = new SizedImageUri(resultRemoteUri, resultSize);

            } catch (Throwable tr) {
                data.uploadedUri = new SizedImageUri(resultRemoteUri, null);
                if (kind != ProcessingResultEvent.Kind.VIDEO) {
                    throw tr;
                }
                final String message = "Glide decode MP4 failed " + data.analyticsInfo;
                Log.e(logTag, message, tr);
                AnalyticsUtils.logException(context, message, tr);
            }

            // Bit 1 of faceInfo marks a face in the original. It comes from the detection thread,
            // or else from the faceDetection flag or sourceHeight 1.
            if (data.useCache) {
                if (faceDetectThread != null) {
                    try {
                        // Waits at most 5 seconds. If detection is still running, faceFound is
                        // read as it stands.
                        faceDetectThread.join(5_000);
                        faceInfo = faceDetectThread.faceFound ? 1 : 0;
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                } else {
                    boolean hasFace = data.faceDetection || data.sourceHeight == 1;
                    if (hasFace) {
                        faceInfo |= 1;
                    }
                }
            }

            if (drawable instanceof BitmapDrawable) {
                Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                if (bmp != null) {
                    boolean hasFace = FaceFinderService.hasFace(context, bmp);
                    if (hasFace) {
                        // Bit 2 marks a face found in the decoded result bitmap.
                        faceInfo |= 2;
                    }
                }
            }

            // Without the cache, a face found only in the result also sets bit 1, giving 3.
            if (!data.useCache && faceInfo == 2) {
                faceInfo |= 1;
            }

        } else if (data.sourceWidth == 5 || data.sourceWidth == 8 || data.sourceWidth == 9) {
            try {
                resultSize = GlideUtils.createSizeRequest(context)
                        .load(resultUri).submit().get();
            } catch (Throwable tr) {
                tr.printStackTrace();
                AnalyticsUtils.logException(context, null, tr);
            }
            data.uploadedUri = new SizedImageUri(resultRemoteUri, resultSize);
        } else {
            data.uploadedUri = new SizedImageUri(resultRemoteUri, null);
        }

        // The last step's outOptions receive the result size, plus a corner matrix for image
        // results (null for other kinds).
        if (resultSize != null && !UtilsCommon.isEmpty(compositionSteps)) {
            CompositionStep lastStep = compositionSteps.get(compositionSteps.size() - 1);
            lastStep.outOptions.putParcelable(Size.Companion.getEXTRA(), resultSize);
            OriginalToResultMatrix matrix = kind != ProcessingResultEvent.Kind.IMAGE ? null : OriginalToResultMatrix.fromMetadata(context, resultUri, resultSize, data);
            lastStep.outOptions.putParcelable("corners_matrix", matrix);
        }

        data.resultEvent = new ProcessingResultEvent(data.sessionId, kind, resultUri, resultRemoteUri, data.message, compositionSteps, faceInfo);
        return data.resultEvent;
    }

    /**
     * Polls getResultUriWithErrors every PROGRESS_POLL_MSECS until it returns a uri, checking for
     * cancellation before and after each poll. Exceptions, including variant and web-processing
     * ones, end the loop.
     */
    public final void pollUntilResult() throws IOException, OpeApiException, OutOfMemoryError, InterruptedException {
        do {
            coroutineOrThread.throwIfInterrupted();
            Uri result = getResultUriWithErrors();
            coroutineOrThread.throwIfInterrupted();
            if (result != null) return;
            Thread.sleep(PROGRESS_POLL_MSECS);
        } while (true);
    }

}

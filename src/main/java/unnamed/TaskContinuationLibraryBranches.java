package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.ml.modeldownloader.CustomModel;
import com.google.firebase.ml.modeldownloader.CustomModelDownloadConditions;
import com.google.firebase.ml.modeldownloader.FirebaseMlException;
import com.google.firebase.ml.modeldownloader.FirebaseModelDownloader;
import com.google.firebase.ml.modeldownloader.internal.CustomModelDownloadService;
import com.google.firebase.ml.modeldownloader.internal.FirebaseMlLogEvent;
import com.google.firebase.ml.modeldownloader.internal.FirebaseMlLogger;
import com.google.firebase.ml.modeldownloader.internal.SharedPreferencesUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigClientException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;

/**
 * Branches of TaskContinuation that are lambdas of Firebase ML model downloader (FirebaseModelDownloader,
 * CustomModelDownloadService) and Firebase Remote Config (ConfigFetchHandler) internals; left out of the build
 * (see README): the served libraries hold the originals and no built code dispatches these ops.
 */
public final class TaskContinuationLibraryBranches implements Continuation {

    /**
     * Builds the model-info request (branch 1 of then()). modelName goes into firstArg and
     * projectId into secondArg, and case 1 reads them back in that same crossed order.
     */
    public TaskContinuationLibraryBranches(CustomModelDownloadService customModelDownloadService, String projectId, String modelName, String modelHash, Task tokenTask) {
        _boostPriority = 1;

        this.receiver = customModelDownloadService;
        this.secondArg = projectId;
        this.firstArg = modelName;
        this.fourthArg = modelHash;
        this.thirdArg = tokenTask;
    }

    /**
     * Priority 2 falls to the default branch of then(). The installation-ID task goes into
     * thirdArg and the token task into firstArg.
     */
    public TaskContinuationLibraryBranches(ConfigFetchHandler configFetchHandler, Task installationIdTask, Task tokenTask, Date date, Map map) {
        _boostPriority = 2;

        this.receiver = configFetchHandler;
        this.thirdArg = installationIdTask;
        this.firstArg = tokenTask;
        this.secondArg = date;
        this.fourthArg = map;
    }

    /**
     * The caller chooses the priority and the field meanings. onResult, onNativeAdLoaded and
     * branch 0 rely on this form.
     */
    public TaskContinuationLibraryBranches(Object receiver, Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, int i) {
        this._boostPriority = i;
        this.receiver = receiver;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    /**
     * _boostPriority 0 resolves a model, 1 requests model info, and any other value runs the
     * Remote Config fetch.
     */
    public final Object then(final Task task) {
        switch (this._boostPriority) {
            case 0:
                FirebaseModelDownloader firebaseModelDownloader = (FirebaseModelDownloader) this.receiver;
                final CustomModel customModel = (CustomModel) this.firstArg;
                String modelName = (String) this.secondArg;
                Task getCustomModelTask = (Task) this.thirdArg;
                CustomModelDownloadConditions conditions = (CustomModelDownloadConditions) this.fourthArg;
                firebaseModelDownloader.getClass();
                // A failed upstream task is passed on unchanged.
                if (!task.isSuccessful()) {
                    return Tasks.forException(task.getException());
                }
                Object downloadModelTask = task.getResult();
                SharedPreferencesUtil sharedPreferencesUtil = firebaseModelDownloader.b;
                // A null result falls back to customModel, then to the model stored under
                // modelName. When neither exists it calls a(modelName) and fails with code 13.
                if (downloadModelTask == null) {
                    if (customModel != null) {
                        return firebaseModelDownloader.c(customModel);
                    }
                    CustomModel local = sharedPreferencesUtil.d(modelName);
                    if (local != null) {
                        return firebaseModelDownloader.c(local);
                    }
                    firebaseModelDownloader.a(modelName);
                    return Tasks.forException(
                            new FirebaseMlException(
                                    CameraPreviewHelper.joinThree("Possible caching issues: no model associated with ", modelName, "."), 13));
                }
                final FirebaseMlLogger firebaseMlLogger = firebaseModelDownloader.h;
                if (customModel != null) {
                    boolean appPassedDownloadConditions;
                    // getCustomModelTask must already be complete and successful, or getResult
                    // throws. customModel is reused only when its e equals the fetched model's e
                    // and f is a non-empty path to an existing file.
                    if (customModel.e.equals(((CustomModel) getCustomModelTask.getResult()).e)
                            && customModel.f != null
                            && !customModel.f.isEmpty()
                            && new File(customModel.f).exists()) {
                        appPassedDownloadConditions = true;
                    } else {
                        appPassedDownloadConditions = false;
                    }
                    if (appPassedDownloadConditions) {
                        return firebaseModelDownloader.c(customModel);
                    }
                    if (!customModel.e.equals(((CustomModel) getCustomModelTask.getResult()).e)) {
                        firebaseMlLogger.e(
                                (CustomModel) getCustomModelTask.getResult(),
                                false,
                                FirebaseMlLogEvent.ModelDownloadLogEvent.DownloadStatus.UPDATE_AVAILABLE,
                                FirebaseMlLogEvent.ModelDownloadLogEvent.ErrorCode.NO_ERROR);
                    }
                    // With a nonzero c, the model stored by e(modelName) decides the result. A
                    // matching e returns it, a different e fails with 102, and a missing model
                    // fails with 13. With c equal to 0, control falls through to a new download.
                    final long j = customModel.c;
                    if (j != 0) {
                        CustomModel latestBgModel = sharedPreferencesUtil.e(modelName);
                        if (latestBgModel != null) {
                            if (latestBgModel.e.equals(((CustomModel) getCustomModelTask.getResult()).e)) {
                                return Tasks.forResult(latestBgModel);
                            } else {
                                firebaseMlLogger.e(
                                        latestBgModel,
                                        true,
                                        FirebaseMlLogEvent.ModelDownloadLogEvent.DownloadStatus.SUCCEEDED,
                                        FirebaseMlLogEvent.ModelDownloadLogEvent.ErrorCode.MODEL_HASH_MISMATCH);
                                return Tasks.forException(new FirebaseMlException("Hash does not match with expected", 102));
                            }
                        } else {
                            // latestBgModel is always null on this path, so the logger is handed
                            // null.
                            firebaseMlLogger.e(
                                    latestBgModel,
                                    true,
                                    FirebaseMlLogEvent.ModelDownloadLogEvent.DownloadStatus.SUCCEEDED,
                                    FirebaseMlLogEvent.ModelDownloadLogEvent.ErrorCode.DOWNLOAD_FAILED);
                            return Tasks.forException(new FirebaseMlException("Download details missing for model", 13));
                        }
                    }
                }
                // Starts the download under the given conditions and chains DownloaderContinuation
                // type 5 on executor g.
                CustomModel remoteModel = (CustomModel) task.getResult();
                Task localModelTask = firebaseModelDownloader.c.a(remoteModel, conditions);
                DownloaderContinuation continuation =
                        new DownloaderContinuation(firebaseModelDownloader, 5, modelName, conditions);
                return localModelTask.continueWithTask(firebaseModelDownloader.g, continuation);
            case 1:
                CustomModelDownloadService customModelDownloadService = (CustomModelDownloadService) this.receiver;
                String projectId = (String) this.secondArg;
                String modelName2 = (String) this.firstArg;
                String cachedHash = (String) this.fourthArg;
                Task installationsTokenTask = (Task) this.thirdArg;
                FirebaseMlLogger firebaseMlLogger2 = customModelDownloadService.b;
                try {
                    HttpURLConnection connection =
                        (HttpURLConnection)
                        new URL(String.format("%s/v1beta2/projects/%s/models/%s:download", "https://firebaseml.googleapis.com", projectId, modelName2)).openConnection();
                    // Only a 2000 ms connect timeout is set here. No read timeout is set.
                    connection.setConnectTimeout(2000);
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    // A null or empty hash sends no If-None-Match header. A non-empty hash lets
                    // the server answer 304 Not Modified.
                    if (cachedHash != null && !cachedHash.isEmpty()) {
                        connection.setRequestProperty("If-None-Match", cachedHash);
                    }
                    // The token is checked after the connection object is created but before
                    // anything is sent. On failure the connection is never used.
                    if (!installationsTokenTask.isSuccessful()) {
                        int errorCode = 16;
                        String message = "Failed to get model due to authentication error";
                        FirebaseMlLogEvent.ModelDownloadLogEvent.ErrorCode errorCode2 =
                                FirebaseMlLogEvent.ModelDownloadLogEvent.ErrorCode.MODEL_INFO_DOWNLOAD_CONNECTION_FAILED;
                        // The default is code 16, an authentication error. It becomes 17, no
                        // network, only when the exception or its direct cause is an
                        // UnknownHostException. Deeper causes are not examined.
                        if (installationsTokenTask.getException() != null) {
                            if ((installationsTokenTask.getException() instanceof UnknownHostException)
                                    || (installationsTokenTask.getException().getCause() instanceof UnknownHostException)) {
                                errorCode = 17;
                                message = "Failed to retrieve model info due to no internet connection.";
                                errorCode2 = FirebaseMlLogEvent.ModelDownloadLogEvent.ErrorCode.NO_NETWORK_CONNECTION;
                            }
                        }
                        // A null cachedHash is logged as an empty string here.
                        firebaseMlLogger2.f(
                                customModelDownloadService.f.b(modelName2, cachedHash != null ? cachedHash : "", 0L, 0L),
                                errorCode2.getValue());
                        return Tasks.forException(new FirebaseMlException(message, errorCode));
                    }
                    // getResult is reached only after the success check above, so it does not
                    // throw here.
                    connection.setRequestProperty(
                            "X-Goog-Firebase-Installations-Auth", ((InstallationTokenResult) installationsTokenTask.getResult()).a());
                    connection.setRequestProperty("x-goog-api-key", customModelDownloadService.c);
                    connection.setRequestProperty("X-Android-Package", customModelDownloadService.e.getPackageName());
                    String androidCert = customModelDownloadService.d;
                    // X-Android-Cert is sent only when d is non-null.
                    if (androidCert != null) {
                        connection.setRequestProperty("X-Android-Cert", androidCert);
                    }
                    return customModelDownloadService.a(modelName2, connection);
                } catch (IOException e) {
                    firebaseMlLogger2.f(
                            customModelDownloadService.f.b(modelName2, cachedHash, 0L, 0L),
                            FirebaseMlLogEvent.ModelDownloadLogEvent.ErrorCode.MODEL_INFO_DOWNLOAD_CONNECTION_FAILED.getValue());
                    return Tasks.forException(new FirebaseMlException("Error reading custom model from download service: " + e.getMessage(), 3));
                }
            default:
                ConfigFetchHandler configFetchHandler = (ConfigFetchHandler) this.receiver;
                Task remoteConfigTask = (Task) this.thirdArg;
                Task installationsTokenTask2 = (Task) this.firstArg;
                Date getTime = (Date) this.secondArg;
                Map hashMap = (Map) this.fourthArg;
                int[] handlerConstants = ConfigFetchHandler.k;
                configFetchHandler.getClass();
                // thirdArg holds the installation-ID task. The ID is checked before the token, and
                // the first failure decides the exception.
                if (!remoteConfigTask.isSuccessful()) {
                    return Tasks.forException(
                            new FirebaseRemoteConfigClientException(
                                    "Firebase Installations failed to get installation ID for fetch.", remoteConfigTask.getException()));
                }
                if (!installationsTokenTask2.isSuccessful()) {
                    return Tasks.forException(new FirebaseRemoteConfigClientException(
                            "Firebase Installations failed to get installation auth token for fetch.", installationsTokenTask2.getException()));
                }
                String installationId = (String) remoteConfigTask.getResult();
                String authToken = ((InstallationTokenResult) installationsTokenTask2.getResult()).a();
                try {
                    ConfigFetchHandler.FetchResponse fetchResponse = configFetchHandler.a(installationId, authToken, getTime, hashMap);
                    // A nonzero a returns the response without writing anything. Only a 0 stores
                    // the container.
                    if (fetchResponse.a != 0) {
                        return Tasks.forResult(fetchResponse);
                    } else {
                        ConfigCacheClient configCacheClient = configFetchHandler.f;
                        ConfigContainer container = fetchResponse.b;
                        configCacheClient.getClass();
                        // The returned task completes only after both cache steps on executor a
                        // and the final step on executor c succeed. A failure in any step
                        // propagates.
                        Task saveTask =
                                Tasks.call(
                                        configCacheClient.a,
                                        new com.google.firebase.crashlytics.internal.metadata.a_2(1, configCacheClient, container))
                                        .onSuccessTask(
                                                configCacheClient.a,
                                                new ConfigUpdateTask(configCacheClient, true, container));
                        return saveTask.onSuccessTask(configFetchHandler.c, new SuccessTaskContinuation(fetchResponse, 27));
                    }
                } catch (FirebaseRemoteConfigException exception) {
                    return Tasks.forException(exception);
                }
        }
    }

    public final int _boostPriority;

    public final Object receiver;
    public final Object secondArg;
    public final Object firstArg;
    public final Object fourthArg;
    public final Object thirdArg;
}

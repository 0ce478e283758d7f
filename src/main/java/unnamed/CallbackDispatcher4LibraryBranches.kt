package unnamed

import android.content.ClipData
import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.Display
import android.view.View

import androidx.activity.result.ActivityResultCallback
import androidx.arch.core.util.Function
import androidx.camera.camera2.internal.compat.workaround.WaitForRepeatingRequestStart
import androidx.camera.core.CameraX
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.utils.ContextUtil
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.internal.YuvToJpegProcessor
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.os.CancellationSignal
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.fragment.app.SpecialEffectsController
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.Util
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor

import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.applovin.exoplayer2.i.c_2
import com.applovin.exoplayer2.i.d_2
import com.facebook.appevents.internal.FileDownloadTask
import com.facebook.appevents.ml.MTensor
import com.facebook.appevents.ml.Model
import com.facebook.appevents.ml.ModelManager
import com.facebook.appevents.ml.Utils
import com.facebook.internal.ImageRequest
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import com.facebook.login.LoginClient
import com.google.android.datatransport.Transformer
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.Logger
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportWithSessionId
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.interop.FirebaseRemoteConfigInterop
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import com.google.firebase.sessions.SessionEvents
import com.norvenia.camera.activities.CameraPhotoChooserActivity
import com.norvenia.camera.fragment.CameraPhotoChooserFragment
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.inapp.PurchaseHistoryListener
import com.norvenia.photolab.services.CloudMessaging
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.stickers.utils.UtilsCommon

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CompletableDeferred

import org.json.JSONObject

/**
 * Branches of CallbackDispatcher4 that are lambdas of CameraX, androidx.fragment/core, media3/ExoPlayer,
 * AppLovin-bundled ExoPlayer, Facebook SDK, datatransport, Material, Firebase Crashlytics/Sessions/Remote
 * Config internals; left out of the build (see README): the served libraries hold the originals and no
 * built code dispatches these ops.
 */
class CallbackDispatcher4LibraryBranches(
    val target: Any,
    val variant: Int
) :
    CallbackToFutureAdapter.Resolver<Any>,
    Function<Any, Any>,
    InputConnectionCompat.OnCommitContentListener,
    CancellationSignal.OnCancelListener,
    BinarySearchSeeker.SeekTimestampConverter,
    com.applovin.exoplayer2.e.a_2.d,
    com.applovin.exoplayer2.c.i.a_2,
    com.applovin.exoplayer2.m.m.b_2.a_2,
    FileDownloadTask.Callback,
    LoginClient.OnCompletedListener,
    ImageRequest.Callback,
    SynchronizationGuard.CriticalSection<Any>,
    AccessibilityViewCommand,
    CanvasCompat.CanvasOperation,
    Deferred.DeferredHandler<Any>,
    Continuation<Any, Any>,
    SuccessContinuation<Any, ConfigFetchHandler.FetchResponse>,
    Transformer<Any, Any>,
    Consumer<Any> {
    override fun a() {
        (target as SpecialEffectsController.Operation).b()
    }

    /**
     * Variant 8 hands the cue to the extractor. Any other variant appends it to the list builder.
     */
    override fun accept(p0: Any?) {
        when(variant) {
            8 -> {
                SubtitleExtractor.b(target as SubtitleExtractor, p0 as CuesWithTiming)
            }
            else -> {
                (target as ImmutableList.Builder<CuesWithTiming>).add(p0 as CuesWithTiming)
            }
        }
    }

    /**
     * Variant 4 stores the CameraX and the context's application-level context on the shared
     * provider and returns that provider. Any other variant serializes the session event to UTF-8
     * bytes.
     */
    override fun apply(p0: Any?): Any {
        return when(variant) {
            4 -> {
                val context = target as android.content.Context
                val x = p0 as CameraX
                
                ProcessCameraProvider.g.apply {
                    e = x
                    f = ContextUtil.a(context)
                }
            }
            else -> {
                val logger = target as EventGDTLogger
                val event = p0 as SessionEvent
                val s = SessionEvents.b.b(event)
                s.toByteArray(Charsets.UTF_8)
            }
        }
    }

    /**
     * The buffer is sized from available(), which for a file stream is the bytes left to read.
     * Layout example: header length 10 puts the JSON at bytes 4..13, and the weights start at byte
     * 14.
     */
    override fun c(p0: File) {
        // Reads the downloaded model weights: a little-endian header length, a JSON header
        // of tensor shapes, then the float data of each tensor in sorted key order
        val handlers = target as List<ModelManager.TaskHandler>

        var module: HashMap<String, MTensor>? = null
        
        // When CrashShieldHandler.b reports true for Utils, parsing is skipped, module stays null
        // and no handler is run.
        if (!CrashShieldHandler.b(Utils::class.java)) {
            try {
                val fileStream = FileInputStream(p0)
                val size = fileStream.available()
                val inputStream = DataInputStream(fileStream)
                val buffer = ByteArray(size)
                inputStream.readFully(buffer)
                inputStream.close()

                if (size >= 4) {
                    var offset = 0
                    val sizeBuffer = ByteBuffer
                        .wrap(buffer, offset, 4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                    // A negative or oversized length fails the check below, so the file yields no
                    // model.
                    val nLen = sizeBuffer.getInt()
                    offset += 4
                    if (size >= offset + nLen) {
                        val jsonStr = String(buffer, offset, nLen, Charsets.UTF_8)
                        offset += nLen
                        val jsonObject = JSONObject(jsonStr)
                        val keys = jsonObject.names()
                        val keysArray = arrayOfNulls<String>(keys.length())
                        for (i in 0 until keysArray.size) {
                            keysArray[i] = keys.getString(i)
                        }
                        // Weight blocks are read in sorted key order, not JSON order, so the file
                        // must store them sorted the same way.
                        Arrays.sort(keysArray)
                        val parsed = HashMap<String, MTensor>()
                        var complete = true
                        for (key in keysArray) {
                            if (key == null) {
                                continue
                            }
                            val json = jsonObject.getJSONArray(key)
                            // A shape [2, 3] gives sum 6, so 24 bytes are read. An empty shape []
                            // leaves sum at 1 and reads a single float.
                            val dim = IntArray(json.length())
                            var sum = 1
                            for (i in 0 until dim.size) {
                                dim[i] = json.getInt(i)
                                sum *= dim[i]
                            }
                            val weightBuffSize = sum * 4
                            if (size >= offset + weightBuffSize) {
                                val weightBuffer =
                                    ByteBuffer
                                        .wrap(buffer, offset, weightBuffSize)
                                        .order(ByteOrder.LITTLE_ENDIAN)

                                val tensor = MTensor(dim)
                                weightBuffer.asFloatBuffer().get(tensor.c, 0, sum)

                                parsed[key] = tensor
                                offset += weightBuffSize
                            } else {
                                complete = false
                                break
                            }
                        }
                        if (complete) {
                            module = parsed
                        }
                    }
                }
            } catch (e2: Exception) {
            } catch (th: Throwable) {
                CrashShieldHandler.a(Utils::class.java, th)
            }
        }

        val tensors: Map<String, MTensor>? = if (module != null) {
            // Renames the tensors through the model's key mapping
            val renamed = HashMap<String, MTensor>()

            val mapping: Map<String, String>? = if (!CrashShieldHandler.b(Model::class.java)) {
                try {
                    Model.m
                } catch (th3: Throwable) {
                    CrashShieldHandler.a(Model::class.java, th3)
                    null
                }
            } else {
                null
            }

            // Keys missing from the mapping keep their own name. A key mapped to null rejects the
            // whole set.
            var complete = true
            for (entry in module) {
                var key: String = entry.key
                if (mapping!!.containsKey(entry.key)) {
                    val mappedKey = mapping[entry.key]
                    if (mappedKey == null) {
                        complete = false
                        break
                    }
                    key = mappedKey
                }

                renamed[key] = entry.value
            }
            
            if (complete) renamed else null
        } else {
            null
        }

        // If the Model constructor throws, no handler is called.
        val model = tensors?.let { tensorMap ->
            try {
                Model(tensorMap)
            } catch (e: Exception) {
                null
            }
        }

        // With no model, handlers are never invoked. Each handler gets a key built from its
        // fields, e.g. a = "x" and d = 2 give "x_2_rule".
        if (model != null) {
            for (handler in handlers) {
                val str = "${handler.a}_${handler.d}_rule"
                ModelManager.TaskHandler.Companion.b(
                    handler.c, str,
                    CallbackDispatcher3(26, handler, model)
                )
            }
        }
    }

    /**
     * Runs as a critical section of the synchronization guard. Variants 18 and the default return
     * null because they produce nothing.
     */
    override fun d(): Any? {
        return when(variant) {
            17 -> {
                (target as EventStore).z()
            }
            18 -> {
                (target as Uploader).i.a()
                null
            }
            19 -> {
                (target as ClientHealthMetricsStore).c()
            }
            else -> {
                target as WorkInitializer
                target.b.F().forEach {
                    target.c.a(it, 1)
                }
                null
            }
        }
    }

    override fun e(
        contentInfo: InputContentInfoCompat,
        flags: Int,
        extra: Bundle?
    ): Boolean {
        val view = target as View
        var bundle = extra
        // The read-URI grant is requested before the content is handed on. If the request fails,
        // false tells the input method the content was not taken.
        if (Build.VERSION.SDK_INT >= 25
            && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0
        ) {
            try {
                contentInfo.d()
            } catch (e: Exception) {
                Log.w(
                    "InputConnectionCompat", "Can't insert content from IME;"
                            + " requestPermission() failed", e
                )
                return false
            }

            val inputContentInfo = contentInfo.e() as Parcelable?
            val newExtra = if (bundle == null) Bundle() else Bundle(bundle)
            newExtra.putParcelable(
                "androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo
            )
            bundle = newExtra
        }

        val clip = ClipData(
            contentInfo.b(),
            ClipData.Item(contentInfo.a())
        )
        val builder = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        builder.d(contentInfo.c())
        builder.b(bundle)
        // True only when ViewCompat.O returns null.
        return ViewCompat.O(view, builder.a()) == null
    }

    /**
     * The returned string only labels the future. Variant 0 keeps the completer so it can be
     * completed later.
     */
    override fun f(p0: CallbackToFutureAdapter.Completer<Any>): Any {
        return when(variant) {
            0 -> {
                val start = target as WaitForRepeatingRequestStart
                start.d = p0 as CallbackToFutureAdapter.Completer<Void?>
                "WaitForRepeatingRequestStart[$start]"
            }
            1 -> {
                DeferrableSurface.b(target as DeferrableSurface, p0)
            }
            2 -> {
                val listenableFuture = target as ListenableFuture<*>
                Futures.i(
                    false,
                    listenableFuture,
                    p0 as CallbackToFutureAdapter.Completer<Any>,
                    CameraXExecutors.a()
                )

                "nonCancellationPropagating[$listenableFuture]"
            }
            else -> {
                YuvToJpegProcessor.e(
                    target as YuvToJpegProcessor,
                    p0 as CallbackToFutureAdapter.Completer<Void?>
                )
                "YuvToJpegProcessor-close"
            }
        }
    }

    override fun handle(p0: Provider<Any>) {
        // Both variants run only once the deferred provider becomes available. Variant 23 stores
        // the native component in the proxy.
        when(variant) {
            23 -> {
                val proxy = target as CrashlyticsNativeComponentDeferredProxy

                Logger.a.a(Log.DEBUG)

                val component = p0.get() as CrashlyticsNativeComponent
                proxy.b.set(component)
            }
            else -> {
                target as CrashlyticsRemoteConfigListener
                (p0.get() as FirebaseRemoteConfigInterop).a(target)
                Logger.a.a(Log.DEBUG)
            }
        }
    }

    override fun onDefaultDisplayChanged(defaultDisplay: Display?) {
        com.applovin.exoplayer2.m.m.a(target as com.applovin.exoplayer2.m.m, defaultDisplay)
    }

    override fun perform(view: View?, commandArguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        return BottomSheetDragHandleView.c(
            target as BottomSheetDragHandleView,
            view,
            commandArguments
        )
    }

    override fun releaseOutputBuffer(p0: com.applovin.exoplayer2.c.i?) {
        when(variant) {
            11 -> {
                c_2.a(target as c_2, p0 as com.applovin.exoplayer2.i.k)
            }
            else -> {
                (target as d_2).a(p0 as com.applovin.exoplayer2.i.k)
            }
        }
    }

    override fun run(canvas: Canvas?) {
        MaskableFrameLayout.a(target as MaskableFrameLayout, canvas)
    }

    override fun then(task: Task<Any>): Any? {
        return when(variant) {
            else -> {
                target as SessionReportingCoordinator
                // The report file is deleted only after a successful enqueue. A failed delete is
                // logged but still returns true.
                if (task.isSuccessful) {
                    val crashlyticsReportWithSessionId = task.result as CrashlyticsReportWithSessionId
                    crashlyticsReportWithSessionId.c()
                    Logger.a.a(Log.DEBUG)
                    val reportFile = crashlyticsReportWithSessionId.b()
                    val deleted = reportFile.delete()
                    if (deleted) {
                        reportFile.path
                        Logger.a.a(Log.DEBUG)
                    } else {
                        Logger.a.e(
                            "Crashlytics could not delete report file: ${reportFile.path}",
                            null
                        )
                    }
                    true
                } else {
                    // On failure the file is left in place and false is returned.
                    Logger.a.e(
                        "Crashlytics report could not be enqueued to DataTransport",
                        task.exception
                    )
                    false
                }
            }
        }
    }

    override fun timeUsToTargetTime(p0: Long): Long {
        return when(variant) {
            7 -> {
                val flacStreamMetadata = target as FlacStreamMetadata
                // Multiplying before dividing keeps precision: e = 44100 and p0 = 2,000,000 give
                // 88,200,000,000 / 1,000,000 = 88,200, passed to Util.h with bounds 0 and j - 1.
                Util.h(p0 * flacStreamMetadata.e / 1000000L, 0, flacStreamMetadata.j - 1)
            }
            else -> {
                (target as com.applovin.exoplayer2.e.p).a(p0)
            }
        }
    }

    /**
     * The fetched container is ignored. The same response is returned as an already-completed
     * task.
     */
    override fun then(p0: Any?): Task<ConfigFetchHandler.FetchResponse> {
        val fetchResponse = target as ConfigFetchHandler.FetchResponse
        p0 as ConfigContainer?
        ConfigFetchHandler.k
        return Tasks.forResult(fetchResponse)
    }
}

package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.TaskStackBuilder
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigServerException
import com.google.firebase.remoteconfig.internal.ConfigAutoFetch
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigMetadataClient
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient
import com.informe.barbify.R
import com.norvenia.camera.activities.CameraPhotoChooserActivity
import com.norvenia.photolab.activities.ActivityResultHandler
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.ShortcutActivity
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.ads.Ad
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.doll.DollProcessor
import com.norvenia.photolab.doll.DollResourcesState
import com.norvenia.photolab.doll.DollViewModel
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sdvideo.SdVideoActivity
import com.norvenia.photolab.utils.AppVersionChecker
import com.norvenia.photolab.utils.AsyncPhotoChooseProcessor
import com.norvenia.photolab.utils.ConfigurationChangeListener
import com.norvenia.photolab.utils.GDPRChecker
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.web.WebShareProcessor
import com.norvenia.photolab.wastickers.SNDStickerAdapter
import com.norvenia.photolab.wastickers.SNDStickerSender
import com.norvenia.photolab.wastickers.activities.WANewStickersActivity
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment
import com.norvenia.stickers.utils.UtilsCommon
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.Date

/**
 * One object serves many single-method listener interfaces. target and argument are cast to
 * whatever the invoked callback expects, so a wrong pairing fails with ClassCastException only
 * when that callback fires. kind picks the branch where one interface has several uses: then()
 * uses 0, 1, else realtime; onItemClick() uses 9, 14, else sticker send.
 */
class CallbackDispatcher2(val kind: Int, val target: Any?, val argument: Any?) :
    OnItemClickListener,
    FragmentResultListener, InterstitialAd.Callback, DollProcessor.OnReadyCallback, SkuDetailsResponseListener,
    KtUtils.OnPostExecute<Intent?>, OnFailureListener, WebShareProcessor.OnShareCallback,
    AsyncPhotoChooseProcessor.Callback, Continuation<Any?, Any?>, ActivityResultCallback<Map<String, Boolean>>,
    ConfigurationChangeListener.Callback {
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        SdVideoActivity.onFragmentResult(target as SdVideoActivity?, argument as FragmentManager?, requestKey, result)
    }

    override fun onActivityResult(result: Map<String, Boolean>) {
        target as WebShareProcessor
        val stickerData = argument as ByteArray?
        if (!target.host.isFragmentAttached() && PermissionHelper.preferencesName(result) && target.sessionId != -1.0) {
            target.saveAndShare(stickerData)
        }
    }

    override fun onClosed() {
        val ad: Ad = target as WebInterstitialAd
        val callback = argument as InterstitialAd.Callback
        // The next ad load is requested before the wrapped callback hears onClosed.
        ad.requestLoad()
        callback.onClosed()
    }

    override fun onShared() {
        target as WebShareProcessor
        val item = argument as AppShareItem?
        target.reportShared(item)
    }

    override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
        val wrapper = target as BillingWrapper
        val activity = argument as FragmentActivity?
        val context = wrapper.context
        // With a dead context only the in-progress flag is cleared; no error is shown.
        if (UtilsCommon.isContextDead(context)) {
            wrapper.setInProgress(false)
        } else {
            val responseCode = result.responseCode
            // Code 0 with a non-empty list starts a purchase. Any other code, or a null or empty
            // list, shows the error; in that case code 0 is still formatted into the message.
            if (responseCode == 0 && !UtilsCommon.isEmpty(list)) {
                val billingClient: BillingClient? = wrapper.billingClient
                // Without a billing client the flow ends quietly, with only the in-progress flag
                // cleared.
                if (billingClient == null) {
                    wrapper.setInProgress(false)
                } else {
                    // Only the first returned entry is used. It is cached under its productId.
                    val details = list!![0] as SkuDetails
                    BillingWrapper.skuDetailsCache.put(details.sku, details)
                    val builder = BillingFlowParams.newBuilder()
                    builder.setObfuscatedAccountId(GDPRChecker.getAccountId(context))
                    builder.setSkuDetails(details)
                    val params = builder.build()
                    billingClient.launchBillingFlow(activity, params)
                }
            } else {
                wrapper.purchasing = false
                wrapper.showError(
                    context.getString(R.string.inapp_error_purchasing, BillingWrapper.responseCodeToString(responseCode))
                )
                wrapper.setInProgress(false)
            }
        }
    }

    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            0 -> {
                val handler = target as ConfigFetchHandler
                val fetchTime = argument as Date
                if (task.isSuccessful) {
                    val metadata: ConfigMetadataClient = handler.h
                    // Status and fetch time are written in one apply inside the lock on
                    // metadata.b.
                    synchronized(metadata.b) {
                        metadata.a.edit().putInt("last_fetch_status", -1)
                            .putLong("last_fetch_time_in_millis", fetchTime.time)
                            .apply()
                    }
                } else {
                    val exception = task.exception
                    // A failed task with no exception records nothing. Throttling is handled apart
                    // from other failures. The original task is returned either way.
                    if (exception != null) {
                        if (exception is FirebaseRemoteConfigFetchThrottledException) {
                            handler.h.g()
                        } else {
                            handler.h.f()
                        }
                    }
                }
                return task
            }
            1 -> {
                val handler = target as ConfigFetchHandler
                @Suppress("UNCHECKED_CAST")
                val headers = argument as Map<String, String>
                return handler.b(0L, task, headers)
            }
            else -> return handleRealtimeConnection()
        }
    }

    /**
     * Has three exits: IOException, any other Throwable, and normal return. Each one releases the
     * connection and calls i(false), then makes the same retry-or-error decision. An IOException
     * resolves to a null result, while any other Throwable is rethrown after the cleanup.
     */
    private fun handleRealtimeConnection(): Task<Void?> {
        target as ConfigRealtimeHttpClient
        val client = argument as Task<*>
        var connection: HttpURLConnection? = null
        var responseCode: Int? = null
        try {
            // A failed connection task is turned into an IOException so it goes through the
            // IOException cleanup path.
            if (!client.isSuccessful) {
                throw IOException(client.exception)
            }
            target.i(true)
            connection = client.result as HttpURLConnection
            responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                synchronized(target) { target.c = 8 }
                target.o.e(0, ConfigMetadataClient.f)
                val config: ConfigAutoFetch = target.k(connection)
                val configConnection = config.b
                if (configConnection != null) {
                    // Read errors on the update stream are ignored; the connection is disconnected
                    // either way.
                    try {
                        val stream: InputStream = configConnection.inputStream
                        config.b(stream)
                        stream.close()
                    } catch (ignored: IOException) {
                    } finally {
                        configConnection.disconnect()
                    }
                }
            }
        } catch (ie: IOException) {
            ConfigRealtimeHttpClient.b(connection)
            target.i(false)
            // A null responseCode means the failure came before a status was read, and it counts
            // as retryable. Non-null codes are retryable only when ConfigRealtimeHttpClient.d
            // accepts them.
            val retryable = responseCode == null || ConfigRealtimeHttpClient.d(responseCode)
            if (retryable) {
                target.l(Date(target.n.currentTimeMillis()))
            }
            // A 200 followed by an IOException while reading still ends at h(), not as a reported
            // error.
            if (retryable || responseCode == HttpURLConnection.HTTP_OK) {
                target.h()
            } else {
                var errorMessage = String.format(
                    "Unable to connect to the server. Try again in a few minutes. HTTP status code: %d",
                    responseCode
                )
                // For 403 the formatted message is replaced by text read from the error stream.
                // connection is non-null here, because responseCode is assigned only after
                // connection.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    errorMessage = ConfigRealtimeHttpClient.f(connection!!.errorStream)
                }
                // responseCode is non-null here, since a null code counts as retryable and never
                // reaches this branch.
                target.g(
                    FirebaseRemoteConfigServerException(
                        responseCode!!,
                        errorMessage,
                        FirebaseRemoteConfigException.Code.CONFIG_UPDATE_STREAM_ERROR
                    )
                )
            }
            return Tasks.forResult(null)
        } catch (t: Throwable) {
            ConfigRealtimeHttpClient.b(connection)
            target.i(false)
            val retryable = responseCode == null || ConfigRealtimeHttpClient.d(responseCode)
            if (retryable) {
                target.l(Date(target.n.currentTimeMillis()))
            }
            if (!retryable && responseCode != HttpURLConnection.HTTP_OK) {
                var errorMessage = String.format(
                    "Unable to connect to the server. Try again in a few minutes. HTTP status code: %d",
                    responseCode
                )
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    errorMessage = ConfigRealtimeHttpClient.f(connection!!.errorStream)
                }
                target.g(
                    FirebaseRemoteConfigServerException(
                        responseCode!!,
                        errorMessage,
                        FirebaseRemoteConfigException.Code.CONFIG_UPDATE_STREAM_ERROR
                    )
                )
            } else {
                target.h()
            }
            throw t
        }

        ConfigRealtimeHttpClient.b(connection)
        target.i(false)
        // On this path responseCode was always read from the connection, so it is non-null.
        val retryable = ConfigRealtimeHttpClient.d(responseCode)
        if (retryable) {
            target.l(Date(target.n.currentTimeMillis()))
        }
        if (!retryable && responseCode != HttpURLConnection.HTTP_OK) {
            var errorMessage = String.format(
                "Unable to connect to the server. Try again in a few minutes. HTTP status code: %d",
                responseCode
            )
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                val errorRespStream = connection!!.errorStream
                errorMessage = ConfigRealtimeHttpClient.f(errorRespStream)
            }
            target.g(
                FirebaseRemoteConfigServerException(
                    responseCode!!,
                    errorMessage,
                    FirebaseRemoteConfigException.Code.CONFIG_UPDATE_STREAM_ERROR
                )
            )
            return Tasks.forResult(null)
        }
        target.h()
        return Tasks.forResult(null)
    }

    override fun onItemClick(viewHolder: RecyclerView.ViewHolder, view: View) {
        when (kind) {
            9 -> {
                val set = target as MutableList<AppShareItem?>?
                AppShareItem.handleItemClick(
                    set,
                    argument as AppShareItem.OnAltClickListener?,
                    viewHolder,
                    view
                )
            }
            14 -> {
                WANewStickersActivity.animateBounce(
                    target as WANewStickersActivity?,
                    argument as View?
                )
            }
            else -> {
                // Clicks are ignored for a dead fragment, a foreign holder type, a holder with no
                // adapter position, or while the start lock is active.
                target as SNDStickersResultFragment
                val context = argument as Context?
                if (UtilsCommon.isFragmentDead(target) ||
                    viewHolder !is SNDStickerAdapter.WAStickerHolder ||
                    viewHolder.adapterPosition == RecyclerView.NO_POSITION ||
                    target.isLockedStartNextActivity()
                ) {
                    return
                }
                val recyclerView = target.recyclerView
                val groupAdapter = recyclerView.adapter as GroupRecyclerViewAdapter?
                    ?: return
                // A global position resolves to a sub-adapter and a local position. Any missing
                // link, or a non-sticker sub-adapter, ends the click silently.
                val position = groupAdapter.getPositionInfo(viewHolder.adapterPosition)
                    ?: return
                val subAdapter = position.adapter
                if (subAdapter !is SNDStickerAdapter) {
                    return
                }

                val stickerImage = subAdapter.getItem(position.localPosition)
                    ?: return
                val uri = stickerImage.uri

                if (UtilsCommon.isEmpty(uri)) {
                    return
                }

                // The lock time is refreshed before sending, ahead of the
                // isLockedStartNextActivity check on later clicks.
                target.updateLockTime()
                val sender = SNDStickerSender()
                sender.send(context, target, uri, stickerImage.comboId)
            }
        }
    }

    override fun onFailure(exception: Exception) {
        target as AppCompatActivity
        val callback = argument as AppVersionChecker.Callback?
        AnalyticsEvent.logAppUpdateCheckResult(target, null, "check_failed")
        // A non-null callback must also implement ActivityResultHandler, or the cast throws.
        if (callback != null) {
            (callback as ActivityResultHandler).onBlockedVersionResult(false)
        }
    }

    override fun onResult(intent: Intent?) {
        target as ShortcutActivity
        val handler = argument as Handler
        // The job reference and every pending handler message are cleared before navigating, so
        // nothing queued runs afterwards.
        target.feelingLuckyJob = null
        handler.removeCallbacksAndMessages(null)
        if (intent != null) {
            val newStack = TaskStackBuilder.create(target)
            newStack.addNextIntent(MainActivity.createIntent(target))
            newStack.addNextIntent(intent)
            newStack.startActivities()
        } else {
            target.startActivity(MainActivity.createIntent(target))
        }
        // Runs on both paths, whether or not an intent was produced.
        target.finish()
    }

    override fun onResult(model: CropNRotateModel?, error: Throwable?) {
        val imageUri = argument as Uri?
        CameraPhotoChooserActivity.onUploadResult(target as CameraPhotoChooserActivity?, imageUri, model, error)
    }

    fun refreshDollState() {
        target as DollViewModel
        argument as Settings.Doll.Style?
        if (target.currentStyle !== argument) {
            return
        }
        val variants = DollProcessor.buildVariantResources(
            argument,
            target.styleResultCache
        )
        target.variantResources.postValue(DollResourcesState.ok(variants))
    }
}

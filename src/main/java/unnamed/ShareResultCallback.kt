/*
 * Completes a Facebook share dialog call when its activity result comes back for the given request
 * code. It matches the result's call ID against AppCall's current pending call, finishes that
 * call, deletes its attachment directory, and reports cancel, error or success to the share result
 * processor. The NativeProtocol and AppCall reads below go through CrashShieldHandler, so a class
 * flagged as crashing yields null instead of throwing. The return value is true only when a
 * matching pending call was found.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import com.facebook.FacebookException
import com.facebook.FacebookOperationCanceledException
import com.facebook.internal.AppCall
import com.facebook.internal.CallbackManagerImpl
import com.facebook.internal.NativeAppCallAttachmentStore
import com.facebook.internal.NativeProtocol
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import com.facebook.share.internal.ShareInternalUtility

class ShareResultCallback(
    private val requestCode: Int
) : CallbackManagerImpl.Callback {
    override fun onActivityResult(resultCode: Int, data: Intent?): Boolean {
        val processor = ShareInternalUtility.getShareResultProcessor(null)

        val callId = NativeProtocol.getCallIdFromIntent(data)
        // Take the pending call only if it matches this result
        val appCall: AppCall? = if (callId != null) {
            val companion = AppCall.Companion
            // The read, the match and finishPendingCall all run under one lock on
            // AppCall.Companion, so the pending call cannot change between the check and its
            // release.
            synchronized(companion) {
                val pendingCall: AppCall? =
                    if (!CrashShieldHandler.isObjectCrashing(AppCall::class.java)) {
                        try {
                            AppCall.currentPendingCall
                        } catch (t: Throwable) {
                            CrashShieldHandler.handleThrowable(t, AppCall::class.java)
                            null
                        }
                    } else null
                // Both the call ID and the request code must match. For example, a result with a
                // matching call ID for request code 200, while this callback holds 100, leaves the
                // pending call in place and returns false.
                if (pendingCall != null && pendingCall.callId == callId && pendingCall.requestCode == requestCode) {
                    companion.finishPendingCall(callId, requestCode)
                    pendingCall
                } else null
            }
        } else null

        var handled = false

        if (appCall != null) {
            val file = NativeAppCallAttachmentStore.getAttachmentsDirectoryForCall(
                appCall.callId,
                false
            )
            // Attachments are removed before the outcome is reported, whatever that outcome is; a
            // null directory is skipped.
            file?.deleteRecursively()

            val exception: FacebookException? = data?.let {
                val bundle =
                    if (!CrashShieldHandler.isObjectCrashing(NativeProtocol::class.java)) {
                        try {
                            // For an error result, the error bundle from the bridge arguments is
                            // used, falling back to all extras when there are no bridge arguments;
                            // a non-error result passes null.
                            if (NativeProtocol.isErrorResult(it)) {
                                val result = NativeProtocol.getBridgeArgumentsFromIntent(it)
                                if (result != null) result.getBundle("error") else it.extras
                            } else null
                        } catch (t: Throwable) {
                            CrashShieldHandler.handleThrowable(
                                t,
                                NativeProtocol::class.java
                            )
                            null
                        }
                    } else null
                NativeProtocol.getExceptionFromErrorData(bundle)
            }

            if (exception != null) {
                // A cancellation exception is reported through onCancel rather than onError.
                if (exception is FacebookOperationCanceledException) {
                    processor.onCancel(appCall)
                } else {
                    processor.onError(appCall, exception)
                }
            } else {
                val extras = data?.let {
                    if (!CrashShieldHandler.isObjectCrashing(NativeProtocol::class.java)) {
                        try {
                            val protocolVersion =
                                it.getIntExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, 0)
                            val extras_ = it.extras
                            // When the protocol version is compatible with bucketed intents and
                            // extras exist, the RESULT_ARGS bundle inside them is passed on.
                            // Otherwise the raw extras are passed, or null when data itself is
                            // null.
                            if (NativeProtocol.isVersionCompatibleWithBucketedIntent(protocolVersion)
                                && extras_ != null
                            ) {
                                extras_.getBundle("com.facebook.platform.protocol.RESULT_ARGS")
                            } else extras_
                        } catch (t: Throwable) {
                            CrashShieldHandler.handleThrowable(
                                t,
                                NativeProtocol::class.java
                            )
                            null
                        }
                    } else null
                }
                processor.onSuccess(appCall, extras)
            }
            // This is reached only after a matched call has been reported to the processor,
            // whichever branch ran.
            handled = true
        }
        return handled
    }
}

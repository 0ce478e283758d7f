package com.norvenia.photolab.utils

import android.net.Uri
import android.os.Build
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.norvenia.photolab.exceptions.ExternalStorageAbsent
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class KtUtils {
    companion object {
        private val TAG = tagOf(KtUtils::class)

        /**
         * Formats instants in UTC whatever the device zone.
         */
        val utcFormatter: DateTimeFormatter =
            DateTimeFormatter.k.withZone(ZoneId.of("UTC"))

        /**
         * Read once on first access. Callers use .value.
         */
        val isHuawei = lazy { "Huawei".equals(Build.MANUFACTURER, ignoreCase = true) }

        fun tagOf(kClass: KClass<*>): String = UtilsCommon.getTag(kClass.java.simpleName)

        fun <T : Any> collectFromUi(
            lifecycleOwner: LifecycleOwner,
            flow: Flow<T>,
            collector: (T) -> Unit
        ) {
            // Main.immediate skips the extra dispatch when already on the main thread.
            lifecycleOwner.lifecycleScope.launch(Dispatchers.Main.immediate) {
                // Collection is cancelled below STARTED and restarted from scratch on each return,
                // so a cold flow emits again.
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    flow.collect(collector)
                }
            }
        }

        // Binds the arguments, producing a suspend function without parameters
        fun <P1, P2, R> suspendFun(func: suspend (P1, P2) -> R, p1: P1, p2: P2): suspend () -> R =
            { func(p1, p2) }

        fun <P1, R> suspendFun(p1: P1, func: suspend (P1) -> R): suspend () -> R = { func(p1) }

        // The callback runs on the worker thread if asyncCallback is set, otherwise on the main thread
        @JvmStatic
        @JvmOverloads
        fun <T> callSuspended(
            suspendFunc: suspend () -> T,
            callback: OnPostExecute<T>? = null,
            asyncCallback: Boolean = false
        ) {
            // GlobalScope is bound to no lifecycle, so the work and callback still run after the
            // caller is gone.
            GlobalScope.launch(Dispatchers.Default) {
                val result = suspendFunc()
                callback?.let {
                    if (asyncCallback) {
                        it.onResult(result)
                    } else {
                        withContext(Dispatchers.Main) {
                            it.onResult(result)
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun <T> executeAsync(
            name: String,
            ownerForUI: LifecycleOwner?,
            doInBackground: () -> T,
            onPostExecute: OnPostExecute<T>
        ): Job {
            // With an owner, the job is cancelled when the owner is destroyed and onPostExecute is
            // skipped. Without one it always runs to the end.
            val coroutineScope = ownerForUI?.lifecycleScope ?: GlobalScope
            return coroutineScope.launch(Dispatchers.Default + CoroutineName(name)) {
                val bgData = doInBackground()
                withContext(Dispatchers.Main) {
                    onPostExecute.onResult(bgData)
                }
            }
        }

        @JvmStatic
        fun launch(runnable: Runnable) {
            GlobalScope.launch(Dispatchers.Default) {
                runnable.run()
            }
        }

        @JvmStatic
        fun <T> runSuspendedBlocking(suspendFunc: suspend () -> T): T {
            // Blocks the calling thread until suspendFunc returns.
            return runBlocking { suspendFunc() }
        }

        fun checkFileExistsOnResume(
            lifecycleOwner: LifecycleOwner,
            uri: Uri,
            onResult: OnPostExecute<Throwable?>
        ) {
            lifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Runs again each time the owner returns to STARTED, so a file deleted while
                    // in the background is reported on return. Missing storage gives
                    // ExternalStorageAbsent, otherwise FileNotFoundException.
                    val ex: IOException? = withContext(Dispatchers.IO) {
                        if (File(uri.path).isFile) null
                        else if (UtilsCommon.isExternalStorageAvailable()) FileNotFoundException() else ExternalStorageAbsent()
                    }
                    onResult.onResult(ex)
                }
            }
        }
    }

    fun interface OnPostExecute<in T> {

        @MainThread
        fun onResult(r: T)

    }

}

/*
 * Shared helpers for coroutine launching, background work with result callbacks, awaiting
 * LiveData, reading ad load errors, locating menu items, localized strings and null-tolerant
 * checks on text, collections and arrays. Most KtUtils functions start work on
 * Dispatchers.Default, in a lifecycle scope or GlobalScope, and deliver the result through
 * OnPostExecute. By default that delivery first switches to the main thread. The launchUi
 * extensions hold a block until a lifecycle reaches a given state, then run it either once or on
 * every re-entry. The only shared state is the lazy isHuawei flag.
 */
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
import android.content.Context
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.view.Menu
import android.view.MenuItem
import androidx.activity.ComponentActivity
import androidx.annotation.IntRange
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.withStateAtLeast
import com.google.android.gms.ads.LoadAdError
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import kotlinx.coroutines.suspendCancellableCoroutine

class KtUtils {
    companion object {
        private val TAG = tagOf(KtUtils::class)

        /**
         * The zone override lets instants be formatted too, as UTC local date-time text with no
         * offset suffix.
         */
        val utcFormatter: DateTimeFormatter =
            DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.of("UTC"))

        /**
         * Lazy, so Build.MANUFACTURER is read once, on the first .value access.
         */
        val isHuawei = lazy { "Huawei".equals(Build.MANUFACTURER, ignoreCase = true) }

        fun tagOf(kClass: KClass<*>): String = UtilsCommon.getTag(kClass.java.simpleName)

        fun getTag(kClass: KClass<*>): String = tagOf(kClass)

        fun <T : Any> collectFromUi(
            lifecycleOwner: LifecycleOwner,
            flow: Flow<T>,
            collector: (T) -> Unit
        ) {
            // Main.immediate runs at once when the caller is already on the main thread, without a
            // re-dispatch.
            lifecycleOwner.lifecycleScope.launch(Dispatchers.Main.immediate) {
                // Collection is cancelled when the owner drops below STARTED and the flow is
                // collected again from the start each time it is started again.
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    flow.collect(collector)
                }
            }
        }

        // Binds the arguments, producing a suspend function without parameters
        fun <P1, P2, R> suspendFun(func: suspend (P1, P2) -> R, p1: P1, p2: P2): suspend () -> R =
            { func(p1, p2) }

        /**
         * The parameter order is the reverse of the two-argument overload: the argument comes
         * first, the function second.
         */
        fun <P1, R> suspendFun(p1: P1, func: suspend (P1) -> R): suspend () -> R = { func(p1) }

        // The callback runs on the worker thread if asyncCallback is set, otherwise on the main thread
        @JvmStatic
        @JvmOverloads
        fun <T> callSuspended(
            suspendFunc: suspend () -> T,
            callback: OnPostExecute<T>? = null,
            asyncCallback: Boolean = false
        ) {
            // GlobalScope ties the work to no lifecycle, so it keeps running after screens close;
            // if suspendFunc throws, the callback is not called.
            GlobalScope.launch(Dispatchers.Default) {
                val result = suspendFunc()
                callback?.let {
                    if (asyncCallback) {
                        it.onResult(result)
                    } else {
                        // Switching to Main honours the @MainThread contract of OnPostExecute.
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
            // then skipped; with null it always runs to the end.
            val coroutineScope = ownerForUI?.lifecycleScope ?: GlobalScope
            return coroutineScope.launch(Dispatchers.Default + CoroutineName(name)) {
                // In this overload an exception here ends the coroutine and the callback never
                // runs.
                val bgData = doInBackground()
                withContext(Dispatchers.Main) {
                    onPostExecute.onResult(bgData)
                }
            }
        }

        // Same as above, but an exception thrown by doInBackground reaches the callback as its
        // second argument, with a null result.
        @JvmStatic
        fun <T> executeAsync(
            name: String,
            ownerForUI: LifecycleOwner?,
            doInBackground: () -> T,
            onPostExecute: (T?, Exception?) -> Unit
        ): Job = executeAsync<Pair<T?, Exception?>>(name, ownerForUI, {
            // Only Exception is caught, so Errors still escape; for example an IOException gives
            // the callback (null, that exception).
            try {
                Pair(doInBackground(), null)
            } catch (e: Exception) {
                Pair(null, e)
            }
        }, OnPostExecute { onPostExecute(it.first, it.second) })

        @JvmStatic
        fun launch(runnable: Runnable) {
            GlobalScope.launch(Dispatchers.Default) {
                runnable.run()
            }
        }

        @JvmStatic
        fun <T> runSuspendedBlocking(suspendFunc: suspend () -> T): T {
            // Blocks the calling thread until suspendFunc completes, so a call from the main
            // thread freezes the UI for that long.
            return runBlocking { suspendFunc() }
        }

        // True when the uri's path names an existing regular file
        @JvmStatic
        fun isLocalUriExist(uri: Uri?): Boolean = uri?.path?.let { File(it).isFile } ?: false

        fun checkFileExistsOnResume(
            lifecycleOwner: LifecycleOwner,
            uri: Uri,
            onResult: OnPostExecute<Throwable?>
        ) {
            // Each time the owner reaches STARTED, the check runs again on the IO dispatcher.
            lifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    val ex: IOException? = withContext(Dispatchers.IO) {
                        // Gives null when the file exists, FileNotFoundException when storage is
                        // available but the file is missing, and ExternalStorageAbsent otherwise.
                        if (File(uri.path).isFile) null
                        else if (UtilsCommon.isExternalStorageAvailable()) FileNotFoundException() else ExternalStorageAbsent()
                    }
                    onResult.onResult(ex)
                }
            }
        }
    }

    /**
     * As a fun interface it can be built from a Kotlin lambda; `in T` lets a callback for a
     * supertype accept a subtype's result.
     */
    fun interface OnPostExecute<in T> {

        @MainThread
        fun onResult(r: T)

    }

}

/**
 * Waits on the main thread for the next value posted to the [LiveData], and returns it.
 *
 * Null [LiveData] values are passed on to the caller.
 */
suspend fun <T> LiveData<T>.await(): T {
    // LiveData only allows observers to be added and removed on the main thread, hence the switch.
    return withContext(Dispatchers.Main.immediate) {
        suspendCancellableCoroutine { continuation ->
            val observer = object : Observer<T> {
                override fun onChanged(value: T) {
                    // The observer removes itself before resuming, so only one value is delivered.
                    removeObserver(this)
                    continuation.resume(value, onCancellation = {})
                }
            }

            // When the LiveData already holds a value, observeForever hands it over immediately,
            // so that value is returned without waiting.
            observeForever(observer)

            // On cancellation the observer is removed so it does not outlive the caller.
            continuation.invokeOnCancellation {
                removeObserver(observer)
            }
        }

    }
}

/**
 * Gives the code and message of the adapter response's error only when there is exactly one
 * adapter response and nothing along the way is null; otherwise it gives (null, the error's own
 * text).
 */
val LoadAdError.loadErrorInfo: Pair<Int?, String?>
    get() {
        val info = responseInfo
        if (info != null) {
            val list = info.adapterResponses
            if (list != null && list.size == 1) {
                val item = list[0]
                if (item != null) {
                    val adError = item.adError
                    if (adError != null) {
                        return Pair(adError.code, adError.message)
                    }
                }
            }
        }

        return Pair(null, "$this")
    }

/**
 * Counts only visible, enabled items and flattens submenus, so a submenu's parent item takes no
 * position but its children do; for a menu [A, Sub{B, C}, D], D is at 3. After a submenu that does
 * not hold the item, the offset advances by the submenu's full size(). Returns -1 if the item is
 * not found.
 */
fun Menu.getMenuItemPosition(menuItem: MenuItem): Int {
    val size = size()
    var newOffset = 0
    for (index in 0 until size) {
        val item = getItem(index)

        if (!item.isVisible || !item.isEnabled) continue

        val subMenu = item.subMenu
        if (item.hasSubMenu() && subMenu != null) {
            val newPosition = subMenu.getMenuItemPosition(menuItem)
            if (newPosition >= 0) return newOffset + newPosition
            newOffset += subMenu.size()
        } else {
            if (menuItem.itemId == item.itemId) return newOffset
            newOffset++
        }
    }
    return -1
}

fun Context.getLocalizedString(requestedLocale: Locale, resId: Int): String {
    // A copy is made so the context's own configuration is left unchanged.
    val config = Configuration(resources.configuration)
    config.setLocale(requestedLocale)
    return createConfigurationContext(config).getText(resId).toString()
}

fun isValidActivityInfo(info: ResolveInfo?): Boolean {
    // Needs both a package name and a class name; a null info gives false.
    return isNotEmpty(info?.activityInfo?.packageName) && isNotEmpty(info?.activityInfo?.name)
}

fun <T> isNullOrEmpty(collection: Collection<T>?): Boolean =
    collection == null || collection.isEmpty()

fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean =
    !isNullOrEmpty(this)

inline fun String.toLowerCaseUs(): String =
    lowercase(Locale.US)

inline fun isNotBlank(a: CharSequence?): Boolean =
    !a.isNullOrBlank()

/**
 * Strings no longer than length, and null, come back unchanged; truncate(3, "abcdef") gives "abc".
 */
fun truncate(@IntRange(from = 0) length: Int, s: String?): String? =
    if (s == null || s.length <= length) s else s.substring(0, length)

fun isNotEmpty(a: CharSequence?): Boolean = !a.isNullOrEmpty()

/**
 * The same tests as receivers, for nullable text: false for null.
 */
@OptIn(ExperimentalContracts::class)
@JvmName("isNotBlankText")
fun CharSequence?.isNotBlank(): Boolean {
    // The contract lets callers use the receiver as non-null after a true result.
    contract {
        returns(true) implies (this@isNotBlank != null)
    }
    return !isNullOrBlank()
}

@OptIn(ExperimentalContracts::class)
@JvmName("isNotEmptyText")
fun CharSequence?.isNotEmpty(): Boolean {
    contract {
        returns(true) implies (this@isNotEmpty != null)
    }
    return !isNullOrEmpty()
}

/**
 * Trims and lower-cases (Locale.US), for comparisons that ignore case and surrounding blanks.
 */
fun normalize(s: String): String = s.trim().lowercase(Locale.US)

@OptIn(ExperimentalContracts::class)
fun <T>  Array<T>?.isNotEmptyArray(): Boolean {
    contract {
        returns(true) implies (this@isNotEmptyArray != null)
    }
    // Null and zero-length arrays both give false.
    return this != null && isNotEmpty()
}

//<editor-fold desc="Coroutine Extension">
fun ComponentActivity.launchUi(
    state: Lifecycle.State,
    repeatOnLifecycle: Boolean,
    block: () -> Unit
) {
    lifecycleScope.launch(Dispatchers.Main.immediate) {
        // When repeating, the block runs every time the state is reached. Otherwise
        // withStateAtLeast waits for the state and runs the block once.
        if (repeatOnLifecycle) {
            this@launchUi.repeatOnLifecycle(state) {
                block()
            }
        } else {
            lifecycle.withStateAtLeast(state, block)
        }
    }
}

fun Fragment.launchUi(
    state: Lifecycle.State,
    block: () -> Unit,
    repeatOnLifecycle: Boolean,
) {
    // Kept so code inside the observer can refer to the fragment rather than the observer object.
    val outerFragmentScope = this
    lifecycleScope.launch(Dispatchers.Main.immediate) {
        val observer = object : Observer<LifecycleOwner> {
            // invoked and the self-removal below keep a one-shot block from running again for
            // later views.
            val invoked = AtomicBoolean(false)
            val invokeBlockOnce: () -> Unit = {
                if (!invoked.getAndSet(true)) {
                    viewLifecycleOwnerLiveData.removeObserver(this)
                    block()
                }
            }

            override fun onChanged(value: LifecycleOwner) {
                // Launched in each new view's scope, so the work is cancelled when that view is
                // destroyed.
                value.lifecycleScope.launch(Dispatchers.Main) {
                    if (repeatOnLifecycle) {
                        // The state is measured on the fragment's lifecycle, not the view's.
                        outerFragmentScope.repeatOnLifecycle(state) {
                            block()
                        }
                    } else {
                        // Runs the block only once across view lifecycles
                        outerFragmentScope.lifecycle.withStateAtLeast(state, invokeBlockOnce)
                    }
                }
            }
        }
        // Observed with the fragment as owner, so each view lifecycle the fragment creates reaches
        // onChanged.
        viewLifecycleOwnerLiveData.observe(outerFragmentScope, observer)
    }
}
//</editor-fold>

//<editor-fold desc="Extension">
fun <T> Throwable.toFailureResult(): Result<T> {
    // T is free so a Throwable can become a failure of any Result type.
    return Result.failure(this)
}

fun <T> T.toSuccessResult(): Result<T> = Result.success(this)
//</editor-fold>

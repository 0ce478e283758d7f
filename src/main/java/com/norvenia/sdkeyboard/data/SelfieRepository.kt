/*
 * Keeps the selfie keyboard's data in a Room database and talks to the selfie API and to OpeApi to
 * fill it. requestPreviews stores input selfies, posts them to the preview endpoint and writes the
 * returned previews as packs in one transaction. preloadPacksBuffer and onPackShowed keep each
 * selfie's pack buffer topped up, and requestFullsize asks for a fullsize result, polls for it,
 * downloads it and stores its paths. getPackMap turns pro state, the shared `state` and DAO
 * observation into Packs through buildPacks. `state` records the last requestPreviews error, which
 * buildPacks shows as an error pack.
 */
package com.norvenia.sdkeyboard.data

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.room.withTransaction
import com.norvenia.photo.opeapi.OpeApi
import com.norvenia.photolab.exceptions.CouldNotOpenImageException
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sdkeyboard.SelfieClient
import com.norvenia.photolab.sdkeyboard.SelfieClient.SelfieAPI.FullsizeRequest
import com.norvenia.photolab.sdkeyboard.SelfieClient.SelfieAPI.InPhoto
import com.norvenia.photolab.sdkeyboard.SelfieClient.SelfieAPI.PreviewRequest
import com.norvenia.photolab.sdkeyboard.data.FilledPack
import com.norvenia.photolab.sdkeyboard.data.Packs
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import com.norvenia.stickers.utils.FileExtension
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.BufferedInputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

class SelfieRepository(private val context: Context) {

    companion object : SingletonHolder1<SelfieRepository, Context>(::SelfieRepository) {
        private val TAG = KtUtils.tagOf(SelfieRepository::class)
    }

    private val database = SdKbdRoomDatabase.getDatabase(context)
    val dao = database.selfieDao()
    private val api = SelfieClient.getInstance(context).api

    val selfies = dao.observeSelected()
    /**
     * Starts as success(true), becomes error when requestPreviews fails and is reset at the next
     * call; getPackMap switchMaps on it, so each change rebuilds the packs.
     */
    private val state = MutableLiveData(StatedData.success(true))
    /**
     * Serialises preloadPacksBuffer, so two overlapping calls cannot both read the same buffer
     * counts and request the same previews twice.
     */
    private val mutex = Mutex()

    /** The pro state: the stored one first, then each change BillingWrapper publishes. */
    val proState: LiveData<Boolean?> = BillingWrapper.eventFlow.onStart { emit(BillingWrapper.loadProState(context)) }.asLiveData()

    init {
        dao.observeProcessed()
    }

    // region requestPreviews
    suspend fun requestPreviews(input: ArrayList<Int>): Boolean {
        try {
            // A stored error is cleared before a new attempt; postValue applies it later on the
            // main thread, not at once.
            val state = state.value
            if (state?.state == StatedData.State.ERROR) {
                this.state.postValue(StatedData.success(true))
            }

            // The result maps each stored Selfie to its variations; an empty map raises
            // IllegalStateException via error(), which the catch below turns into an error state
            // and false.
            val insertResult = dao.insertSelfies(input)
            if (insertResult.isEmpty()) error("Input is empty")

            val inputs = ArrayList<InPhoto>(5)
            val inputMap = HashMap<Int, Selfie>(insertResult.size)
            val logParamsMap = HashMap<Int, List<String>>(insertResult.size)
            // The position of each key becomes the index sent to the server, and inputMap maps the
            // preview's index back to its Selfie.
            insertResult.keys.forEachIndexed { index, selfie ->
                val variations = insertResult[selfie]?.map { it.param } ?: emptyList()
                logParamsMap[index] = variations
                inputMap[index] = selfie
                inputs.add(InPhoto(selfie.descriptor, variations))
            }

            // Read once per request and stored as Pack.isLocal for every pack this call creates.
            val isPro = BillingWrapper.loadProState(context)
            val url = Settings.getSdKeyboardApiUrl(context, "https://keyboard-api.example/api/generate")
            val response = api.getPreviews(url!!, PreviewRequest(data = inputs))
                .execute()
            if (response.isSuccessful) {
                val list = response.body()!!
                val result = ArrayList<ProcessedSelfie>()
                val generateTime = System.currentTimeMillis()
                val packIdMap = HashMap<Int, Int>(insertResult.size)
                // Packs and their processed selfies commit together, so a failure part way leaves
                // no pack without previews.
                database.withTransaction {
                    for (preview in list) {
                        // A preview whose index was not sent is skipped.
                        val selfies = inputMap[preview.index] ?: continue
                        // One pack per input index: the first preview for an index inserts a Pack
                        // and caches its id, and later ones reuse it. For example, previews with
                        // indexes 0, 0 and 1 give two packs and three rows.
                        val packId = packIdMap[preview.index]
                            ?: dao.insertPack(
                                Pack(
                                    generatedTime = generateTime,
                                    selfieHash = selfies.descriptorHash,
                                    isLocal = isPro
                                )
                            ).toInt().also { packIdMap[preview.index] = it }
                        result.add(
                            ProcessedSelfie(
                                previewUrl = preview.url,
                                param = preview.params,
                                packId = packId
                            )
                        )
                    }
                    dao.updateAll(result)
                }

                return true
            }

            val msg = ErrorHandler.getErrorMessage(response)
            val raw = response.raw()
            throw HttpException(raw.code, if (TextUtils.isEmpty(msg)) raw.message else msg)
        } catch (ignore: CancellationException) {
            throw ignore
        } catch (t: Throwable) {
            Log.w(TAG, "requestPreviews", t)
            this.state.postValue(StatedData.error(t))
        }
        return false
    }
    // endregion

    @WorkerThread
    private suspend fun downloadResult(uri: Uri): File {
        // Allows three attempts: failures at 2 and 1 decrement the count, and a failure at 0
        // rethrows the last error.
        var maxRetries = 2
        while (maxRetries > -1) {
            try {
                coroutineContext.ensureActive()
                return downloadFile(uri)
            } catch (t: Throwable) {
                Log.w(TAG, "retry count $maxRetries", t)
                if (maxRetries <= 0) throw t
                maxRetries--
            }
        }
        throw IllegalStateException()
    }

    // region getResultUri
    @WorkerThread
    private suspend fun getResultUri(resultUrl: String): Uri? {
        // Polls every 500 ms for up to 30 s of uptime, reusing one Bundle, and returns null on
        // timeout; delay lets cancellation stop the loop.
        val opeApi = OpeApi(context, "")
        val start = SystemClock.uptimeMillis()
        val bundle = Bundle()
        while (SystemClock.uptimeMillis() - start < 30000L) {
            val resultUri =
                opeApi.getResult(context, resultUrl, bundle)
            if (resultUri != null) return resultUri
            delay(500L)
        }
        return null
    }
    // endregion

    // region downloadFile
    @WorkerThread
    private fun downloadFile(uri: Uri): File {
        val request = Request.Builder()
            .url(uri.toString())
            .build()
        OkHttpUtils.getClient(context).newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body!!
                BufferedInputStream(body.byteStream()).use { inps ->
                    val ext = FileExtension.guessFileExtension(uri, body.contentType())
                    // A random UUID name plus the extension guessed from the URI and content type
                    // keeps concurrent downloads apart.
                    val file = File(UtilsCommon.getStorageDir(context), "sdkbd_${UUID.randomUUID()}$ext")

                    // Writing to a .tmp sibling and renaming it means a partial download never
                    // appears under the final name; a failed rename throws
                    // CouldNotOpenImageException.
                    val tempFile = File("${file.absoluteFile}.tmp")
                    UtilsCommon.copyToFile(inps, tempFile)

                    if (!tempFile.renameTo(file)) throw CouldNotOpenImageException()
                    return file
                }
            }
            // Any non-success status becomes an HttpException; use closes the response on every
            // path.
            throw HttpException(response.code, response.message)
        }
    }
    // endregion

    // region deleteSelectedSelfie
    suspend fun deleteSelectedSelfie() {
        // In one transaction, deletes each selected selfie and selects the first unselected one
        // after it, clearing selection on any later ones.
        database.withTransaction {
            var removedIndex: Int? = null
            var fromSelected = false
            val buff = dao.getAllSelfies()
            buff.forEachIndexed { _, selfie ->
                if (selfie.selected) {
                    dao.deleteSelfie(selfie.index)
                    removedIndex = selfie.index
                } else if (removedIndex != null) {
                    val selected = !fromSelected
                    dao.setSelected(selfie.index, selected)
                    fromSelected = true
                }
            }
            // When nothing followed the removed selfie, deleteProcessed gets buff.size - 2; for
            // three selfies with the last selected, that is deleteProcessed(1).
            if (removedIndex != null && !fromSelected && buff.size > 1) {
                val index = buff.size - 2
                dao.deleteProcessed(index)
            }
        }
    }
    // endregion

    // region preloadPacksBuffer
    @WorkerThread
    suspend fun preloadPacksBuffer() {
        // Tops each selfie's buffer up to two packs. Counts {A:0, B:1} give two rounds: round 0
        // requests A and B, round 1 only A. A minimum of two or more gives no rounds.
        mutex.withLock {
            val stats = dao.getPackBuffers()
            if (stats.isEmpty()) return

            var minCount = stats.minByOrNull { it.count }
            val maxRequestCount = 2 - (minCount?.count ?: 0)
            for (k in 0 until maxRequestCount) {
                val stat = stats.filter { it.count + k < 2 }
                val indexes = ArrayList<Int>(stat.size)
                stat.forEach { indexes.add(it.selfieIdx) }
                // Stops at the first failed request; returning inside withLock still releases the
                // mutex.
                if (!requestPreviews(indexes)) return
            }
        }
    }
    // endregion

    suspend fun onPackShowed(pack: FilledPack, floorTime: Long) {
        withContext(Dispatchers.IO) {
            // A locked pack is stored one hour before floorTime, so buildPacks treats it as
            // consumed earlier and not locked; an unlocked pack gets exactly floorTime, which
            // buildPacks marks as locked.
            val consumeTime = if (pack.locked) floorTime - TimeUnit.HOURS.toMillis(1) else floorTime
            dao.setPackConsumeTime(pack.pack.id, consumeTime)
            // Consuming a pack lowers its selfie's buffer, so the buffer is refilled right after.
            preloadPacksBuffer()
        }
    }

    /** The DAO's deletePack runs "UPDATE selfie_table SET selected=idx==?": only this idx stays selected. */
    suspend fun selectSelfieIdx(idx: Int) = dao.deletePack(idx)

    /** The DAO's updateSelfie runs INSERT OR REPLACE into selfie_table. */
    suspend fun insertSelfie(selfie: Selfie) = dao.updateSelfie(selfie)

    suspend fun onImeUserVisit(time: Long) {
        withContext<Unit>(Dispatchers.IO) {
            dao.insertUserVisit(UserVisit(time))
        }
    }

    /**
     * Sends the blocking fullsize request, polls for the result URI, downloads it with retries and
     * stores both locations. A poll timeout throws at the !! on the result URI.
     */
    suspend fun requestFullsize(item: ProcessedSelfie): ProcessedSelfie {
        val url = Settings.getSdKeyboardApiUrl(context, "https://keyboard-api.example/api/generate")
        val fullsizeResponse = api.getFullsize(url!!, FullsizeRequest(url = item.previewUrl))
            .execute()
        if (!fullsizeResponse.isSuccessful) {
            val msg = ErrorHandler.getErrorMessage(fullsizeResponse)
            val raw = fullsizeResponse.raw()
            throw HttpException(raw.code, if (TextUtils.isEmpty(msg)) raw.message else msg)
        }

        coroutineContext.ensureActive()

        val taskId = fullsizeResponse.body()!!.requestId

        coroutineContext.ensureActive()

        val uri = getResultUri(taskId)!!
        val file = downloadResult(uri)

        // The database is updated before the same item instance is changed and returned.
        dao.updateUris(item.id, uri.toString(), file.absolutePath)
        item.fullsizeRemoteUrl = uri.toString()
        item.fullsizeLocalPath = file.absolutePath
        return item
    }

    // region getPackMap
    fun getPackMap(
        proState: LiveData<Boolean?>,
        floorTime: Long,
        previousTime: Long,
        previousVisited: Boolean
    ): LiveData<Packs> {
        // A change in pro state or in `state` resubscribes to the DAO, and each DAO emission is
        // rebuilt by buildPacks.
        return proState.switchMap { isProUser ->
            state.switchMap {
                dao.observeAllSelfies().map { map ->
                    buildPacks(map, floorTime, isProUser, previousTime, previousVisited)
                }
            }
        }
    }
    // endregion

    // region buildPacks
    private fun buildPacks(
        map: Map<Pack, List<ProcessedSelfie>>,
        floorTime: Long,
        isProUser: Boolean?,
        previousTime: Long,
        previousVisited: Boolean
    ): Packs {
        // Walks packs in the DAO map's order: consumed packs are shown or hidden, and unconsumed
        // ones become today's pack, fake entries or the placeholder.
        val outPacks = ArrayList<FilledPack>()

        var allConsumed = true
        var todayShowed = false
        var placeholder: FilledPack? = null
        for ((pack, selfies) in map) {
            val consumedTime = pack.consumedTime
            if (consumedTime != null) {
                // allConsumed turns false once any pack was consumed before floorTime.
                if (allConsumed && consumedTime < floorTime) {
                    allConsumed = false
                }

                // With floorTime 1000 and previousTime 500, a pack consumed at 1000 is shown
                // locked, at 700 shown unlocked, and at 300 hidden unless the user is pro.
                // isProUser must be non-null here or !! throws.
                if (isProUser!! || consumedTime >= previousTime) {
                    val locked = consumedTime == floorTime
                    val firstVisit = !isProUser && !locked && !previousVisited
                    outPacks.add(FilledPack(pack, selfies, locked, firstVisit, isProUser))
                    todayShowed = todayShowed || locked
                }
                continue
            }

            if (todayShowed) { // already showed pack
                val locked = false
                // For a non-pro user with fewer than two shown packs, an unconsumed pack goes in
                // front; otherwise only the first such pack becomes the placeholder.
                if (outPacks.size < 2 && !isProUser!! && !allConsumed) {
                    val fake = FilledPack(pack, selfies, locked, !allConsumed, isProUser)
                    outPacks.add(0, fake)
                } else if (placeholder == null) { // only first
                    placeholder = FilledPack(pack, selfies, locked, false, isProUser!!)
                }
            } else {
                // First pack in feed
                val locked = if (!todayShowed) {
                    todayShowed = true
                    true
                } else false
                outPacks.add(FilledPack(pack, selfies, locked, false, isProUser!!))
            }
        }

        // With no pack for today, an error pack with four stub selfies is added when `state` holds
        // an error, and FilledPack.placeholder is added otherwise.
        if (!todayShowed) {
            val error = state.value?.error
            val pack = if (error != null) {
                FilledPack(
                    FilledPack.emptyPack,
                    listOf(
                        FilledPack.stubSelfie,
                        FilledPack.stubSelfie,
                        FilledPack.stubSelfie,
                        FilledPack.stubSelfie
                    ),
                    true, false, false, error
                )
            } else {
                FilledPack.placeholder
            }

            outPacks.add(pack)
        }

        return Packs(placeholder, outPacks, floorTime)
    }
    // endregion

}

/*
 * Provides the face-embedding model file and groups face embeddings into people. loadFaceNetModel
 * hands out a Task for the model file, either downloading it with retries into a no-backup folder
 * through ensureModelFile or fetching it with the Firebase model downloader, depending on device
 * tag and sync config. cropFace and loadCroppedFace cut a face out of a bitmap, re-decoding the
 * photo at a larger size when the face is small. clusteringChineseWhisper splits embeddings into
 * groups, clusters each group with ChineseWhispers and folds later groups' clusters into people
 * found earlier, ending with an unknown person for unmatched faces.
 */
package com.norvenia.photolab.utils.face.cluster

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import androidx.annotation.WorkerThread
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.modeldownloader.CustomModelDownloadConditions
import com.google.firebase.ml.modeldownloader.DownloadType
import com.google.firebase.ml.modeldownloader.FirebaseModelDownloader
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.models.Person
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.stickers.utils.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okio.buffer
import okio.sink
import unnamed.PersonComparator
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min

internal class FaceNetHelper {

    companion object {
        private val TAG = UtilsCommon.getTag("FaceNetHelper")

        val modelInfo = ModelInfo.FACENET
        /**
         * Shared by callers of loadFaceNetModel and guarded by synchronized(TAG); a task that
         * completed with failure is replaced on the next call, while a pending or successful one
         * is reused.
         */
        private var modelTask: Task<File>? = null

        private fun ensureModelFile(context: Context): File {
            // The cached model is looked up by this exact name, so changing it would leave any
            // downloaded copy unused and force a new download.
            val modelFileName = "${modelInfo.name}.v1.tflite" // don't change!
            // noBackupFilesDir keeps the large model out of Android's automatic backup.
            val modelsFolder = File(context.noBackupFilesDir, "ml_models")
            // A missing folder is created; a plain file occupying the folder's path is an error
            // rather than being removed.
            if (!modelsFolder.exists()) {
                if (!modelsFolder.mkdirs()) {
                    throw IllegalStateException("Failed to create model folder: $modelsFolder")
                }
            } else if (!modelsFolder.isDirectory) {
                throw IllegalStateException("Can not create model folder, since an existing file has the same name: $modelsFolder")
            }
            val modelFile = File(modelsFolder, modelFileName)
            // A file under 10,000,000 bytes is treated as absent or incomplete and fetched again;
            // the same size floor is checked after downloading.
            return if (modelFile.isFile && modelFile.length() >= 10_000_000) {
                modelFile
            } else {
                // The body is written under a temp name and renamed only after the size check, so
                // an interrupted download is left under the temp name rather than the final one.
                val modelFileTemp = File(modelsFolder, "$modelFileName.temp")
                try {
                    val request = Request.Builder()
                        .url("https://plassets.ws.pho.to/res/facenet.tflite")
                        .get()
                        .build()
                    // execute() blocks the calling thread; this method is called from the
                    // background coroutine in loadFaceNetModel.
                    OkHttpUtils.getClient(context).newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw HttpException(response.code, response.message)
                        }
                        modelFileTemp.sink().buffer().use { sink ->
                            sink.writeAll(response.body!!.source())
                        }
                    }
                    if (!modelFileTemp.isFile || modelFileTemp.length() < 10_000_000) {
                        throw IllegalStateException("Incorrect file")
                    }
                    modelFileTemp.renameTo(modelFile)
                    modelFile
                } catch (t: Throwable) {
                    modelFile.delete()
                    modelFileTemp.delete()
                    throw t
                }
            }
        }

        /**
         * faceRect is in fractions of originalFace's size. Example: a rect 0.1 wide on a
         * 700-pixel-wide bitmap gives 70 pixels; when both crop sides are under 100 and the bitmap
         * is under 800 on each side, the photo is re-decoded larger via loadCroppedFace, and if
         * that is skipped or returns null the crop comes straight from originalFace.
         */
        fun cropFace(requestManager: RequestManager, fileId: Long, faceRect: RectF, originalFace: Bitmap): Bitmap {
            val r = Rect(
                (faceRect.left * originalFace.width).toInt(),
                (faceRect.top * originalFace.height).toInt(),
                (faceRect.right * originalFace.width).toInt(),
                (faceRect.bottom * originalFace.height).toInt()
            )
            if (r.height() < 100 && r.width() < 100 && originalFace.width < 800 && originalFace.height < 800) {
                // The integer rect is turned back into fractions so the re-decoded preview is cut
                // at the same rounded bounds.
                loadCroppedFace(
                    requestManager,
                    fileId,
                    RectF(
                        r.left.toFloat() / originalFace.width,
                        r.top.toFloat() / originalFace.height,
                        r.right.toFloat() / originalFace.width,
                        r.bottom.toFloat() / originalFace.height
                    )
                )?.let { return it }
            }
            return ClusterUtils.cropBitmap(originalFace, r)
        }

        /**
         * Blocks on the Glide future, so it must run off the main thread. Any failure is printed
         * and yields null, which cropFace answers by cropping the original bitmap.
         */
        @WorkerThread
        fun loadCroppedFace(requestManager: RequestManager, fileId: Long, faceRect: RectF): Bitmap? {
            try {
                // fileId is appended as the row id to the media content URI.
                val fileUri = ContentUris.withAppendedId(UtilsCommon.getMediaContentUri(), fileId)
                val def = 160
                // load a preview big enough for the face to be about def pixels
                val future = GlideUtils.createBitmapRequest(requestManager, fileUri)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .submit(
                        (def / faceRect.width()).toInt().coerceIn(513, 800),
                        (def / faceRect.height()).toInt().coerceIn(513, 800)
                    )
                val preview = future.get()
                return ClusterUtils.cropBitmap(
                    preview,
                    Rect(
                        (faceRect.left * preview.width).toInt(),
                        (faceRect.top * preview.height).toInt(),
                        (faceRect.right * preview.width).toInt(),
                        (faceRect.bottom * preview.height).toInt()
                    )
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            return null
        }

        /**
         * Returns a Task resolving to the model file. Devices whose tag contains the given string,
         * or a TEST config, use the direct download behind one shared retrying task; all others go
         * through the Firebase model downloader as a local model.
         */
        fun loadFaceNetModel(context: Context): Task<File> {
            val tag = Utils.getDeviceTag(context)
            return if (tag.contains("Xiaomi") || SyncConfigService.getConfigType(context) == SyncConfigService.ConfigType.TEST) {
                // Locking on TAG makes the check-and-create of modelTask atomic, so concurrent
                // callers share one download.
                synchronized(TAG) {
                    var task = modelTask
                    if (task == null || task.isComplete && !task.isSuccessful) {
                        val tcs = TaskCompletionSource<File>()
                        // Launched in GlobalScope, the download is not tied to any caller's
                        // lifetime and keeps retrying until it succeeds.
                        GlobalScope.launch(Dispatchers.Default) {
                            var backoffMS = 0L
                            try {
                                while (true) {
                                    // While offline it polls every 10 seconds without growing the
                                    // backoff.
                                    if (!UtilsCommon.isOnline(context)) {
                                        delay(10_000)
                                        continue
                                    }
                                    try {
                                        val file = ensureModelFile(context)
                                        tcs.setResult(file)
                                        break
                                    } catch (t: Throwable) {
                                        // Each failure doubles the wait and adds 5000 ms, giving
                                        // 5, 15, 35, 75 seconds and so on; the wait is never reset
                                        // by going offline.
                                        backoffMS = 2 * backoffMS + 5000
                                        delay(backoffMS)
                                    }
                                }
                            } catch (t: Throwable) {
                                // Only errors outside a download attempt, such as from isOnline or
                                // delay, reach here; other throwables are wrapped because
                                // setException takes an Exception.
                                tcs.setException(t as? Exception ?: Exception(t))
                            }
                        }
                        task = tcs.task.also { modelTask = it }
                    }
                    task
                }
            } else {
                FirebaseModelDownloader.getInstance()
                    .getModel(modelInfo.name, DownloadType.LOCAL_MODEL, CustomModelDownloadConditions.Builder().build())
                    .continueWithTask { task ->
                        val model = task.result
                        val modelFile = model.file!!
                        Tasks.forResult(modelFile)
                    }
            }
        }

        /**
         * Faces are keyed by file id. personComparator orders file ids inside a person,
         * importantIds are preferred as preview faces, and the returned list ends with an unknown
         * person when some faces match nobody.
         */
        suspend fun clusteringChineseWhisper(
            faces: LinkedHashMap<Long, FaceNetEmbedding>,
            minimumSimilarity: Float,
            personComparator: Comparator<Long>,
            importantIds: List<Long>? = null,
            personComparatorProvider: () -> Comparator<Person>?,
            maxCWItems: Int
        ): ArrayList<Person> {
            // Merging a whole new cluster into an earlier person needs at least 85, or
            // minimumSimilarity when higher: 70 gives 85, 90 gives 90.
            val mainPersonSimilarity = max(minimumSimilarity, 85f)

            // split faces for parallel processing
            val syncGroups = ArrayList<MutableMap<Long, FloatArray>>()
            var currCwMap = LinkedHashMap<Long, FloatArray>(min(maxCWItems, faces.size))
            syncGroups.add(currCwMap)
            var total = faces.size
            faces.forEach {
                currCwMap[it.key] = it.value.embedding
                total--
                if (currCwMap.size >= maxCWItems && total > maxCWItems / 2) {
                    currCwMap = LinkedHashMap(min(maxCWItems, total))
                    syncGroups.add(currCwMap)
                }
            }

            val people = ArrayList<Person>()
            val unknownPeople = ArrayList<Long>()
            val personById = HashMap<Long, Person>()
            // personId -> [fileId]
            val peopleAdditions = HashMap<Long, ArrayList<Long>>()
            var mainPersonAdded = 0
            var additionalPersonAdded = 0
            // False while the first group is processed; from the second group on, clusters and
            // unclustered faces are compared with people already found.
            var isFirst = false
            syncGroups.forEach { group ->
                coroutineContext.ensureActive()
                val cw = ChineseWhispers(group, minimumSimilarity)
                val clusters = cw.performClustering()
                clusters.forEach { (key, value) ->
                    if (value.isEmpty()) return@forEach
                    value.sortWith(personComparator)
                    // The cluster key is used as an index into the clusterer's file ids to pick
                    // the preview; when that lookup fails, the first id after sorting is used.
                    val clusterPreviewId = cw.fileNames.getOrNull(key)
                    var previewId = clusterPreviewId ?: value[0]
                    // If any important id is in the cluster, the first one in importantIds order
                    // becomes the preview instead.
                    if (importantIds != null && previewId !in importantIds) {
                        importantIds.firstOrNull(value::contains)?.let { previewId = it }
                    }
                    val currFaceEmbedding = faces[previewId]
                    // The -1 cluster, and any cluster whose preview has no embedding, goes to the
                    // unknown list.
                    if (key == -1 || currFaceEmbedding == null) {
                        // From the second group on, each face of the -1 cluster is matched to the
                        // earlier person owning the most similar sample above minimumSimilarity;
                        // matched faces are queued in peopleAdditions and removed from this
                        // cluster before the rest become unknown.
                        if (isFirst && key == -1) {
                            val buffer2 = HashSet<Long>(50)

                            // Samples per person are gathered by CWFast.collectSamples from that
                            // person's preview and list; null means no sample exceeded
                            // minimumSimilarity.
                            fun lookupClosestPerson(embedding: FloatArray): Long? {
                                var closestId: Long? = null
                                var maxSimilarity = 0f
                                people.forEach { person ->
                                    CWFast.collectSamples(person.previewId, person.list, null, buffer2)
                                    buffer2.forEach bufferForEach@ { candidate ->
                                        val anotherFace = faces[candidate] ?: return@bufferForEach
                                        val similarity =
                                            dotProduct(embedding, anotherFace.embedding)
                                        if (similarity > minimumSimilarity && similarity > maxSimilarity) {
                                            maxSimilarity = similarity
                                            closestId = person.previewId
                                        }
                                    }
                                }
                                return closestId
                            }

                            var removed = 0
                            value.removeAll { fileId ->
                                val faceEmbedding = faces[fileId] ?: return@removeAll false
                                val closestId = lookupClosestPerson(faceEmbedding.embedding)
                                if (closestId != null) {
                                    peopleAdditions.getOrPut(closestId) { ArrayList() }.add(fileId)
                                    removed++
                                    true
                                } else {
                                    false
                                }
                            }
                            additionalPersonAdded += removed
                        }
                        unknownPeople.addAll(value)
                    } else {
                        // A cluster whose preview already heads a person is folded into that
                        // person's list and re-sorted.
                        personById[previewId]?.apply { // merge with existent person
                            value.addAll(list.asList())
                            value.sortWith(personComparator)
                            list = value.toLongArray()
                        } ?: run {
                            // Samples of the new cluster are compared with samples of every
                            // earlier person; the best pair above mainPersonSimilarity picks the
                            // person to merge into.
                            if (isFirst) { // try to attach the cluster to an already found person
                                var oldPersonMatch: Long? = null
                                var oldPersonMaxSimilarity = 0f
                                val buffer1 = HashSet<Long>(50)
                                val buffer2 = HashSet<Long>(50)

                                CWFast.collectSamples(previewId, null, value, buffer1)
                                people.forEach { person ->
                                    CWFast.collectSamples(person.previewId, person.list, null, buffer2)
                                    buffer1.forEach bufferForEach@{ val1 ->
                                        val faceEmbedding1 = faces[val1] ?: return@bufferForEach
                                        buffer2.forEach bufferForEach@{ val2 ->
                                            val faceEmbedding2 =
                                                faces[val2] ?: return@bufferForEach
                                            val currVal = dotProduct(
                                                faceEmbedding1.embedding,
                                                faceEmbedding2.embedding
                                            )
                                            if (currVal > mainPersonSimilarity
                                                && currVal > oldPersonMaxSimilarity
                                            ) {
                                                oldPersonMatch = person.previewId
                                                oldPersonMaxSimilarity = currVal
                                            }
                                        }
                                    }
                                }
                                val match = oldPersonMatch
                                if (match != null) {
                                    personById[match]?.apply {
                                        value.addAll(list.asList())
                                        value.sortWith(personComparator)
                                        list = value.toLongArray()
                                        // return@forEach ends handling of this cluster, so no new
                                        // Person is created for it.
                                        mainPersonAdded++
                                        return@forEach
                                    }
                                }
                            }
                            // sampleId is kept, with that face's rect, only when the clusterer's
                            // own preview was replaced by a different one.
                            val sampleId = if (clusterPreviewId == previewId) null else clusterPreviewId
                            val faceRects = if (sampleId != null) {
                                faces[sampleId]?.faceRectF
                            } else {
                                null
                            }
                            Person(
                                previewId,
                                currFaceEmbedding.faceRectF,
                                value.toLongArray(),
                                sampleId,
                                faceRects
                            ).also {
                                people.add(it)
                                personById[previewId] = it
                            }
                        }
                    }
                }
                if (!isFirst) {
                    isFirst = true
                }
            }

            // add additional photos
            for ((personId, ids) in peopleAdditions) {
                // Queued faces are sorted with personComparator and placed after the person's
                // existing ids.
                val person = personById[personId] ?: break
                ids.sortWith(personComparator)
                ids.addAll(0, person.list.asList())
                person.list = ids.toLongArray()
            }

            // Uses the provided comparator, else Person's natural order; the unknown person is
            // added afterwards, so it stays last.
            personComparatorProvider()?.let(people::sortWith) ?: people.sort()
            if (unknownPeople.isNotEmpty()) {
                // The unknown person gets an empty rect and the shared UNKNOWN_PERSON_ID.
                val unknownPerson = Person(
                    Person.UNKNOWN_PERSON_ID,
                    RectF(0f, 0f, 0f, 0f),
                    unknownPeople.toLongArray()
                )
                people.add(unknownPerson)
            }
            return people
        }

    }
}

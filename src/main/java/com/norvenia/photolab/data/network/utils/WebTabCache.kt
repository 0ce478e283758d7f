/*
 * Caches web page content as files in a "tabs" cache subdirectory and keeps page metadata in an
 * in-memory map keyed by a caller key. At construction the directory is emptied in the background,
 * and the map only becomes available after that, so every read and write waits for it first.
 * Writes go through putWithWriter, which writes to a ".tmp" file under that file's lock and then,
 * under the cache file's lock, replaces the old file and records metadata with empty content.
 * Reads look up the metadata, lock the cache file and reload the text from disk.
 */
package com.norvenia.photolab.data.network.utils

import android.content.Context
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.domain.usecase.analytics.AnalyticsUtilsUC
import com.norvenia.photolab.utils.LockUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.WebContentStreamVerifier
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.toFailureResult
import com.norvenia.photolab.utils.toSuccessResult
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.threeten.bp.Instant
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.ConcurrentHashMap

class WebTabCache(
    val context: Context,
    private val analytics: AnalyticsUtilsUC,
) {

    /**
     * In-memory entry whose pageData carries no content once stored; the page text lives in the
     * file at filePath.
     */
    class CacheData(val pageData: WebPageData, val filePath: String)

    /**
     * The directory is wiped before the empty map is returned, so files left from earlier runs
     * never match an entry; entries are added only by putWithWriter.
     */
    private val deferredCache: Deferred<ConcurrentHashMap<String, CacheData>> =
        GlobalScope.async(Dispatchers.IO) {
            UtilsCommon.getCacheSubDir(context, "tabs").let {
                deleteCacheDirContent(it)
            }
            ConcurrentHashMap()
        }

    /**
     * Any error is printed and recorded as a crash instead of thrown, so the map is still created;
     * the inner try keeps a failing report from escaping too.
     */
    private suspend fun deleteCacheDirContent(cacheDir: File) {
        try {
            withContext(Dispatchers.IO) {
                if (cacheDir.isDirectory) {
                    // listFiles gives null when the directory can't be listed, and then nothing is
                    // deleted.
                    cacheDir.listFiles()?.let { files ->
                        for (file in files) {
                            Utils.deleteRecursively(file)
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            try {
                t.printStackTrace()
                AnalyticsUtils.recordCrash(analytics.context, null, t)
            } catch (ignored: Throwable) {
            }
        }
    }

    suspend fun getPage(key: String, url: String): Result<WebPageData?> {
        // An unknown key is a success with null, the same result as a missing file, so callers see
        // both as a cache miss.
        val cacheData = awaitCache()[key] ?: return Result.success(null)

        val file = File(cacheData.filePath)

        // Uses the same file lock that putWithWriter holds while it deletes and renames, so a read
        // can't land between those steps.
        return LockUtils.lockFileSuspend(file) {
            getPageUnderLock(cacheData.pageData, file, url)
        }
    }

    private suspend fun getPageUnderLock(cache: WebPageData, file: File, url: String): Result<WebPageData?> =
        withContext(Dispatchers.IO) {
            return@withContext try {
                // The entry can outlive its file; that is reported as a miss, not an error.
                if (!file.isFile) {
                    Result.success(null)
                } else {
                    val content = InputStreamReader(file.inputStream().buffered()).use { it.readText() }
                    // The full page is rebuilt from the stored metadata, the requested url and the
                    // file text.
                    val page = cache.copyWith(url, content, null, null)
                    Result.success(page)
                }
            } catch (t: Throwable) {
                t.toFailureResult()
            }
        }

    suspend fun getCacheFile(key: String): Result<File> = try {
        // The name is the md5 of the key, so one key always maps to one file; a null hash becomes
        // a failure.
        val fileName = Utils.md5(key)
            ?: return IllegalStateException("Failed to generate file name!").toFailureResult()
        Result.success(
            File(
                UtilsCommon.getCacheSubDir(context, "tabs"),
                fileName
            )
        )
    } catch (t: Throwable) {
        t.toFailureResult()
    }

    suspend fun getCacheInfo(key: String): WebPageData? {
        return awaitCache()[key]?.pageData
    }

    suspend fun awaitCache(): ConcurrentHashMap<String, CacheData> {
        // Once the startup cleanup is done, the finished map is returned without suspending.
        return deferredCache.run { if (isCompleted) getCompleted() else await() }
    }

    suspend fun put(key: String, url: String, pageData: WebPageData): Result<WebPageData?> {
        // On success the stored copy is dropped and the caller gets the original pageData with its
        // content.
        return putWithWriter(key, url) { file ->
            return@putWithWriter pageData.verified.let { verified ->
                when {
                    // verified null means unverified and false means failed; only true content is
                    // written.
                    verified == null -> WebContentStreamVerifier.unverifiedError.toFailureResult()
                    verified == false -> WebContentStreamVerifier.verificationError.toFailureResult()
                    else -> try {
                        val content = pageData.content
                        val fos = FileOutputStream(file)
                        val fw = OutputStreamWriter(fos)
                        // The finally block closes both streams even if the write fails, and the
                        // outer catch turns that failure into a result.
                        try {
                            fw.write(content)
                            fw.flush()
                        } finally {
                            UtilsCommon.closeSilently(fw)
                            UtilsCommon.closeSilently(fos)
                        }
                        Result.success(pageData)
                    } catch (t: Throwable) {
                        t.toFailureResult()
                    }
                }
            }
        }.run { if (isSuccess) pageData.toSuccessResult() else this }
    }

    suspend fun putWithWriter(
        key: String,
        url: String,
        writeToFile: (file: File) -> Result<WebPageData>,
    ): Result<WebPageData?> {
        // A naming failure returns before any lock is taken.
        val cacheFile = getCacheFile(key).getOrElse {
            return it.toFailureResult()
        }

        val tempFile = File("${cacheFile.absolutePath}.tmp")

        // Content is written to a temporary file first, then moved over the cache file under its lock
        return LockUtils.lockFileSuspend(tempFile) {
            try {
                // A writer failure returns early, so the cache file and the map stay as they were.
                val writeResult = writeToFile(tempFile).apply {
                    exceptionOrNull()?.let { error ->
                        return@lockFileSuspend error.toFailureResult<WebPageData?>()
                    }
                }

                // The temp lock is held while the cache lock is taken, so two writers of one key
                // can't interleave their renames.
                LockUtils.lockFileSuspend(cacheFile) {
                    @Suppress("BlockingMethodInNonBlockingContext")
                    when {
                        // The old file is removed first so the rename has a free target; if either
                        // step fails, the map keeps its previous entry.
                        cacheFile.exists() && !cacheFile.delete() -> {
                            IOException("Can't delete cache file!")
                                .toFailureResult<WebPageData?>()
                        }
                        !tempFile.renameTo(cacheFile) -> {
                            IOException("Can't rename temporary file to cache file!")
                                .toFailureResult<WebPageData?>()
                        }
                        else -> {
                            // The early return above means writeResult holds a value here. The
                            // stored copy has empty content, CACHE as source and the current time
                            // in epoch milliseconds.
                            val cacheData =
                                CacheData(
                                    writeResult.getOrNull()!!.copyWith(
                                        key = url,
                                        content = "",
                                        source = WebPageData.WebPageSource.CACHE,
                                        loadingTime = Instant.now().toEpochMilli()
                                    ),
                                    cacheFile.absolutePath
                                )
                            // The map is changed only after the file is in place, so a new entry
                            // never points at a file that hasn't been renamed yet.
                            awaitCache()[key] = cacheData
                            cacheData.pageData.toSuccessResult()
                        }
                    }
                }
            } catch (t: Throwable) {
                t.toFailureResult()
            }
        }
    }

    suspend fun putResponse(key: String, url: String, response: Response): Result<WebPageData?> {
        return putWithWriter(key, url) { file ->
            val body = response.body ?: throw IOException("Empty request body!")
            try {
                // The body is copied into the temp file through a verifier using secondarySecret,
                // and its verified flag is read after the verifier is closed.
                body
                    .byteStream()
                    .use { inputStream ->
                        WebContentStreamVerifier(inputStream, WebContentStreamVerifier.secondarySecret)
                            .use { stream ->
                                UtilsCommon.copyToFile(stream, file)
                                @Suppress("BlockingMethodInNonBlockingContext")
                                stream
                            }.let { stream ->
                                if (!stream.verified) WebContentStreamVerifier.verificationError.toFailureResult<WebPageData>()
                                else WebPageData(response, source = WebPageData.WebPageSource.CACHE, verified = true).toSuccessResult()
                            }
                    }
            } catch (t: Throwable) {
                // A copy or verification error becomes a failure, and the cache entry stays
                // unchanged.
                t.toFailureResult()
            }
        }
    }

}

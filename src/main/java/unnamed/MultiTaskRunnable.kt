/*
 * Fetches a URL on the calling thread and parses the whole body as JSON. It stores the string
 * found under key h into a shared ObjectRef. It then signals a Condition while holding its
 * ReentrantLock. The waiting thread must await on that same Condition under that lock. Because the
 * signal sits in finally, it fires whether the fetch succeeds or fails.
 */
package unnamed

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// index selects which of the merged tasks this instance runs
class MultiTaskRunnable(
    val target: Any?,
    val extra: Any?,
    val holder: Any?,
    val data: Any?,
    val kind: Any?,
    val index: Int,
) : Runnable {
    override fun run() {
        // Ops 0 and 1, lambdas of library internals, are kept in MultiTaskRunnableLibraryBranches.
        when (index) {
            else -> {
                val t = target
                val l = extra as Ref.ObjectRef<String>
                val h = holder as String
                val e = data as ReentrantLock
                val v = kind as Condition

                t as URL

                val connection = t.openConnection() as HttpURLConnection
                // On any exception, l.element keeps whatever value it held before, and the waiter
                // is still woken.
                try {
                    val text = connection.inputStream.bufferedReader().readText()
                    connection.inputStream.close()
                    l.element = JSONObject(text).optString(h)
                } catch (e: Exception) {
                    e.message
                }
                finally {
                    connection.disconnect()
                    e.lock()

                    try {
                        v.signal()
                    } finally {
                        e.unlock()
                    }
                }
            }
        }
    }
}

package unnamed

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigServerException
import com.google.firebase.remoteconfig.internal.ConfigAutoFetch
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigMetadataClient
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.Date

/**
 * Branches of CallbackDispatcher2 that are lambdas of Firebase Remote Config internals; left out of the
 * build (see README): the served libraries hold the originals and no built code dispatches these ops.
 */
class CallbackDispatcher2LibraryBranches(val kind: Int, val target: Any?, val argument: Any?) : Continuation<Any?, Any?> {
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
}

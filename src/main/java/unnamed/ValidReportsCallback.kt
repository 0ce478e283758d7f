/*
 * Clears each instrument report in validReports once the Graph API response has no error and its
 * JSON carries "success" set to true; otherwise the reports are kept. Type 0 runs the same logic
 * under crash-shield guarding for ANRHandler, and any other type runs it bare.
 */
package unnamed

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.anrreport.ANRHandler
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

import org.json.JSONException

class ValidReportsCallback(
    val validReports: MutableList<InstrumentData>,
    val type: Int
) :
    GraphRequest.Callback {
    override fun onCompleted(response: GraphResponse) {
        val jsonObject = response.jsonObject
        val error = response.error
        when (type) {
            0 -> {
                // Skipped entirely while ANRHandler is flagged as crashing; a throwable from the
                // body is handed to the crash shield instead of propagating.
                if (!CrashShieldHandler.isObjectCrashing(ANRHandler::class.java)) {
                    try {
                        if (error == null) {
                            try {
                                // getBoolean throws JSONException when the key is missing or not
                                // boolean-like; that exception is swallowed, leaving every report
                                // uncleared.
                                if (jsonObject != null && jsonObject.getBoolean("success") == true) {
                                    for (crashReport in validReports) {
                                        crashReport.clear(
                                        )
                                    }
                                }
                            } catch (e: JSONException) {
                            }
                        }
                    } catch (throwable: Throwable) {
                        CrashShieldHandler.handleThrowable(
                            throwable,
                            ANRHandler::class.java
                        )
                        return
                    }
                }
                return
            }
            else -> {
                // In this unguarded branch, any exception other than JSONException propagates to
                // the caller.
                if (error == null) {
                    try {
                        if (jsonObject != null && jsonObject.getBoolean("success") == true) {
                            for (crashReport in validReports) {
                                crashReport.clear()
                            }
                        }
                    } catch (e: JSONException) {
                    }
                }
                return
            }
        }
    }
}

/*
 * Handles the server reply to an upload of instrument or error-report data. Local records are
 * cleared only when the request had no error and the JSON body's success field is true. taskId 0
 * clears a single record, and any other id clears every report in a list. A missing or non-boolean
 * success field makes getBoolean throw; that exception is swallowed, so nothing is cleared.
 */
package unnamed

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.errorreport.ErrorReportData
import org.json.JSONException

class InstrumentUploadCallback(val data: Any, val taskId: Int) : GraphRequest.Callback {
    override fun onCompleted(response: GraphResponse) {
        val json = response.jsonObject
        val error = response.error
        when (taskId) {
            0 -> {
                val instrumentData = data as InstrumentData
                if (error == null) {
                    try {
                        if (json != null) {
                            if (json.getBoolean("success")) {
                                instrumentData.clear();
                            }
                        }
                    } catch (je: JSONException) {
                    }
                }
            }

            else -> {
                val validReports = data as ArrayList<ErrorReportData>
                if (error == null) {
                    if (json != null) {
                        try {
                            if (json.getBoolean("success")) {
                                for (report in validReports) {
                                    report.clear()
                                }
                            }
                        } catch (je: JSONException) {
                        }
                    }
                }
            }

        }
    }
}

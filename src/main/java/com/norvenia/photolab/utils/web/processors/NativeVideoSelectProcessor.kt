/*
 * Bridges a web page's request to pick a video with a native chooser screen, and reports the
 * chosen video back to the page. An InputData parsed from the web action is handed to the result
 * launcher. The contract turns it into a chooser intent with a duration limit, and extracts a
 * CropNRotateModel from the returned intent. On return, the callback builds a ResultData from the
 * model's remote URI and reports it under the request's func, with its web_extra echoed back.
 * inputData goes through the saved-state bundle, so the callback can still name the JS function
 * after the host is recreated.
 */
package com.norvenia.photolab.utils.web.processors

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.activities.WebVideoChooserActivity
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.RemoteImageUri
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.getArgument
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.SavedStateHelper
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import com.norvenia.stickers.models.Size

class NativeVideoSelectProcessor(
    val activityOrFragment: ActivityOrFragment,
    val webActionCallback: WebActionCallback?
) : SavedStateHelper(activityOrFragment, "nativeVideoSelect"), WebActionProcessor {

    /**
     * The request in flight: the result callback reads func and web_extra from it, and
     * saveState/restoreState carry it across recreation.
     */
    var inputData: InputData? = null
    val resultLauncher: ActivityResultLauncher<InputData> =
        activityOrFragment.registerForActivityResult(WebVideoChooserResultContract()) { biResultData ->
            if (biResultData == null) return@registerForActivityResult
            // Assumes the chooser result carries an uploaded remote URI in its uri pair.
            webActionCallback?.reportSuccess(
                inputData?.func,
                ResultData(
                    biResultData.uriPair.remote!!,
                    inputData?.webExtra
                )
            )
        }

    override fun saveState(): Bundle {
        return Bundle().apply {
            putParcelable(InputData.EXTRA, inputData)
        }
    }

    override fun restoreState(savedInstanceState: Bundle) {
        inputData = savedInstanceState.getArgument(InputData.EXTRA)
    }

    /**
     * Parsed from the web action JSON, and also Parcelable by hand so it can be stored in the
     * saved-state bundle.
     */
    class InputData(
        @SerializedName("func")
        val func: String?,
        @SerializedName("max_duration")
        val maxDuration: Int?,
        @SerializedName("web_extra")
        val webExtra: JsonElement?,
    ) : WebActionUtils.JsonDataClass, Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        companion object {
            val EXTRA = KtUtils.tagOf(InputData::class)

            @JvmField
            val CREATOR: Parcelable.Creator<InputData> =
                object : Parcelable.Creator<InputData> {
                    override fun createFromParcel(parcel: Parcel): InputData {
                        return InputData(
                            func = parcel.readString(),
                            maxDuration = if (parcel.readInt() == 0) null else parcel.readInt(),
                            webExtra = parcel.readString()?.let { JsonParser.parseString(it) }
                        )
                    }

                    override fun newArray(size: Int): Array<out InputData?> {
                        return arrayOfNulls(size)
                    }
                }
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(func)
            if (maxDuration == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1) //!=null flag
                out.writeInt(maxDuration)
            }
            out.writeString(webExtra?.toString())
        }
    }

    class ResultData(
        @SerializedName("url")
        val url: String,
        @SerializedName("upload_time")
        val uploadTime: String?,
        @SerializedName("size")
        val size: Size?,
        @SerializedName("web_extra")
        val webExtra: JsonElement? = null
    ) {
        /**
         * Maps a RemoteImageUri to the JSON reply: the URI as a string, the upload time formatted
         * the same way as photo selection results, and the size.
         */
        constructor(
            remote: RemoteImageUri,
            webExtra: JsonElement?
        ) : this(
            remote.uri.toString(),
            remote.uploadTimeUtc?.let {
                NativePhotoSelectProcessor.PhotoSelectResult.formatUploadTime(it)
            },
            remote.size,
            webExtra
        )
    }

    class WebVideoChooserResultContract :
        ActivityResultContract<InputData, CropNRotateModel?>() {

        override fun createIntent(context: Context, input: InputData): Intent {
            // Falls back to 5 when the page sends no max_duration.
            val video = WebVideoChooserActivity.createIntent(context, input.maxDuration ?: 5)
            return video
        }

        override fun parseResult(resultCode: Int, intent: Intent?): CropNRotateModel? {
            // Any non-OK result code or missing intent yields null, which the launcher callback
            // ignores.
            val result = if (resultCode == Activity.RESULT_OK && intent != null) {
                intent.extras?.getArgument<CropNRotateModel>(CropNRotateModel.TAG)
            } else null
            return result
        }
    }

}

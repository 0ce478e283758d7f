package com.norvenia.photolab.utils.web

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.network.OkHttpUtils
import okhttp3.Request

/**
 * The web combo builder deep link: what it asks of the constructor, and the requests made to its
 * endpoints.
 */
object WebComboBuilderUtils {

    /**
     * The deep link's parameters. url is requested when the constructor closes, endpointSaveUrl
     * receives the result, comboBuilderPath is the page that opens it.
     */
    class Data(
        @JvmField val url: String?,
        @JvmField val endpointSaveUrl: String,
        @JvmField val comboBuilderPath: String?,
        @JvmField val allowAll: Boolean,
        @JvmField val effectsOnly: Boolean,
        @JvmField val skipTutorial: Boolean
    ) : Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(url)
            dest.writeString(endpointSaveUrl)
            dest.writeString(comboBuilderPath)
            dest.writeInt(if (allowAll) 1 else 0)
            dest.writeInt(if (effectsOnly) 1 else 0)
            dest.writeInt(if (skipTutorial) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Data> = object : Parcelable.Creator<Data> {
                override fun createFromParcel(`in`: Parcel): Data = Data(
                    url = `in`.readString(),
                    endpointSaveUrl = `in`.readString()!!,
                    comboBuilderPath = `in`.readString(),
                    allowAll = `in`.readInt() != 0,
                    effectsOnly = `in`.readInt() != 0,
                    skipTutorial = `in`.readInt() != 0
                )

                override fun newArray(size: Int): Array<Data?> = arrayOfNulls(size)
            }
        }
    }

    /** Tells the builder's cancel endpoint that the user gave up; run it off the main thread. */
    @JvmStatic
    fun createCancelRunnable(context: Context, url: String): Runnable = createGetTask(context, url)

    /** Requests the deep link's url once the constructor closes; run it off the main thread. */
    @JvmStatic
    fun createOpenUrlTask(context: Context, url: String): Runnable = createGetTask(context, url)

    private fun createGetTask(context: Context, url: String): Runnable {
        val appContext = context.applicationContext
        return Runnable {
            try {
                val request = Request.Builder().url(url).get().build()
                OkHttpUtils.getOkHttpClient(appContext).newCall(request).execute().close()
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(appContext, null, e)
            }
        }
    }
}

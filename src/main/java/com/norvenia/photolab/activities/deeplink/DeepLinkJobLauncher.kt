/*
 * Starts deep link processing on a background IO coroutine. The caller gets back a LiveData that
 * DeepLinkJob.process fills with the resulting intents.
 */
package com.norvenia.photolab.activities.deeplink

import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import com.norvenia.photolab.livedata.StatedData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeepLinkJobLauncher {
    companion object {
        fun launch(
            context: Context,
            inputData: DeepLinkJobInputData
        ): MutableLiveData<StatedData<Array<Intent>>> {
            // Keeps only the application context, so the coroutine does not hold on to an
            // Activity.
            val appContext = context.applicationContext
            val data: MutableLiveData<StatedData<Array<Intent>>> = MutableLiveData()
            GlobalScope.launch(Dispatchers.IO) {
                DeepLinkJob.process(appContext, inputData, data)
            }
            // The LiveData is returned empty, before processing finishes; callers must observe it.
            return data
        }
    }
}

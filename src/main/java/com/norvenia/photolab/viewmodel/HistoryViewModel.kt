package com.norvenia.photolab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.norvenia.photolab.livedata.HistoryLiveData

class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until a caller assigns it. Held here so it lasts as long as this view model.
     */
    var history: HistoryLiveData? = null

    /**
     * The application the view model was created with; HistoryLiveData queries through it.
     */
    fun getAppContext(): Application = getApplication()

}

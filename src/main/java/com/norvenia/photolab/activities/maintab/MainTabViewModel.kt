/*
 * Keeps the tab LiveData across configuration changes; getTab creates or replaces it.
 */
package com.norvenia.photolab.activities.maintab

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class MainTabViewModel(application: Application) : AndroidViewModel(application) {
    var liveData: MainTabLiveData? = null
}

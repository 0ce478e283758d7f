/*
 * Fetches the placement page for a banner held in saved state and exposes the result as LiveData.
 * Construction runs loadContent. loadContent needs the Banner extra and throws
 * IllegalStateException without it. The use case then runs on the IO dispatcher with the saved
 * query params, which may be null, and its result is posted back.
 */
package com.norvenia.photolab.activities.web_banner

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvenia.photolab.domain.model.placement.PlacementContent
import com.norvenia.photolab.domain.usecase.placement.GetOrLoadPlacementPageUC
import com.norvenia.photolab.models.Banner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebBannerActivityViewModel(
    val getPlacementPageUC: GetOrLoadPlacementPageUC,
    val savedState: SavedStateHandle
) : ViewModel() {

    val queryParams = savedState.get<HashMap<String, String>>("query_params")
    val params: HashMap<String, String>? = queryParams

    @JvmField val placementContent = MutableLiveData<PlacementContent>()
    val placementContentData: LiveData<PlacementContent> = placementContent

    init {
        loadContent()
    }

    fun loadContent() {
        val banner = savedState.get<Banner>(Banner.EXTRA)
            ?: throw IllegalStateException("Banner is null!")
        // postValue is needed here because the coroutine runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            placementContent.postValue(getPlacementPageUC.execute(banner, queryParams))
        }
    }

}

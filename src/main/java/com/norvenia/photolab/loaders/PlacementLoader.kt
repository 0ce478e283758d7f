package com.norvenia.photolab.loaders

import android.content.Context
import androidx.loader.content.AsyncTaskLoader
import com.norvenia.photolab.domain.model.placement.PlacementLoadData
import com.norvenia.photolab.domain.usecase.placement.LoadPlacementUC
import com.norvenia.photolab.models.Banner
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.runBlocking

/**
 * Loads the page of one banner placement in the background, through the cache of the placement
 * loader, for screens that use the loader framework. The result is kept and delivered again on
 * restart; a content change loads anew.
 */
class PlacementLoader(context: Context, private val banner: Banner) :
    AsyncTaskLoader<PlacementLoadData>(context) {

    private var result: PlacementLoadData? = null

    override fun loadInBackground(): PlacementLoadData {
        val loadPlacementUC = EntryPointAccessors.fromApplication(context, HiltEntryPoint::class.java)
            .getLoadPlacementUC()
        return runBlocking {
            loadPlacementUC.networkSource.placementLoader.load(banner, null, true)
        }
    }

    override fun deliverResult(data: PlacementLoadData?) {
        if (isReset) return
        result = data
        if (isStarted) {
            super.deliverResult(data)
        }
    }

    override fun onStartLoading() {
        result?.let { deliverResult(it) }
        if (takeContentChanged() || result == null) {
            forceLoad()
        }
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    override fun onReset() {
        onStopLoading()
        result = null
    }

    /**
     * Gives the loader the placement use case, which Hilt does not inject here.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface HiltEntryPoint {
        fun getLoadPlacementUC(): LoadPlacementUC
    }
}

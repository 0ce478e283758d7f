/*
 * Exposes the hourly packs to the UI and passes selfie and pack actions to SelfieRepository.
 * currentHourLive holds the start of the current UTC hour, and packs is derived from it again each
 * time it changes, so updateCurrentHour is what starts a new pack query. Repository calls run in
 * viewModelScope coroutines, so every method here returns before that work finishes.
 */
package com.norvenia.sdkeyboard.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.norvenia.photolab.sdkeyboard.data.FilledPack
import com.norvenia.photolab.sdkeyboard.data.Packs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class SelfieViewModel(val repository: SelfieRepository) : ViewModel() {

    init {
        preloadPacksBuffer()
    }

    private val currentHourLive: MutableLiveData<Long> = MutableLiveData(TimeOfPack.currentHourMillis())

    /**
     * Each new hour replaces the source: for floorTime 10:00 UTC, previousTime is 09:00, and the
     * DAO is observed for that earlier hour.
     */
    val packs: LiveData<Packs> = currentHourLive.switchMap { floorTime ->
        val previousTime = floorTime - TimeUnit.HOURS.toMillis(1)
        repository.dao.observePack(previousTime).switchMap { surveyForPreviousHour ->
            // The survey is shown when the last stored time matches the previous hour
            repository.getPackMap(repository.proState, floorTime, previousTime, surveyForPreviousHour == previousTime)
        }
    }

    fun selectSelfieIdx(idx: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.selectSelfieIdx(idx)
        }
    }

    fun deleteSelectedSelfie() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteSelectedSelfie()
        }
    }

    fun insertSelfie(selfie: Selfie) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.insertSelfie(selfie)
            // selectSelfieIdx starts its own coroutine, so the selection is not awaited before the
            // preload below begins.
            selectSelfieIdx(selfie.index)
            repository.preloadPacksBuffer()
        }
    }

    fun onPackShowed(pack: FilledPack) {
        // Launched without Dispatchers.IO, so it runs on the scope's default dispatcher, using 0
        // if the hour value is null.
        viewModelScope.launch { repository.onPackShowed(pack, currentHourLive.value ?: 0L) }
    }

    fun preloadPacksBuffer() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.preloadPacksBuffer()
        }
    }

    fun updateCurrentHour(isLoadResults: Boolean) {
        val newCurrentHour = TimeOfPack.currentHourMillis()
        // Only a real hour change updates the LiveData, so repeated calls within one hour neither
        // query packs again nor report a visit; setting value must happen on the main thread.
        if (newCurrentHour != currentHourLive.value) {
            if (isLoadResults) {
                viewModelScope.launch { repository.onImeUserVisit(newCurrentHour) }
            }
            currentHourLive.value = newCurrentHour
        }
    }
}

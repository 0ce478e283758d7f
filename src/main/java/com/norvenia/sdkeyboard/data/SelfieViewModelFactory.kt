/*
 * Builds SelfieViewModel with the shared repository for ViewModelProvider and rejects any other
 * requested class.
 */
package com.norvenia.sdkeyboard.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SelfieViewModelFactory(private val repository: SelfieRepository) : ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SelfieViewModel::class.java)) {
            // The cast is unchecked but holds, because the class was just checked against
            // SelfieViewModel.
            @Suppress("UNCHECKED_CAST")
            return SelfieViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

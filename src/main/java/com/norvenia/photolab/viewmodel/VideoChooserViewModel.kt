/*
 * Holds the media album LiveData for the video chooser; it stays null until assigned.
 */
package com.norvenia.photolab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.norvenia.photolab.livedata.MediaAlbumLiveData

class VideoChooserViewModel(application: Application) : AndroidViewModel(application) {

    var mediaAlbum: MediaAlbumLiveData? = null

}

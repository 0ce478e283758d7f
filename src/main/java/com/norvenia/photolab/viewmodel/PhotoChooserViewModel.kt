/*
 * Caches the LiveData sources that a photo chooser screen reads: media albums, faces, and a person
 * filter built over faces. Each getter keeps one unfiltered instance, created on first use. It
 * also keeps one filtered instance, which is replaced whenever the requested filter string differs
 * from the one it was built with. Repeated calls with the same argument therefore return the same
 * object and keep observers attached. getFilteredPerson depends on getFaces and rewires its single
 * FilteredPersonLiveData to whichever faces source matches the current filter.
 */
package com.norvenia.photolab.viewmodel

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import com.norvenia.photolab.livedata.FacesLiveData
import com.norvenia.photolab.livedata.FilteredPersonLiveData
import com.norvenia.photolab.livedata.MediaAlbumLiveData
import com.norvenia.photolab.livedata.MediaAlbumsLiveData
import com.norvenia.photolab.livedata.RecentLiveData

open class PhotoChooserViewModel(application: Application) : AndroidViewModel(application) {

    var allAlbum: MediaAlbumLiveData? = null
    var filteredAlbum: MediaAlbumLiveData? = null

    var allFaces: FacesLiveData? = null
    var filteredFaces: FacesLiveData? = null

    var filteredPerson: FilteredPersonLiveData? = null

    var recent: RecentLiveData? = null
    var secondRecent: RecentLiveData? = null

    var albums: MediaAlbumsLiveData? = MediaAlbumsLiveData(application)

    /**
     * Null and empty selectedAlbum both map to the shared all-media instance; "Camera" twice
     * returns one object, while "Camera" then "Screenshots" builds a new one.
     */
    fun getAlbum(selectedAlbum: String?): MediaAlbumLiveData {
        if (TextUtils.isEmpty(selectedAlbum)) {
            if (allAlbum == null) {
                allAlbum = MediaAlbumLiveData(
                    getApplication<Application>(),
                    MediaAlbumLiveData.MediaParams(false, null, null, null)
                )
            }
            return allAlbum!!
        }
        val album = filteredAlbum
        if (album == null || !TextUtils.equals(album.params.album, selectedAlbum)) {
            filteredAlbum = MediaAlbumLiveData(
                getApplication<Application>(),
                MediaAlbumLiveData.MediaParams(false, selectedAlbum, null, null)
            )
        }
        return filteredAlbum!!
    }

    /**
     * Same caching rule as getAlbum, keyed on the faces filter string rather than the album name.
     */
    fun getFaces(filterString: String?): FacesLiveData {
        if (TextUtils.isEmpty(filterString)) {
            if (allFaces == null) {
                allFaces = FacesLiveData(this, getApplication<Application>(), null)
            }
            return allFaces!!
        }
        val faces = filteredFaces
        if (faces == null || !TextUtils.equals(faces.filter, filterString)) {
            filteredFaces = FacesLiveData(this, getApplication<Application>(), filterString)
        }
        return filteredFaces!!
    }

    fun getFilteredPerson(filterString: String?): FilteredPersonLiveData {
        // A null filter yields no faces source at all, while an empty string still resolves to the
        // unfiltered faces through getFaces.
        val faces = filterString?.let { getFaces(it) }
        if (filteredPerson == null) {
            filteredPerson = FilteredPersonLiveData(this, faces)
        }
        val person = filteredPerson!!
        // The comparison is by reference, so each new filtered FacesLiveData from getFaces
        // triggers the switch.
        if (faces != person.facesSource) {
            // Switch the person filter over to the new faces source
            person.facesSource?.let { person.removeSource(it) }
            person.facesSource = faces
            person.addFilterSource(faces)
            if (faces == null) {
                person.reset()
            }
        }
        return filteredPerson!!
    }
}

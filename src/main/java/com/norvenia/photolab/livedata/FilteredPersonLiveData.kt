/*
 * Narrows the persons from PersonLiveData to the face ids published by a FacesLiveData. Each
 * person keeps only the face ids found in that set, and persons left with none are dropped. The
 * all-persons entry is rebuilt with the size of the set. Filtering runs on Dispatchers.Default,
 * and each new input cancels the previous filter job. Without a faces source, persons pass through
 * unchanged.
 */
package com.norvenia.photolab.livedata

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope
import com.norvenia.photolab.models.Person
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.viewmodel.PhotoChooserViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FilteredPersonLiveData(
    private val viewModel: PhotoChooserViewModel,
    facesSource: FacesLiveData?
) : MediatorLiveData<List<Person>?>() {
    /**
     * These hold the latest inputs and are null until each source delivers.
     */
    private var persons: List<Person>? = null
    private var faceIds: LongArray? = null
    private var filterJob: Job? = null
    /**
     * applyFilter reads this field, not the sources added, to choose the pass-through path.
     */
    var facesSource: FacesLiveData? = facesSource
    private val personLiveData = PersonLiveData(viewModel)

    init {
        addSource(personLiveData) {
            persons = it
            applyFilter()
        }
        addFilterSource(facesSource)
    }

    fun addFilterSource(liveData: FacesLiveData?) {
        if (liveData == null) {
            return
        }
        addSource(liveData) {
            // A null value or one flagged fastPrePage clears faceIds, so filtering waits for a
            // value without that flag.
            faceIds = if (it?.fastPrePage != false) null else it.array
            applyFilter()
        }
    }

    /**
     * Drops the face ids of the previous source and publishes the persons again, unfiltered when
     * there is no faces source.
     */
    fun reset() {
        filterJob?.cancel()
        faceIds = null
        applyFilter()
    }

    private fun applyFilter() {
        val persons = persons
        val faceIds = faceIds
        if (facesSource == null) {
            persons?.let {
                value = it
            }
            return
        }
        // An empty person list is published directly, without waiting for face ids.
        if (persons?.isEmpty() == true) {
            value = persons
            return
        }
        if (persons == null || faceIds == null) {
            return
        }

        filterJob?.cancel()
        filterJob = viewModel.viewModelScope.launch(Dispatchers.Default) {
            try {
                // A set gives constant-time lookups, and duplicate ids count once, so ids
                // [1,2,2,3] give createAll(3).
                val s = HashSet<Long>(faceIds.size)
                for (id in faceIds) s.add(id)

                val filtered = ArrayList<Person>(persons.size)

                for (person in persons) {
                    if (person.previewId == Person.ALL_PERSONS_ID) {
                        filtered.add(Person.createAll(s.size))
                        continue
                    }
                    val fIds = person.list
                    val ids = ArrayList<Long>()
                    for (faceId in fIds) {
                        if (s.contains(faceId)) {
                            ids.add(faceId)
                        }
                    }
                    // For example, a person with ids [4,5] and a set {5,6} becomes a Person with
                    // [5], and one with [4] alone is dropped.
                    if (!ids.isEmpty()) {
                        filtered.add(Person(person, ids.toLongArray()))
                    }
                }

                postValue(filtered)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    companion object {
        const val DEFAULT_FILTER_STATE: Int = 0
        private val TAG = KtUtils.getTag(FilteredPersonLiveData::class)
    }
}

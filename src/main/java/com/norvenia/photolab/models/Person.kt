package com.norvenia.photolab.models

import android.graphics.RectF
import com.norvenia.photolab.diffutil.SameItem

/**
 * A person found by clustering face embeddings: the media id whose face stands for the person
 * (previewId) with that face's rect, and the media ids of all the person's photos (list). A better
 * preview found later is kept as bestPreviewId and its rect. Special previewIds stand for the
 * "all photos" entry, the unknown faces, the test entry and loading stubs.
 */
class Person(
    @JvmField val previewId: Long,
    faceRectF: RectF?,
    var list: LongArray,
    @JvmField val bestPreviewId: Long? = null,
    @JvmField val bestPreviewFaceRectF: RectF? = null,
    @JvmField val testInfoArray: Array<String>? = null,
) : SameItem, Comparable<Person> {

    @JvmField
    val faceRectF: RectF = faceRectF ?: RectF()

    constructor(
        previewId: Long,
        faceRectF: RectF?,
        list: List<Long>,
        testInfoArray: Array<String>? = null,
    ) : this(previewId, faceRectF, list.toLongArray(), null, null, testInfoArray)

    /**
     * The same person with other photos.
     */
    constructor(person: Person, list: LongArray) :
            this(person.previewId, person.faceRectF, list, person.bestPreviewId, person.bestPreviewFaceRectF,
                person.testInfoArray)

    /**
     * How many photos show the person.
     */
    val count: Int
        get() = list.size

    override fun areItemTheSame(other: Any?): Boolean = other is Person && other.previewId == previewId

    /**
     * Persons with more photos come first; equal counts by preview id.
     */
    override fun compareTo(other: Person): Int {
        val byCount = other.count.compareTo(count)
        return if (byCount != 0) byCount else previewId.compareTo(other.previewId)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Person) return false
        return previewId == other.previewId && faceRectF == other.faceRectF && list.contentEquals(other.list)
                && bestPreviewId == other.bestPreviewId
    }

    override fun hashCode(): Int = 31 * previewId.hashCode() + list.contentHashCode()

    override fun toString(): String = "Person(previewId=$previewId, count=$count)"

    companion object {
        const val ALL_PERSONS_ID = -1L
        const val UNKNOWN_PERSON_ID = -2L
        const val TEST_PERSON_ID = -3L
        private const val STUB_PERSON_ID = -4L

        /**
         * Fewer faces than this are not clustered at all.
         */
        const val MIN_COUNT_FOR_CLUSTERING = 3

        /**
         * While the face finder still runs and has found fewer faces than this, loading stubs are
         * shown instead of clusters.
         */
        const val MIN_COUNT_RUNNING = 30

        @JvmField
        val STUB_PERSON = Person(STUB_PERSON_ID, RectF(), LongArray(0))

        /**
         * Placeholders shown while faces are still being found.
         */
        @JvmField
        val STUBS_LIST: List<Person> = List(5) { STUB_PERSON }

        /**
         * The "all photos with faces" entry; only its count is meaningful.
         */
        @JvmStatic
        fun createAll(count: Int): Person = Person(ALL_PERSONS_ID, RectF(), LongArray(count))
    }
}

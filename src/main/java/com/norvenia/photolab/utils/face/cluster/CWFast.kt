package com.norvenia.photolab.utils.face.cluster

object CWFast {

    /** How many faces stand for a person when people are compared. */
    private const val MAX_SAMPLES = 10

    /**
     * Puts into out the faces that stand for a person: the preview and up to MAX_SAMPLES - 1
     * faces spread evenly over its photos (list, or else values).
     */
    @JvmStatic
    fun collectSamples(previewId: Long, list: LongArray?, values: List<Long>?, out: MutableSet<Long>) {
        out.clear()
        out.add(previewId)
        val count = list?.size ?: values?.size ?: 0
        val step = maxOf(1, count / (MAX_SAMPLES - 1))
        var i = 0
        while (i < count && out.size < MAX_SAMPLES) {
            out.add(list?.get(i) ?: values!![i])
            i += step
        }
    }
}

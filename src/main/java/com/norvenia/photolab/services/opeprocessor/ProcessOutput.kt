/*
 * Holds the result of one processing run: its time, an optional sized image and an optional result
 * event, compared by value across all three.
 */
package com.norvenia.photolab.services.opeprocessor

import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.SizedImageUri

class ProcessOutput(
    val time: Long,
    val image: SizedImageUri?,
    val resultEvent: ProcessingResultEvent?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProcessOutput) return false

        if (time != other.time) return false
        if (image != other.image) return false
        if (resultEvent != other.resultEvent) return false

        return true
    }

    /**
     * Mixes the field hashes with the usual 31 multiplier, and a null image or event adds 0, so
     * outputs that are equal always hash alike.
     */
    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (resultEvent?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ProcessOutput(time=$time, image=$image, resultEvent=$resultEvent)"
    }


}

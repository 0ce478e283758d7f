package com.norvenia.photolab.notifications

import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel

/**
 * A finished processing that a local notification can bring the user back to.
 */
class ProcessingResultData(
    @JvmField val result: ProcessingResultEvent,
    @JvmField val template: TemplateModel,
    @JvmField val cropModels: Array<out CropNRotateModel?>?
)

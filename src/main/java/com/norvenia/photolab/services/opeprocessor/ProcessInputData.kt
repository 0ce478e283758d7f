/*
 * Carries the settings for one processing run, from scale and templates to crop models and
 * composition steps. It can be built directly or from a ProcessorStateData, and only that second
 * path also keeps the state object.
 */
package com.norvenia.photolab.services.opeprocessor

import android.os.Bundle
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.processing.ProcessorStateData

class ProcessInputData(
    val scale: Double,
    val count: Int,
    val time: Long,
    val templateModel: TemplateModel,
    val secondaryTemplate: TemplateModel?,
    val cropModels: Array<CropNRotateModel>?,
    val analyticsInfo: AnalyticsInfo?,
    val position: Int,
    val quality: Int,
    val extras: Bundle?,
    val steps: ArrayList<CompositionStep>?
) {
    /**
     * Null after the primary constructor; only the ProcessorStateData constructor fills it, and
     * the private setter blocks outside writes.
     */
    var stateData: ProcessorStateData? = null
        private set

    /**
     * Quality is fixed at 1 and extras at null here.
     */
    constructor(
        processorStateData: ProcessorStateData
    ) : this(
        processorStateData.sessionId,
        processorStateData.sourceWidth,
        processorStateData.timestamp,
        processorStateData.template,
        processorStateData.fallbackTemplate,
        processorStateData.cropNRotateModels,
        processorStateData.analyticsInfo,
        processorStateData.sourceHeight,
        1,
        null,
        processorStateData.compositionSteps
    ) {
        stateData = processorStateData
    }
}

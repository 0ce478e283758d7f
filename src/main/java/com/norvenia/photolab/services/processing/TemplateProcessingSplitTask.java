/*
 * Split task for one template within a composition; its result or error is filled in from the
 * ProcessorState attached to it. loadProcessingResult() turns that state into a
 * ProcessingResultEvent, or records the failure, and leaves both untouched when there is nothing
 * to load.
 */
package com.norvenia.photolab.services.processing;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.utils.UtilsCommon;

public class TemplateProcessingSplitTask extends SplitTask<TemplateModel, ProcessingResultEvent, Throwable> {

    private static final String TAG = UtilsCommon.getTag("TemplateProcessingSplitTask");

    public ProcessorState processorState;

    public TemplateProcessingSplitTask(CompositionModel model) {
        super(model);
    }

    public void loadProcessingResult() {
        // Read into a local once, so a concurrent reassignment of the field cannot change the
        // state between the null check and its use.
        ProcessorState processorState = this.processorState;
        if (processorState == null) return;
        try {
            if (UtilsCommon.isEmpty(processorState.getResultUriWithErrors())) {
                // this task wasn't processed at all
                return;
            }
            // Any Throwable from building the event, including errors stored in the state, goes
            // into the inherited error field instead of propagating.
            result = processorState.buildResultEvent();
        } catch (Throwable e) {
            error = e;
        }
    }
}

/*
 * Concrete ProcessorStateException for failures in web processing, keeping the processor state.
 */
package com.norvenia.photolab.services.processing;

public class WebProcessingException extends ProcessorStateException {

    public WebProcessingException(ProcessorState processorState) {
        super(processorState);
    }

}

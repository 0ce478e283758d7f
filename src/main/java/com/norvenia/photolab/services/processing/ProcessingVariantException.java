/*
 * Signals a ProcessorStateException carrying the next ProcessorState, with no fields or behavior
 * of its own.
 */
package com.norvenia.photolab.services.processing;

public class ProcessingVariantException extends ProcessorStateException {

    public ProcessingVariantException(ProcessorState nextState) {
        super(nextState);
    }
}

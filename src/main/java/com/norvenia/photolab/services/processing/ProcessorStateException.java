/*
 * Exception carrying the processor state at the point it was thrown, for catch sites to read.
 */
package com.norvenia.photolab.services.processing;

abstract class ProcessorStateException extends InterruptedException {
    public final ProcessorState processorState;

    /**
     * Subclasses pass the state through unchanged; it is exposed as a public final field.
     */
    public ProcessorStateException(ProcessorState processorState) {
        this.processorState = processorState;
    }

}

package com.norvenia.photolab.services.processing;

/**
 * One part of a job split across worker threads: its input, and once finished either its result
 * or its error.
 */
public class SplitTask<I, R, E extends Throwable> {

    public final I input;
    public R result;
    public E error;

    public SplitTask(I input) {
        this.input = input;
    }

    public boolean isFinished() {
        return result != null || error != null;
    }

    public boolean isSuccessful() {
        return result != null;
    }
}

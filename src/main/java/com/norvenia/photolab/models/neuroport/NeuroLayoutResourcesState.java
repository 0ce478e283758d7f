/*
 * Holds one snapshot of loading a neuro portrait layout as an immutable status plus payload, built
 * only through the three factories, so which fields are set follows from status.
 */
package com.norvenia.photolab.models.neuroport;

/**
 * Where the selected neuro portrait layout stands: being made, made (result), or failed (error).
 */
public class NeuroLayoutResourcesState {

    public enum Status {
        IN_PROGRESS,
        OK,
        ERROR
    }

    public final Status status;
    public final NeuroLayoutResources result;
    public final Throwable error;

    /**
     * Private so that result is set only for OK and error only for ERROR, while IN_PROGRESS
     * carries neither.
     */
    private NeuroLayoutResourcesState(Status status, NeuroLayoutResources result, Throwable error) {
        this.status = status;
        this.result = result;
        this.error = error;
    }

    public static NeuroLayoutResourcesState result(NeuroLayoutResources result) {
        return new NeuroLayoutResourcesState(Status.OK, result, null);
    }

    public static NeuroLayoutResourcesState error(Throwable error) {
        return new NeuroLayoutResourcesState(Status.ERROR, null, error);
    }

    public static NeuroLayoutResourcesState process() {
        return new NeuroLayoutResourcesState(Status.IN_PROGRESS, null, null);
    }
}

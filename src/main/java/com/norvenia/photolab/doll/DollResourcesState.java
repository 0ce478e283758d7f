/*
 * Immutable holder for an async result passed to observers: a status of OK, PROCESS or ERROR, with
 * optional data and error. ok() is the only factory; it sets status OK and leaves error null.
 */
package com.norvenia.photolab.doll;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DollResourcesState<R> {

    public final Status status;
    @Nullable
    public final R data;
    @Nullable
    public final Throwable error;

    public DollResourcesState(Status status, @Nullable R data, @Nullable Throwable error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    @NonNull
    public static <D> DollResourcesState<D> ok(D data) {
        return new DollResourcesState<>(Status.OK, data, null);
    }

    public enum Status {
        OK,
        PROCESS,
        ERROR
    }
}

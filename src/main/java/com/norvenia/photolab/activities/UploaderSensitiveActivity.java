/*
 * Base for activities that react to upload failures tagged with a session id. The id comes from
 * saved state, the intent, or a fresh random value, and is saved again so it survives recreation.
 * handle() acts only on UploaderError events that carry this id: it first offers the error to
 * ProcessingServerErrorDialogFragment, and otherwise shows it and calls finalizeError.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.UploaderError;
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class UploaderSensitiveActivity extends ToolbarActivity implements ProcessingServerErrorDialogFragment.ErrorFinalizer {

    public double sessionId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved id wins; a first launch without session_id gets a new random id.
        sessionId = savedInstanceState != null
                ? savedInstanceState.getDouble("session_id")
                : getIntent().getDoubleExtra("session_id", BaseEvent.nextRandom());
        ProcessingServerErrorDialogFragment.attachFinalizer(this, this);
    }

    public double getSessionId() {
        return sessionId;
    }

    @Override
    public final void finalizeError(Throwable error) {
        if (UtilsCommon.isDead(this)) return;
        // Only CropNRotateActivity closes on error; other subclasses stay open.
        if (this instanceof CropNRotateActivity) {
            finish();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(UploaderError event) {
        // Errors for other sessions are ignored and left sticky.
        if (event.sessionId != sessionId) return;
        EventBus.getDefault().removeStickyEvent(event.getClass());
        Throwable error = event.error;
        // When the dialog fragment takes the error, this returns before the toast and
        // finalizeError.
        if (ProcessingServerErrorDialogFragment.showIfNeeded(this, error, this)) {
            return;
        }
        ErrorLocalization.logAndShowError(this, "UploadReceiver", error);
        finalizeError(error);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("session_id", sessionId);
    }
}

/*
 * Edit field that tells keyboards it accepts committed images and passes each committed image to a
 * listener set by the activity. onCreateInputConnection advertises WebP, JPEG and PNG and wraps
 * the framework connection so that commitContent calls reach commitListener.
 */
package com.norvenia.photolab.sdkeyboard.activities.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public class TutorialImageEditText extends AppCompatEditText {
    public InputConnectionCompat.OnCommitContentListener commitListener;

    public TutorialImageEditText(Context context) {
        super(context);
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection ic = super.onCreateInputConnection(editorInfo);
        EditorInfoCompat.setContentMimeTypes(editorInfo,
                new String[] {"image/webp", "image/jpeg", "image/png"});

        // Tags the editor info with a fixed field name that an IME can read to recognise this
        // field.
        editorInfo.fieldName = "com.norvenia.kbd.controls.tutorial";

        return InputConnectionCompat.createWrapper(ic, editorInfo,
                new InputConnectionCompat.OnCommitContentListener() {

                    @Override
                    public boolean onCommitContent(@NonNull InputContentInfoCompat inputContentInfo, int flags, @Nullable Bundle opts) {
                        InputConnectionCompat.OnCommitContentListener l = commitListener;
                        // With no listener set, the content is reported as accepted.
                        return l == null || l.onCommitContent(inputContentInfo, flags, opts);
                    }
                });

    }

    /**
     * Also applies to an existing connection, since the wrapper reads commitListener on every
     * commit.
     */
    public void setOnCommitContentListener(InputConnectionCompat.OnCommitContentListener l) {
        commitListener = l;
    }

    public TutorialImageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialImageEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

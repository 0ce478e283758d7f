/*
 * Wraps one WASticker as a processing split task with ProcessingResultEvent results and Throwable
 * errors, keeping the sticker's combo id and a settable processor state.
 */
package com.norvenia.photolab.wastickers.services;

import androidx.annotation.NonNull;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.services.processing.SplitTask;
import com.norvenia.photolab.wastickers.config.WASticker;
import com.norvenia.stickers.utils.UtilsCommon;

public class SNDStickersProcessingSplitTask extends SplitTask<WASticker, ProcessingResultEvent, Throwable> {

    static {
        UtilsCommon.getTag("SNDStickersProcessingSplitTask");
    }


    public final int stickerComboId;
    public ProcessorState processorState;

    public SNDStickersProcessingSplitTask(@NonNull WASticker sticker) {
        super(sticker);
        // Copied once, so it keeps the value the sticker had at construction.
        stickerComboId = sticker.comboId;
    }
}

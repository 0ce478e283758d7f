/*
 * Reports the outcome of a whole sticker run: the sticker list, per-sticker results and errors,
 * the effect image used and the detected gender. The second constructor builds a failure event
 * whose only content is a single error, keyed by a newly constructed sticker, with every other
 * field null.
 */
package com.norvenia.photolab.wastickers;

import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.wastickers.config.WASticker;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SNDProcessingStickersEvent extends BaseEvent {

    private static final String TAG = UtilsCommon.getTag("SNDProcessingStickersEvent");

    public final String gender;

    public final WAImage image;

    public final ArrayList<WASticker> stickers;

    public final HashMap<WASticker, ProcessingResultEvent> results;

    /**
     * Insertion-ordered, so errors keep the order in which they were added.
     */
    public final LinkedHashMap<WASticker, Throwable> errors;

    public SNDProcessingStickersEvent(double sessionId, ArrayList<WASticker> stickers, HashMap<WASticker, ProcessingResultEvent> results, LinkedHashMap<WASticker, Throwable> errors, WAImage image, String gender) {
        super(sessionId);
        this.stickers = stickers;
        this.results = results;
        this.errors = errors;
        this.image = image;
        this.gender = gender;
    }

    public SNDProcessingStickersEvent(double sessionId, Throwable throwable) {
        super(sessionId);
        this.results = null;
        this.stickers = null;
        this.errors = new LinkedHashMap<>(1);
        this.errors.put(new WASticker(), throwable);
        this.image = null;
        this.gender = null;
    }
}

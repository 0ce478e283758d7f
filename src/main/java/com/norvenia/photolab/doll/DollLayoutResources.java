/*
 * Holds one ProcessingResultEvent in a final field, set once at construction; null is accepted.
 */
package com.norvenia.photolab.doll;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.stickers.utils.UtilsCommon;

public class DollLayoutResources {
    private static final String LOG_TAG = UtilsCommon.getTag("DollLayoutResources");
    public final ProcessingResultEvent event;

    public DollLayoutResources(ProcessingResultEvent event) {
        this.event = event;
    }
}

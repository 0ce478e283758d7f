/*
 * Immutable record pairing a doll style and one of its variants with the processing result for
 * that pair. The event is null while no result exists, and adapters then show a progress
 * indicator.
 */
package com.norvenia.photolab.doll;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stickers.utils.UtilsCommon;

public class DollStyleResources {

    private static final String TAG = UtilsCommon.getTag("DollStyleResources");

    public final Settings.Doll.Style style;

    public final Settings.Doll.StyleVariant variant;

    public final ProcessingResultEvent event;

    public DollStyleResources(ProcessingResultEvent event, Settings.Doll.Style style, Settings.Doll.StyleVariant variant) {
        this.event = event;
        this.style = style;
        this.variant = variant;
    }
}

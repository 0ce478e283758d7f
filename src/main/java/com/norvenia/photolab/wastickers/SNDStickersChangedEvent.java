/*
 * Carries no data; SNDStickersModel.save posts it on EventBus after storing a model.
 */
package com.norvenia.photolab.wastickers;

public class SNDStickersChangedEvent {
}

/*
 * Callbacks a collage render uses to report progress, the result path or a failure.
 */
package com.norvenia.stickers.service;

public interface ProgressCallback {

    void onProgress(int progress);

    void onComplete(String path);

    void onError(Throwable throwable);
}

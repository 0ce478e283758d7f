/*
 * Runs the video edit on its own named thread by constructing ExtractDecodeEditEncodeMux with the
 * paths, overlay bitmap and calling thread, and keeps any failure for the caller to check after
 * join.
 */
package com.norvenia.stickers.processor;

import android.graphics.Bitmap;

import com.norvenia.stickers.video.ExtractDecodeEditEncodeMux;

class MuxThread extends Thread {

    public final Thread caller;
    public final String inputPath;
    public final String outputPath;
    public final Bitmap bitmap;
    public Exception error;

    public MuxThread(Thread caller, String inputPath, String outputPath, Bitmap bitmap) {
        super("MuxThread");
        this.caller = caller;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.bitmap = bitmap;
    }


    @Override
    public final void run() {
        try {
            new ExtractDecodeEditEncodeMux(caller, inputPath, outputPath, bitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
            // processCollage reads this field only after join returns, and join makes this write
            // visible to it.
            error = ex;
        }
    }
}

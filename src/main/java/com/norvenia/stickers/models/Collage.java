package com.norvenia.stickers.models;

import android.graphics.RectF;
import android.net.Uri;

import com.norvenia.stickers.frames.CollageFrame;

/**
 * What a result picture is made of: the canvas layout, the background image with its crop and
 * rotation, the adjustment applied to it, an optional frame, and where the result goes.
 */
public class Collage {

    private Layout layout;
    private Uri backgroundUri;
    private RectF backgroundCrop;
    private float backgroundRotate;
    private CollageFrame collageFrame;
    private float imageAdjustment;
    private long createTime;
    private String resultPath;

    public Collage() {
    }

    /**
     * A plain canvas of that pixel size.
     */
    public Collage(int width, int height) {
        this.layout = new Layout(width, height, Integer.MAX_VALUE);
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public Uri getBackgroundUri() {
        return backgroundUri;
    }

    public void setBackgroundUri(Uri backgroundUri) {
        this.backgroundUri = backgroundUri;
    }

    /**
     * The part of the background shown, in its unit coordinates; null for all of it.
     */
    public RectF getBackgroundCrop() {
        return backgroundCrop;
    }

    public float getBackgroundRotate() {
        return backgroundRotate;
    }

    public CollageFrame getCollageFrame() {
        return collageFrame;
    }

    public void setCollageFrame(CollageFrame collageFrame) {
        this.collageFrame = collageFrame;
    }

    public float getImageAdjustment() {
        return imageAdjustment;
    }

    public void setImageAdjustment(float imageAdjustment) {
        this.imageAdjustment = imageAdjustment;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * A collage saved again gets a later time than before, so it sorts as newer.
     */
    public void increaseTime() {
        createTime = Math.max(createTime + 1, System.currentTimeMillis());
    }

    public String getResultPath() {
        return resultPath;
    }

    public void setResultPath(String resultPath) {
        this.resultPath = resultPath;
    }
}

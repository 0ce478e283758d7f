/*
 * Loads the bitmaps of a named frame from the app's assets at frames/<name>/3000 and exposes them
 * as public fields, with shader paints for the tiled parts. The constructor lists the folder and
 * requests every file through the async loader. One shared callback sorts each arriving bitmap
 * into a field by file name and builds its paint. Fields stay null until their file arrives, so
 * readers must null-check them; allLoaded turns true once every listed file has been delivered.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.stickers.utils.IAsyncImageLoader;

import java.util.ArrayList;

public class FrameSource {
    public Bitmap patternBitmap;
    public Bitmap leftBitmap;
    public Bitmap topBitmap;
    public Bitmap rightBitmap;
    public Bitmap bottomBitmap;
    public Bitmap topLeftBitmap;
    public Bitmap topRightBitmap;
    public Bitmap bottomLeftBitmap;
    public Bitmap bottomRightBitmap;

    public Paint leftPaint;
    public Paint topPaint;
    public Paint rightPaint;
    public Paint bottomPaint;
    public Paint patternPaint;

    public boolean allLoaded = false;

    public FrameSource(final Context context, final String name, IAsyncImageLoader loader) {
        try {
            // Any failure here, such as a missing folder, is caught below and leaves every field
            // null.
            String[] strings = context.getAssets().list("frames/" + name + "/3000");

            final ArrayList<Uri> uris = new ArrayList<Uri>(strings.length);
            for (String string : strings) {
                uris.add(Uri.parse(
                        "file:///android_asset/" + "frames/" + name + "/3000" + "/" + string
                ));
            }

            // A separate copy tracks the files not yet delivered, while uris itself drives the
            // load requests.
            final ArrayList<Uri> pending = new ArrayList<Uri>(uris);

            IAsyncImageLoader.OnLoaded callback = new IAsyncImageLoader.OnLoaded() {
                @Override
                public void onDrawableLoaded(Drawable drawable, Uri uri) {

                }

                @Override
                public void onLoadFailed() {

                }

                @Override
                public void onBitmapLoaded(Uri uri, Bitmap bitmap) {

                }

                @Override
                public boolean onBitmapLoading(Uri uri, Bitmap bitmap) {
                    // Removing by URI means a repeated delivery, or a file name not matched below,
                    // only affects the pending count.
                    pending.remove(uri);

                    String uriLastPath = uri.getLastPathSegment();
                    if ("pattern.png".equals(uriLastPath)) {
                        patternBitmap = bitmap;
                        patternPaint = new Paint();
                        patternPaint.setStyle(Paint.Style.STROKE);
                        // The stroke width equals the pattern width and the shader repeats on both
                        // axes, so CollageFrame can draw the pattern as a band inset by half that
                        // width.
                        patternPaint.setStrokeWidth(patternBitmap.getWidth());
                        patternPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                    } else if ("left.png".equals(uriLastPath)) {
                        leftBitmap = bitmap;
                        leftPaint = new Paint();
                        // Side strips repeat along their length and clamp across it; top and
                        // bottom use the opposite axes.
                        leftPaint.setShader(new BitmapShader(leftBitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT));
                    } else if ("top.png".equals(uriLastPath)) {
                        topBitmap = bitmap;
                        topPaint = new Paint();
                        topPaint.setShader(new BitmapShader(topBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
                    } else if ("right.png".equals(uriLastPath)) {
                        rightBitmap = bitmap;
                        rightPaint = new Paint();
                        rightPaint.setShader(new BitmapShader(rightBitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT));
                    } else if ("bottom.png".equals(uriLastPath)) {
                        bottomBitmap = bitmap;
                        bottomPaint = new Paint();
                        bottomPaint.setShader(new BitmapShader(bottomBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
                    } else if ("top_left.png".equals(uriLastPath)) {
                        // Corners get no paint of their own; CollageFrame draws them with its own
                        // paint.
                        topLeftBitmap = bitmap;
                    } else if ("top_right.png".equals(uriLastPath)) {
                        topRightBitmap = bitmap;
                    } else if ("bottom_left.png".equals(uriLastPath)) {
                        bottomLeftBitmap = bitmap;
                    } else if ("bottom_right.png".equals(uriLastPath)) {
                        bottomRightBitmap = bitmap;
                    }

                    // With an empty folder no callback ever runs, so allLoaded stays false.
                    allLoaded = pending.isEmpty();

                    // Returns true from the delivery that empties pending onward.
                    return allLoaded;
                }
            };

            for (Uri uri : uris) {
                loader.load(uri, null, callback);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isFrameAssetUri(Uri uri) {
        return "file".equals(uri.getScheme())
                && uri.getPathSegments().size() > 1
                && "android_asset".equals(uri.getPathSegments().get(0))
                && "frames".equals(uri.getPathSegments().get(1));
    }
}

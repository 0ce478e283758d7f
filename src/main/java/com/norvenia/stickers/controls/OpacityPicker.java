package com.norvenia.stickers.controls;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.norvenia.stickers.R;

/**
 * A view containing a seekbar to pick a value of opacity
 */
public class OpacityPicker extends FrameLayout {

    public static final int DEFAULT_VALUE = 0;

    /**
     * The seek bar to select values of opacity
     */
    public final SeekBar seekBar;

    /**
     * A callback that will be fired every time the value is changed.
     */
    public OnOpacityChangedListener listener;

    /**
     * Create an instance of opacity picker programmatically
     *
     * @param context the context to use for the view
     */
    public OpacityPicker(Context context) {
        super(context);

        View.inflate(getContext(), R.layout.stckr_opacity_picker, this);

        seekBar = (SeekBar) findViewById(R.id.seekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags notify the listener; setProgress from setAlpha does not.
                if (fromUser) {

                    // Progress maps onto alpha 0x80–0xFF, so opacity never drops below half. For
                    // example, progress 0x40 gives 0xC0. Values outside the range are clamped.
                    int alpha = progress + 0x80;
                    if (alpha < 0x80) {
                        alpha = 0x80;
                    } else if (alpha > 0xFF) {
                        alpha = 0xFF;
                    }

                    notifyColorChanged(alpha);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The inverse of the drag mapping: 0xFF gives 0x7F, and anything below 0x80 gives 0.
     */
    public void setAlpha(int alpha) {
        alpha -= 0x80;
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 0x7F) {
            alpha = 0x7F;
        }

        seekBar.setProgress(alpha);
    }

    public void setColor(int color) {
        // The unsigned shift takes the top byte as 0–255 even when the color int is negative.
        setAlpha(color >>> 24);
    }

    /**
     * Set the callback to be notified on new opacity selection
     *
     * @param listener the listener
     */
    public void setOnColorChangeListener(OnOpacityChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener that a new opacity is chosen
     *
     * @param alpha the new value of opacity
     */
    private void notifyColorChanged(int alpha) {
        if (listener != null) listener.onOpacityChanged(alpha);
    }

    public interface OnOpacityChangedListener {
        public void onOpacityChanged(int alpha);
    }
}

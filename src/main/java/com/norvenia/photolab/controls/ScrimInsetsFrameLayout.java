/*
 * A frame layout that records the system window insets it receives and paints a scrim drawable
 * over the four edge strips they cover, after its own content and children. The insets listener
 * stores the latest values, notifies an optional InsetChangeListener, turns drawing on only when
 * insets exist and a scrim is set, and consumes the insets on both of its return paths. draw then
 * reuses one Rect to place the scrim over the top, bottom, left and right bands.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.informe.barbify.R;

public class ScrimInsetsFrameLayout extends FrameLayout {

	/**
	 * Read from the styleable at index 0 with the widget's default style; null when no drawable is
	 * given.
	 */
	public final Drawable scrim;
	/**
	 * Null until the first insets arrive, and draw paints no scrim before then.
	 */
	public Rect insets;
	public final Rect tempBounds = new Rect();
	public InsetChangeListener insetChangeListener;

	@SuppressWarnings("UnusedDeclaration")
	public ScrimInsetsFrameLayout(Context context) {
		this(context, null);
	}

	@SuppressWarnings("UnusedDeclaration")
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a =context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
				defStyle, R.style.Widget_Design_ScrimInsetsFrameLayout);
		scrim = a.getDrawable(0);
		a.recycle();

		// Drawing stays off until insets arrive, which skips the draw pass while there is nothing
		// to paint.
		setWillNotDraw(true);

		ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener() {
			@Override
			public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				// The first call allocates the Rect; a later call with unchanged insets skips the
				// listener and the redraw and just consumes them.
				if (ScrimInsetsFrameLayout.this.insets == null) {
					ScrimInsetsFrameLayout.this.insets = new Rect();
				} else {
					if (ScrimInsetsFrameLayout.this.insets.left == insets.getSystemWindowInsetLeft()
							&& ScrimInsetsFrameLayout.this.insets.top == insets.getSystemWindowInsetTop()
							&& ScrimInsetsFrameLayout.this.insets.right == insets.getSystemWindowInsetRight()
							&& ScrimInsetsFrameLayout.this.insets.bottom == insets.getSystemWindowInsetBottom()) {
						return insets.consumeSystemWindowInsets();
					}
				}
				ScrimInsetsFrameLayout.this.insets.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());

				if (insetChangeListener != null) insetChangeListener.onInsetsChanged();

				// Drawing is turned on only when there are insets and a scrim.
				ScrimInsetsFrameLayout.this.setWillNotDraw(!insets.hasSystemWindowInsets() || scrim == null);
				// Redraws on the next animation frame so the strips follow the new insets.
				ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);
				return insets.consumeSystemWindowInsets();
			}
		});
	}

	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// The canvas is shifted by the scroll offset so the strips stay pinned to the view's
			// edges while the content scrolls.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			tempBounds.set(0, 0, width, insets.top);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);
			// Bottom
			tempBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);
			// Left
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);
			// Right
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// As the drawable's callback, the view receives its redraw requests while attached;
			// clearing it on detach drops the drawable's reference to the view.
			scrim.setCallback(this);
		}
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setInsetChangeListener(InsetChangeListener insetChangeListener) {
		this.insetChangeListener = insetChangeListener;
	}

	public interface InsetChangeListener {
		void onInsetsChanged();
	}
}

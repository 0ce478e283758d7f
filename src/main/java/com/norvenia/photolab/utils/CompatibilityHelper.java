/*
 * Static helpers for view styling and listener cleanup: version-dependent HTML parsing,
 * theme-based tinting of progress bars, swipe-refresh spinners, image views and menus, surface
 * backgrounds, and bottom system-bar padding. Some helpers build on others. tintProgressBar
 * resolves a theme color and passes it to setProgressColor. tintMenu calls tintMenuItem for each
 * item and recurses into submenus. The class holds no fields, so every call depends only on its
 * arguments.
 */
package com.norvenia.photolab.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.elevation.SurfaceColors;
import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.PlatformHelpers;

/**
 * This class offers an API that hides version specific statements from the user of this class.
 * How this is done in detail is up to the implementation of the included methods.
 */
public class CompatibilityHelper
{
	/**
	 * On Nougat or later the call goes through PlatformHelpers; older versions use the
	 * one-argument Html.fromHtml.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static Spanned fromHtml(String source) {
		if (UtilsCommon.isNougatOrLater()) {
			return PlatformHelpers.fromHtml(source);
		} else {
			return Html.fromHtml(source);
		}
	}

	/**
	 * Prefers the observer the caller saved while it is still alive, and otherwise uses the view's
	 * current one. Calling remove on a dead observer throws IllegalStateException. When neither
	 * observer is alive, nothing is removed.
	 */
	public static void removeLayoutListener(View view,
	                                        ViewTreeObserver existingObserver,
	                                        ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		ViewTreeObserver viewTreeObserver = null;

		if(existingObserver != null && existingObserver.isAlive()) {
			viewTreeObserver = existingObserver;
		} else if(view != null) {
			viewTreeObserver = view.getViewTreeObserver();
		}

		if(viewTreeObserver != null && viewTreeObserver.isAlive()) {
			viewTreeObserver.removeOnGlobalLayoutListener(listener);
		}
	}

	public static void tintProgressBar(ProgressBar progressBar)
	{
		// The color comes from the progressBarTint theme attribute, resolved through the bar's
		// context; MaterialColors.getColor throws if the theme does not define it.
		setProgressColor(progressBar, MaterialColors.getColor(progressBar, R.attr.progressBarTint));
	}

	public static void setSwipeColors(@NonNull SwipeRefreshLayout swipeRefreshLayout) {
		int srlColor = MaterialColors.getColor(swipeRefreshLayout, com.applovin.sdk.R.attr.colorPrimary);
		swipeRefreshLayout.setColorSchemeColors(srlColor);
	}

	public static void setSurfaceBackground(Context context, View view) {
		if (view == null) return;

		// SURFACE_2 gives the Material elevated surface tone computed from the context's theme.
		int surfaceColor2 = SurfaceColors.SURFACE_2.getColor(context);

		view.setBackgroundColor(surfaceColor2);
	}

	public static void setProgressColor(ProgressBar progressBar, int color)
	{
		// Only the indeterminate drawable is tinted, with SRC_IN so it keeps its shape but takes
		// the solid color; a bar without one is left unchanged.
		Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();

		if (indeterminateDrawable != null) {
			progressBar.toString();
			Integer.toHexString(color);
			indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	public static void tintImageView(@Nullable ImageView imageView, @ColorInt int color) {
		if (imageView == null) return;

		// The tint list covers ordinary drawables; a DrawerArrowDrawable is also recolored
		// directly through setColor.
		ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));

		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof DrawerArrowDrawable) {
			((DrawerArrowDrawable) drawable).setColor(color);
		}
	}

	public static void tintMenuItem(MenuItem item, int color) {
		if (item == null) return;

		Drawable icon = item.getIcon();
		if (icon != null) {
			// mutate() keeps the tint from spreading to other users of the same drawable state,
			// and setting the icon again makes the item pick up the change.
			DrawableCompat.setTint(icon.mutate(), color);
			item.setIcon(icon);
		}
	}

	public static void tintMenu(Menu menu, @ColorInt int color, @ColorInt int subMenuColor) {
		if(menu == null) return;

		// Top-level items get color, while submenu items at every depth get subMenuColor, because
		// the recursion passes subMenuColor for both arguments. For example, tintMenu(menu, white,
		// black) also makes a submenu nested inside a submenu black.
		for(int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			tintMenuItem(item, color);

			if (item.hasSubMenu()) {
				tintMenu(item.getSubMenu(), subMenuColor, subMenuColor);
			}
		}
	}

	/**
	 * Keeps the view's content above the navigation bar when the window draws behind it: the
	 * bottom system bar inset is added to the view's own bottom padding. A null view is ignored.
	 */
	public static void applyBottomInsets(android.app.Activity activity, @Nullable View view) {
		if (activity == null || view == null) return;

		// The padding is captured once, outside the listener, so repeated inset passes add to the
		// original value instead of stacking. With 16 px padding and a 48 px bar, every pass sets
		// 64, not 64 and then 112.
		final int paddingBottom = view.getPaddingBottom();
		androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
			int bottom = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars()).bottom;
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), paddingBottom + bottom);
			return insets;
		});
		// Requests a dispatch so the listener runs even if insets were already applied to this
		// view.
		androidx.core.view.ViewCompat.requestApplyInsets(view);
	}
}

/*
 * Wraps a Material bottom navigation bar inside a LinearLayout and exposes index-based items,
 * selection and theme colors. MaterialInternalImpl creates the Material view when the fields are
 * initialized, replaces this layout's children with it, and turns its item-selected events into
 * OnNavigationItemSelectedListener calls. Menu item ids equal positions in the items array, so ids
 * and indexes are interchangeable. Selection made in code sets suppressListener so the listener
 * gets user=false, while real taps arrive with user=true. Icons given by Uri load asynchronously
 * through Glide and fall back to the drawable resource.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Executors;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.navigation.NavigationBarView;
import com.informe.barbify.R;
import com.norvenia.photolab.models.ToolbarTheme;
import com.norvenia.stickers.utils.UtilsCommon;

public class BottomNavigationView extends LinearLayout {
    /**
     * -1 means no item has been chosen yet; the next setSelectedItem then forces the Material
     * view's selection.
     */
    public int selectedIndex = -1;

    public MenuItem[] items;
    public OnNavigationItemSelectedListener listener;
    public ColorStateList iconColorStateList;
    public ColorStateList textColorStateList;
    /**
     * The last applied theme colors, where null means the theme default. setTheme compares against
     * these to skip work that would change nothing.
     */
    public Integer tabBarSelectedImageColor;
    public Integer tabBarTextColor;
    public Integer tabBarSelectedTextColor;

    /**
     * Handles selection events from the Material view. They are ignored once the context is
     * destroyed or when no listener is set; otherwise the index is recorded before the listener
     * runs, and the listener's result is returned.
     */
    public final MaterialInternalImpl internalImpl = new MaterialInternalImpl(this,
            (itemIndex, user) -> {
                if (UtilsCommon.isDestroyed(getContext())) return false;
                if (listener != null) {
                    selectedIndex = itemIndex;
                    return listener.onItemSelected(itemIndex, user);
                }
                return false;
            }
    );

    public BottomNavigationView(Context context) {
        this(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rebuilds the menu unless the new array has the same length and equal items at every
     * position; items must be non-null. For example, an equal new [A,B] replacing [A,B] does
     * nothing, while [A,B,C] always rebuilds.
     */
    public final void setItems(MenuItem[] items) {
        if (this.items != null && this.items.length == items.length) {
            boolean changes = false;
            for (int i = 0; i < items.length; i++) {
                if (!UtilsCommon.isEqual(this.items[i], items[i])) {
                    changes = true;
                    break;
                }
            }
            if (!changes) return;
        }

        this.items = items;
        // Passes the current selection so the rebuilt menu keeps the same selected index.
        internalImpl.setItems(items, selectedIndex);
    }

    public int getItemsCount() {
        return items != null ? items.length : 0;
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedItem(int itemIndex) {
        if (UtilsCommon.isViewDestroyed(this)) return;
        // Read before it is overwritten: the first selection, coming from -1, is forced even if
        // the Material view already reports that id.
        final boolean isDefault = selectedIndex < 0;
        selectedIndex = itemIndex;
        internalImpl.setSelected(itemIndex, isDefault);
    }


    /**
     * Derives text and icon tints and an indicator color from the theme's tab colors. A null theme
     * makes all three colors null. So a first call with a null theme matches the initial null
     * fields and returns at once, keeping the defaults set by MaterialInternalImpl.
     */
    public void setTheme(ToolbarTheme theme, @ColorInt int background) {
        final Integer tabBackground = theme != null ? theme.tabBarBackground : null;
        final Integer tabBarTextColor = theme != null ? theme.tabBarTextColor : null;
        final Integer tabBarSelectedTextColor = theme != null ? theme.tabBarSelectedTextColor : null;
        final Integer tabBarSelectedImageColor = theme != null ? theme.tabBarSelectedImageColor : null;

        if (UtilsCommon.isEqual(this.tabBarTextColor, tabBarTextColor)
                && UtilsCommon.isEqual(this.tabBarSelectedTextColor, tabBarSelectedTextColor)
                && UtilsCommon.isEqual(this.tabBarSelectedImageColor, tabBarSelectedImageColor)) {
            return;
        }
        this.tabBarTextColor = tabBarTextColor;
        this.tabBarSelectedTextColor = tabBarSelectedTextColor;
        this.tabBarSelectedImageColor = tabBarSelectedImageColor;

        Resources res = getResources();

        // With no custom color, the stored lists are cleared and the resource tints below are used
        // instead.
        if (this.tabBarTextColor == null && this.tabBarSelectedTextColor == null && this.tabBarSelectedImageColor == null) {
            this.iconColorStateList = null;
            this.textColorStateList = null;
        } else {
            int defaultNavigationTextColor = this.tabBarTextColor != null ? this.tabBarTextColor :
                    MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant);
            int defaultNavigationTextColorSelected = this.tabBarSelectedTextColor != null ? this.tabBarSelectedTextColor :
                    MaterialColors.getColor(this, R.attr.colorOnSurface);
            int defaultNavigationIconColorSelected = this.tabBarSelectedImageColor != null ? this.tabBarSelectedImageColor :
                    MaterialColors.getColor(this, R.attr.colorOnSecondaryContainer);

            // The checked state comes first because ColorStateList matches in order, so the empty
            // state set must come last as the fallback.
            this.textColorStateList = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{defaultNavigationTextColorSelected, defaultNavigationTextColor}
            );

            // When the selected icon color equals the selected text color, the text list is reused
            // for icons.
            this.iconColorStateList = UtilsCommon.isEqual(defaultNavigationTextColorSelected, defaultNavigationIconColorSelected)
                    ? this.textColorStateList
                    : new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{defaultNavigationIconColorSelected, defaultNavigationTextColor}
                );
        }

        int checkedColor;
        ColorStateList textColorStateList = this.textColorStateList != null ? this.textColorStateList :
                ResourcesCompat.getColorStateList(res,
                        R.color.m3_navigation_bar_item_with_indicator_label_tint, getContext().getTheme());

        ColorStateList iconColorStateList = this.iconColorStateList != null ? this.iconColorStateList :
                ResourcesCompat.getColorStateList(res,
                    R.color.m3_navigation_bar_item_with_indicator_icon_tint, getContext().getTheme());

        // With neither a selected image color nor a tab background, the indicator uses the theme's
        // colorSecondaryContainer. Otherwise it is the selected image color (or
        // colorOnSecondaryContainer) layered at 10% alpha over background.
        if (this.tabBarSelectedImageColor == null && tabBackground == null) {
            checkedColor = MaterialColors.getColor(this, R.attr.colorSecondaryContainer);
        } else {
            int color = this.tabBarSelectedImageColor != null ? this.tabBarSelectedImageColor :
                    MaterialColors.getColor(this, R.attr.colorOnSecondaryContainer);
            checkedColor = MaterialColors.layer(background, color, .1f);
        }

        internalImpl.setTheme(textColorStateList, iconColorStateList,
                ColorStateList.valueOf(checkedColor));
    }

    /**
     * Immutable description of one tab: a drawable resource, an optional remote icon and a title.
     * Equality covers all three so setItems can skip unchanged arrays; title must be non-null for
     * equals and hashCode.
     */
    public static class MenuItem {
        public final int iconRes;
        public final Uri iconUri;
        public final CharSequence title;

        public MenuItem(@DrawableRes int iconRes, Uri iconUri, String title) {
            this.iconRes = iconRes;
            this.iconUri = iconUri;
            this.title = title;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MenuItem)) return false;
            MenuItem other = (MenuItem) o;
            if (iconRes != other.iconRes) return false;
            if (iconUri != null ? !iconUri.equals(other.iconUri) : other.iconUri != null)
                return false;
            return title.equals(other.title);
        }

        @Override
        public final int hashCode() {
            int result = iconRes;
            result = 31 * result + (iconUri != null ? iconUri.hashCode() : 0);
            result = 31 * result + title.hashCode();
            return result;
        }
    }

    public interface OnNavigationItemSelectedListener {
        boolean onItemSelected(int itemIndex, boolean user);
    }

    /**
     * {@link com.google.android.material.bottomnavigation.BottomNavigationView} internal attachment
     */
    public static class MaterialInternalImpl {
        public final BottomNavigationView view;
        public final com.google.android.material.bottomnavigation.BottomNavigationView navigationView;
        public boolean suppressListener;

        /**
         * Installs the Material view with the default M3 tints and no background. Its selection
         * listener reports user=false when the change comes from setSelected.
         */
        public MaterialInternalImpl(BottomNavigationView view, OnNavigationItemSelectedListener listener) {
            this.view = view;
            this.navigationView = new com.google.android.material.bottomnavigation.BottomNavigationView(view.getContext());

            Resources res = view.getResources();
            Resources.Theme theme = view.getContext().getTheme();

            ColorStateList defaultMenuTextColor = ResourcesCompat.getColorStateList(res,
                    R.color.m3_navigation_bar_item_with_indicator_label_tint, theme);

            ColorStateList defaultMenuIconColor = ResourcesCompat.getColorStateList(res,
                    R.color.m3_navigation_bar_item_with_indicator_icon_tint, theme);

            this.navigationView.setItemTextColor(defaultMenuTextColor);
            this.navigationView.setItemIconTintList(defaultMenuIconColor);
            this.navigationView.setBackground(null);
            this.navigationView.setOnNavigationItemSelectedListener(item -> {
                if (listener != null) {
                    listener.onItemSelected(item.getItemId(), !suppressListener);
                }
                // Returning true lets the Material view mark the tapped item as selected.
                return true;
            });
            // Removes any earlier children so this layout hosts only the Material view.
            view.removeAllViews();
            view.addView(this.navigationView);
        }

        public void setItems(MenuItem[] items, int selected) {
            final Menu menu = navigationView.getMenu();
            // The menu is rebuilt from scratch on every call.
            menu.clear();

            final Context context = view.getContext();

            // 24 dp converted to pixels, for example 72 at density 3.0; Glide's override loads the
            // bitmap at that size.
            int pixSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                24.0f, view.getResources().getDisplayMetrics());

            final RequestManager requestManager = Glide.with(context);

            for (int i = 0; i < items.length; i++) {
                // Items beyond the Material view's maximum count are dropped.
                if (i >= navigationView.getMaxItemCount()) {
                    break;
                }
                final MenuItem item = items[i];
                final CharSequence title = item.title;

                // The item id is its array index, which the selection listener later reports.
                final android.view.MenuItem item1 = menu.add(
                        Menu.NONE,
                        i,
                        Menu.NONE,
                        title);

                MenuItemCompat.setTooltipText(item1, title);

                if (UtilsCommon.isEmpty(item.iconUri)) {
                    item1.setIcon(item.iconRes);
                } else {
                    // The title is blanked while the remote icon is pending; each Glide callback
                    // below restores it along with an icon.
                    item1.setTitle("");

                    // If the load fails, Glide hands iconRes to onLoadFailed as the error
                    // drawable, so the tab still gets its resource icon.
                    RequestBuilder<Bitmap> request = requestManager
                            .asBitmap()
                            .load(item.iconUri)
                            .fitCenter()
                            .placeholder(R.drawable.bottom_navigation_placeholder)
                            .override(pixSize)
                            .error(item.iconRes);

                    Target<Bitmap> target = new CustomTarget<Bitmap>() {
                        // Called when Glide releases the bitmap; the item switches to the resource
                        // icon so it stops using the released bitmap.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // Each callback returns early once the context is destroyed, so no
                            // menu item is touched after its activity is gone.
                            if (UtilsCommon.isDestroyed(context)) return;
                            final Drawable drawable = ContextCompat.getDrawable(context, item.iconRes);
                            item1.setIcon(drawable);
                            item1.setTitle(title);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            if (UtilsCommon.isDestroyed(context)) return;
                            item1.setIcon(errorDrawable);
                            item1.setTitle(title);
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            if (UtilsCommon.isDestroyed(context)) return;
                            item1.setIcon(placeholder);
                            item1.setTitle(title);
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            if (UtilsCommon.isDestroyed(context)) return;
                            final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), resource);
                            item1.setIcon(drawable);
                            item1.setTitle(title);
                        }
                    };

                    request.into(target);
                }
            }

            // Goes through the outer view so selectedIndex and the force-on-first-selection rule
            // stay in step.
            view.setSelectedItem(selected);
        }

        /**
         * Selects the item unless it is already selected, or always when force is set.
         * suppressListener is true only during the call, so the listener reports user=false.
         */
        public void setSelected(int item, boolean force) {
            final NavigationBarView navigationBarView = this.navigationView;
            if (force || navigationBarView.getSelectedItemId() != item) {
                suppressListener = true;
                navigationBarView.setSelectedItemId(item);
                suppressListener = false;
            }
        }

        public void setTheme(ColorStateList textColors,
                             ColorStateList iconColors,
                             ColorStateList activeIndicatorColor) {
            // Passes the tints straight to the Material view; the active indicator takes a state
            // list holding one color.
            navigationView.setItemTextColor(textColors);
            navigationView.setItemIconTintList(iconColors);
            navigationView.setItemActiveIndicatorColor(activeIndicatorColor);
        }
    }
}

/*
 * Shows a horizontal list of color swatches from a resource array and reports the picked color to
 * an OnColorChangedListener. The picker keeps the opaque form of the initial color in color and
 * gives it to ColorListAdapter as the selected value. Each bound item stores its color in its tag
 * and shares itemClickListener, which updates both picker and adapter and rebinds the list. The
 * reported color is masked by rgbColor, which carries the initial color's alpha.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

public class ListColorPicker extends FrameLayout {
    public final RecyclerView colorList;
    public OnColorChangedListener colorListener;
    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.shouldIgnoreClick(v))
                return;

            if (colorList == null || colorList.getAdapter() == null)
                return;

            // The tag is the int color set in onBindViewHolder; every item is rebound so the
            // selection frame moves.
            int color = (int) v.getTag();
            setColor(color);
            ColorListAdapter adapter = (ColorListAdapter) colorList.getAdapter();
            adapter.selectedColor = color;
            colorList.getAdapter().notifyDataSetChanged();
            // The mask keeps the clicked RGB and ANDs its alpha with the initial alpha: initial
            // 0x80112233 gives rgbColor 0x80ffffff, and clicking 0xff00ff00 then reports
            // 0x8000ff00.
            if (colorListener != null) colorListener.onColorChanged(ListColorPicker.this.color & rgbColor);
        }
    };
    public interface OnColorChangedListener {
        void onColorChanged(@ColorInt int color);
    }
    public final int rgbColor;
    public int color;

    public ListColorPicker(Context context, @ColorInt int color, boolean fullPalette) {
        super(context);

        // All RGB bits set and alpha taken from the argument, so it works as a mask that only
        // limits alpha.
        rgbColor = color | 0xffffff;
        // Selection compares against this opaque value, so a translucent initial color matches a
        // palette entry with the same RGB and full alpha.
        setColor(color | 0xff000000);

        View.inflate(getContext(), R.layout.stckr_color_picker, this);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        ColorListAdapter colorAdapter = new ColorListAdapter(getContext(), this.color, fullPalette,
                itemClickListener);

        colorList = findViewById(android.R.id.list);
        colorList.setLayoutManager(layoutManager);
        colorList.setItemAnimator(new DefaultItemAnimator());
        colorList.setAdapter(colorAdapter);
        // First palette entry equal to the selected color; with no match the list starts at
        // position 0.
        int selectedIndex = 0;
        for (int i = 0; i < colorAdapter.colors.length; ++i) {
            if (colorAdapter.colors[i] == colorAdapter.selectedColor) {
                selectedIndex = i;
                break;
            }
        }
        colorList.scrollToPosition(selectedIndex);
    }

    private void setColor(int color) {
        this.color = color;
    }

    public static class ColorListAdapter extends RecyclerView.Adapter<ColorListAdapter.ViewHolder> {
        public final LayoutInflater inflater;
        public final int[] colors;
        public final View.OnClickListener clickListener;
        public int selectedColor;
        public final ShapeDrawable checkerDrawable;

        public ColorListAdapter(Context context, int color, boolean fullPalette,
                                View.OnClickListener clickListener) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The count and order of swatches come entirely from whichever array fullPalette
            // picks.
            colors = context.getResources().getIntArray(fullPalette ? R.array.stckr_color_collection :
                    R.array.stckr_color_no_palette_collection);

            this.clickListener = clickListener;
            this.selectedColor = color;

            Paint checkerPaint = new Paint();
            checkerPaint.setStyle(Paint.Style.FILL);
            // 3x3 grid of sample colors marking the palette entry
            checkerDrawable = new ShapeDrawable(new Shape() {
                @Override
                public void draw(Canvas canvas, Paint paint) {
                    // Cells are thirds of the shape size, which follows the drawable bounds; index
                    // i goes to column i % 3 and row i / 3, reading the first nine entries of
                    // TextStickerDrawable.COLORS.
                    float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;

                    for (int i = 0; i < 9; ++i) {
                        paint.setColor(TextStickerDrawable.COLORS[i]);
                        canvas.drawRect(cellWidth * (i % 3), cellHeight * (i / 3),
                                cellWidth * ((i % 3) + 1), cellHeight * ((i / 3) + 1), paint);
                    }
                }
            });
            checkerDrawable.setBounds(0, 0, 100, 100);
            checkerDrawable.setIntrinsicWidth(100);
            checkerDrawable.setIntrinsicHeight(100);
            // The paint handed to draw is this drawable's own paint, its color overwritten for
            // each cell.
            checkerDrawable.getPaint().set(checkerPaint);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Colors pass through long: 0xff00ff00 sign-extends to a negative long and narrows
            // back to the same int.
            int color = (int) getItemId(position);

            // An entry whose low 24 bits equal 0x012345 shows the grid drawable; other swatches
            // have their alpha ANDed with 0xdd, so 0xffff0000 draws as 0xddff0000.
            holder.icon.setImageDrawable((color & 0xffffff) == 0x00012345 ?
                    checkerDrawable : new ColorDrawable(0xddffffff & color));

            View itemView = holder.itemView;
            // Exact int comparison including alpha, against the opaque value set at construction
            // or the last clicked color.
            boolean selected = color == selectedColor;

            if (itemView instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) itemView;
                frameLayout.setForeground(itemView.getResources().getDrawable(selected ?
                        R.drawable.stckr_edit_panel_bg_grid_item_selected :
                        R.drawable.stckr_grid_selector, itemView.getContext().getTheme()));
            }

            holder.itemView.setTag(color);
            holder.itemView.setOnClickListener(clickListener);
        }

        @Override
        public long getItemId(int position) {
            return colors[position];
        }

        @Override
        public int getItemViewType(int position) {
            return ViewHolder.layoutId;
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);

            // Clears everything onBindViewHolder sets, so a recycled holder carries no old swatch,
            // frame, tag or click listener into its next position.
            holder.icon.setImageDrawable(null);

            View itemView = holder.itemView;

            if (itemView instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) itemView;
                frameLayout.setForeground(null);
            }

            holder.itemView.setTag(null);
            holder.recycle();
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView {
            public final ImageView icon;
            public static final int layoutId = R.layout.stckr_popup_color_list_item;

            public ViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                super(inflater.inflate(layoutId, viewGroup, false));

                icon = itemView.findViewById(android.R.id.icon);
            }

            @Override
            public void recycle() {
                itemView.setOnClickListener(null);
            }
        }
    }

    public void setOnColorChangeListener(OnColorChangedListener listener) {
        this.colorListener = listener;
    }
}

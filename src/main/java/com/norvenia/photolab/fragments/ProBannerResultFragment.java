/*
 * Shows an inherited result view as a non-interactive demo inside an upgrade banner layout, with
 * banner texts and an upgrade button. onCreateView places the parent's view in a content container
 * and lays a clickable overlay on top. onViewCreated finishes the activity when no TemplateModel
 * is in the arguments; otherwise it fills the texts, which depend on the "from_similar" flag, and
 * for the non-similar case fills one line from a count computed in the background. onImageLoaded
 * then sizes the container to the loaded image's aspect ratio.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.ProBannerActivity;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.utils.UtilsCommon;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import unnamed.CacheCleanupTask;

public class ProBannerResultFragment extends ResultFragment {

    private static final String TAG = UtilsCommon.createTag("ProBannerResultFragment");
    public static final int DEFAULT_VALUE = 0;

    public RelativeLayout mContentLayout;

    @Override
    public final void updateToolbarState() {
        super.updateToolbarState();
    }

    @Override
    public final EditPanel.EditorToolbar getEditorToolbar() {
        return EditPanel.EditorToolbar.NO_OP;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is added first and the overlay second, so the overlay is drawn above
        // it and receives its taps.
        View root = inflater.inflate(R.layout.pro3, container, false);

        mContentLayout = root.findViewById(android.R.id.content);
        View mainView = super.onCreateView(inflater, container, savedInstanceState);
        mContentLayout.addView(mainView);

        // prevent clicks
        View disableClicksView = new View(inflater.getContext());
        // As a clickable MATCH_PARENT view added last, it consumes the taps that would otherwise
        // reach the result view beneath.
        disableClicksView.setClickable(true);
        mContentLayout.addView(disableClicksView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return root;
    }

    @Override
    public final void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = view.getContext();
        Bundle args = getArguments();

        final TemplateModel template = (TemplateModel) args.getParcelable(TemplateModel.EXTRA);
        // Finishing here returns before any listener or text is set.
        if(template == null) {
            requireActivity().finish();
            return;
        }

        View view1 = view.findViewById(android.R.id.button1);
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity instanceof ProBannerActivity) {
                    ((ProBannerActivity) activity).upgradeApp(null, "proeffect");
                    AnalyticsEvent.logGoproBannerAccept(activity, template.legacyId, "demo");
                }
            }
        });

        final boolean fromSimilar = args.getBoolean("from_similar");

        TextView text1 = view.findViewById(android.R.id.text1);
        if(fromSimilar) {
            text1.setText(getString(R.string.pro_composition_item1));
        } else {
            text1.setText(getString(R.string.banner3_item1, LocalizedString.getLocalized(context, template.title)));
        }

        ((TextView) view.findViewById(R.id.text_line3)).setText(R.string.banner3_item4);

        if (fromSimilar) {
            ((TextView) view.findViewById(R.id.text_line1)).setText(R.string.pro_composition_item4);
            view.findViewById(R.id.text_line2).setVisibility(View.GONE);
        } else {
            // The background task yields an Integer; a null or non-positive result leaves
            // text_line1 and text_line2 as the layout defines them. For example, a count of 5 is
            // formatted with the plural resource, wrapped in <b> tags and parsed as HTML, with the
            // FROM_HTML_MODE_LEGACY flag on API 24 and later.
            KtUtils.Companion.executeAsync("getProTemplatesCount", this,
                    new CacheCleanupTask(context, 2),
                    new Function2<Integer, Exception, Unit>() {
                        @Override
                        public Unit invoke(Integer result, Exception error) {
                            int count = result == null ? DEFAULT_VALUE : result;
                            if (count <= DEFAULT_VALUE) {
                                return null;
                            }
                            CharSequence txt = getString(R.string.banner3_item2,
                                    "<b>" + view.getResources().getQuantityString(R.plurals.templates, count, count) + "</b>");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                txt = Html.fromHtml(txt.toString(), Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                txt = Html.fromHtml(txt.toString());
                            }
                            ((TextView) view.findViewById(R.id.text_line1)).setText(txt);
                            view.findViewById(R.id.text_line2).setVisibility(View.VISIBLE);
                            return null;
                        }
                    });
        }
    }

    @Override
    public final void onImageLoaded(StickerDrawable stickers) {
        // The toolbar is updated first, even when the fragment is already dead.
        super.updateToolbarState();
        if (UtilsCommon.isDead(this))
            return;
        // Resizing happens only when no sticker drawable was passed and the container exists.
        if (stickers != null || mContentLayout == null)
            return;
        StickersImageView givenImage = this.collageView;
        if (givenImage == null)
            return;
        Drawable drawable = givenImage.getImageDrawable();
        if (drawable == null || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The cast requires the container's parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
        float aspectRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        int minSide = getResources().getDimensionPixelSize(R.dimen.pro_demo_content_min_side_size);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Example: with minSide 300, a 400x200 image (ratio 2) gets width min(screen width, 600)
        // and height 300, while a 200x400 image (ratio 0.5) gets width 300 and height 600. Weight
        // 0 lets the explicit size take effect instead of weight-based sizing.
        if (aspectRatio > 1) {
            layoutParams.width = Math.min(screenWidth, (int) (minSide * aspectRatio));
            layoutParams.height = minSide;
        } else {
            layoutParams.width = minSide;
            layoutParams.height = (int) (minSide / aspectRatio);
        }
        layoutParams.weight = 0;
        mContentLayout.setLayoutParams(layoutParams);
    }
}

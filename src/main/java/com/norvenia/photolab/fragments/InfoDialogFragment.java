/*
 * Shows a dialog for one template: its localized title and a preview, loaded with Glide as either
 * a bitmap or a GIF, inside a frame sized to the template's preview aspect ratio. The template
 * comes from the fragment arguments. One button logs the selection and opens the photo chooser for
 * the template, and another opens the composition effect screen with it. The dialog dismisses
 * itself whenever the fragment pauses, so it is gone when the user comes back from either screen.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.portrait.CompositionEffectActivityPortrait;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

public class InfoDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag("InfoDialogFragment");

    public InfoDialogFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Without arguments there is no template, so the fragment dismisses itself and returns the
        // base dialog.
        if (arguments == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        TemplateModel template = arguments.getParcelable(TemplateModel.EXTRA);

        FragmentActivity activity = getActivity();

        // The shown event is logged only when the "infodialog_effects_collector" fetcher's collect
        // call returns true for this template id.
        if (template != null && AnalyticsWrapper.getFetcher("infodialog_effects_collector").collect(TAG, template.legacyId)) {
            AnalyticsEvent.infoDialogShown(activity, "combo", null, template.legacyId);
        }

        View customView = activity.getLayoutInflater().inflate(R.layout.dialog_info, null, false);

        ((TextView) customView.findViewById(android.R.id.title)).setText(LocalizedString.getLocalized(activity, template.title));

        ImageView preview = customView.findViewById(android.R.id.primary);
        String url = template.getPreviewUrl(activity);
        // Whether the preview is a GIF is decided from the URL's file extension alone, and that
        // choice selects the loader below.
        boolean isGif = FileExtension.isGif(MimeTypeMap.getFileExtensionFromUrl(url));
        Uri uri = Utils.parseUriOrNull(url);
        ProportionalFrameLayout proportionalFrameLayout = customView.findViewById(R.id.proportionalFrameLayout);
        // The ratio is set before the image loads, so the frame has its final size while the
        // preview is still loading.
        proportionalFrameLayout.setRatio(template.getPreviewAspect(url));

        // Still images go through a bitmap request with the app's image format and no
        // transformation. It caches the source data and shows an error drawable if loading fails.
        if (!isGif) {
            com.norvenia.stickers.utils.GlideUtils.createBitmapRequest(Glide.with(this), uri)
                    .format(UtilsCommon.getGlideOption(activity))
                    .dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.rect_effect_preview_error)
                    .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                    .into(preview);
        } else {
            // GIFs decode into GifDrawable, with the same caching, error drawable and scale-type
            // listener as the bitmap path.
            Glide.with(this)
                    .as(GifDrawable.class)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.rect_effect_preview_error)
                    .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                    .into(preview);
        }

        customView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UtilsCommon.isFragmentInvalid(InfoDialogFragment.this)) return;

                Context viewContext = InfoDialogFragment.this.getContext();

                // The selection is logged before the lock check, so it is recorded even for a
                // locked template. A missing parent id is sent as "-1".
                AnalyticsEvent.templateSelected(viewContext, template.legacyId, AnalyticsEvent.TemplateSelectedFrom.Composition, Long.toString(arguments.getLong("parent_composition_id", -1)), template.isVariants());
                // When the template is locked behind the pro banner, the photo chooser is not
                // opened.
                if (template.isLockedWithGoProBanner(activity)) return;

                Intent photoChooser = NewPhotoChooserActivity.newIntent(viewContext, template);
                // With CLEAR_TOP, if a photo chooser is already in the task, the activities above
                // it are closed instead of a second copy being stacked.
                photoChooser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                viewContext.startActivity(photoChooser);
            }
        });

        customView.findViewById(R.id.combos_with_effect)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UtilsCommon.isFragmentInvalid(InfoDialogFragment.this)) return;

                        Context viewContext = InfoDialogFragment.this.getContext();

                        Intent newCompositionIntent = new Intent(viewContext, CompositionEffectActivityPortrait.class);
                        newCompositionIntent.putExtra("template", template);
                        startActivity(newCompositionIntent);
                    }
                });

        // The back-key listener is given this fragment, unlike the dialogs that pass null.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Stckr_Dialog_Translucent)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setView(customView);

        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means the dialog never comes back after an opened activity
        // returns. State loss is allowed, so dismissing does not throw if the state has already
        // been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}

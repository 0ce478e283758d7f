/*
 * Hosts the stickers tab: a child frame holds either a result screen or a processing screen, and
 * the two are swapped with replace transactions. A remote config is loaded through a loader with a
 * fixed id. It is reloaded when connectivity returns, and on start when no loader exists yet. Each
 * delivery refreshes the result screen, or lets a processing screen that was waiting for stickers
 * start or cancel. Picking photos launches a chooser activity, and the crop models it returns
 * start a processing screen that carries this fragment's session id, which survives recreation
 * through saved state. Leaving the tab cancels any running processing and logs where the user left
 * from.
 */
package com.norvenia.photolab.wastickers.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.broadcasts.ConnectionLiveData;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.loaders.WAConfigLoader;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.wastickers.SNDStickersModel;
import com.norvenia.photolab.wastickers.activities.WAPhotoChooserActivity;
import com.norvenia.photolab.wastickers.config.WAConfig;
import com.norvenia.photolab.wastickers.services.SNDCacheCheckerCleanerService;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import unnamed.BackPressHandler;

public class SNDStickersTabFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener, LoaderManager.LoaderCallbacks<WAConfig> {

    public static final String LOG_TAG = UtilsCommon.getTag("SNDStickersTabFragment");

    public View rootView;
    @State
    protected double mSessionId = -1;
    /**
     * Latest config delivered by the loader, possibly null. It is assigned before the
     * dead-fragment check in onLoadFinished, so it is kept even when no child gets refreshed.
     */
    public WAConfig config;

    /**
     * Added to the host by attachToolbarCallback and removed in onPageUnselected; both calls need
     * this same instance, or removal would not find the listener.
     */
    public final BackPressHandler toolbarCallback = new BackPressHandler(this, 3);

    /**
     * Only a ToolbarActivity host gets the listener; any other host is skipped without error.
     */
    public void attachToolbarCallback() {
        FragmentActivity activity = getActivity();
        if(activity instanceof ToolbarActivity) {
            ToolbarActivity ta = (ToolbarActivity) activity;
            ta.addBackPressedListener(toolbarCallback);
        }
    }

    /**
     * Reselecting the tab scrolls the result list back to the top. Nothing happens when this
     * fragment or its child is dead, when the child is a processing screen, or when the list view
     * does not exist yet.
     */
    @Override
    public void onPageSelected() {
        if (UtilsCommon.isFragmentDead(this)) return;

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);

        if(UtilsCommon.isFragmentDead(fragment) || !(fragment instanceof SNDStickersResultFragment)) return;

        SNDStickersResultFragment f = (SNDStickersResultFragment)fragment;
        if(f.recyclerView != null) {
            f.recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Leaving the tab stops any processing: the cancel flag is set before generation is cancelled,
     * and then the frame switches to the result screen. The analytics label is "processing" in
     * that case; otherwise it is "start" when the saved model has no images and "result" when it
     * has some.
     */
    @Override
    public void onPageUnselected() {
        // Failures in cancelling, loading the model or logging are printed and swallowed, so the
        // back-press listener below is still removed.
        try {
            Context context = getContext();

            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);

            String from;

            if (fragment instanceof SNDStickersProcessingFragment) {
                SNDStickersProcessingFragment processingFragment = (SNDStickersProcessingFragment) fragment;
                processingFragment.setCancelRequested(true);
                processingFragment.cancelGeneration();
                showResultFragment();
                from = "processing";
            } else {
                from = UtilsCommon.isEmptyMap(SNDStickersModel.load(context).imagesById) ? "start" : "result";
            }

            AnalyticsEvent.logStickersTabBackButton(context, from);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        FragmentActivity activity = getActivity();
        if(activity instanceof ToolbarActivity) {
            ToolbarActivity ta = (ToolbarActivity) activity;
            ta.removeBackPressedListener(toolbarCallback);
        }
    }

    /**
     * The id and args are not consulted, so every id requested from this fragment yields a config
     * loader.
     */
    @Override
    public Loader<WAConfig> onCreateLoader(int id, Bundle args) {
        return new WAConfigLoader(requireContext());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This id must stay the same as in loadConfig and onStart, which look the loader up by it.
        LoaderManager.getInstance(this).initLoader(41924, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_snd_stickers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // A fresh session id is drawn only on first creation; after recreation the existing value
        // is kept.
        if (savedInstanceState == null) {
            mSessionId = BaseEvent.nextRandom();
        }

        // A processing screen already in the frame, for example after recreation, is left running;
        // in every other case the result screen is ensured.
        if(!(getChildFragmentManager().findFragmentById(R.id.stickers_content_frame) instanceof SNDStickersProcessingFragment)) {
            showResultFragment();
        }

        // Each connectivity callback triggers a config reload; the observer is bound to the view's
        // lifecycle owner rather than to the fragment's.
        ConnectionLiveData.observeConnection(getContext(), getViewLifecycleOwner(), () -> {
            loadConfig();
        });
    }

    /**
     * Commits nothing when the frame already holds a result screen. Otherwise it replaces the
     * frame's content; commitAllowingStateLoss lets this run even after state has been saved, and
     * in that case the transaction is not part of the saved state.
     */
    public void showResultFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.stickers_content_frame);

        if (!(fragment instanceof SNDStickersResultFragment)) {
            fragment = new SNDStickersResultFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction
                    .replace(R.id.stickers_content_frame, fragment, SNDStickersResultFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * With an existing config loader, onContentChanged makes it load again, or marks it changed if
     * it is stopped; without one, initLoader creates and starts it.
     */
    public void loadConfig() {
        if(UtilsCommon.isFragmentDead(this)) return;

        Loader<WAConfig> loader = LoaderManager.getInstance(this).getLoader(41924);
        if (loader instanceof WAConfigLoader) {
            ((WAConfigLoader) loader).onContentChanged();
        } else {
            LoaderManager.getInstance(this).initLoader(41924, null, this);
        }
    }

    /**
     * The isChange flag is passed to the chooser unchanged; its result comes back to
     * onActivityResult under the same request code.
     */
    public void openPhotoChooser(boolean isChange) {
        if (UtilsCommon.isFragmentDead(this)) return;

        Intent intent = new Intent(getActivity(), WAPhotoChooserActivity.class);
        intent.putExtra("isChange", isChange);
        startActivityForResult(intent, 8462);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only chooser results are handled, whatever the result code; a missing or empty
        // crop-model array changes nothing.
        if (requestCode == 8462) {
            CropNRotateModel[] models = null;
            if (data != null && data.getExtras() != null) {
                models = (CropNRotateModel[]) Utils.getCropModelArray(data.getExtras(), CropNRotateModel.TAG);
            }

            if(!UtilsCommon.isEmptyArray(models)) {
                FragmentManager fragmentManager = getChildFragmentManager();

                // The processing screen receives this fragment's session id, so processing runs
                // started within one session share it.
                Fragment fragment = SNDStickersProcessingFragment.newInstance(this.mSessionId, models, false);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction
                        .replace(R.id.stickers_content_frame, fragment, SNDStickersProcessingFragment.TAG)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * A result screen just refreshes. A processing screen is touched only when it reports that it
     * had no stickers. The flag is cleared first, so later deliveries don't act on it again. Then
     * processing starts when the config has at least one sticker; when the data is null or has no
     * stickers, generation is cancelled and an error toast is shown.
     */
    @Override
    public void onLoadFinished(Loader<WAConfig> loader, WAConfig data) {
        this.config = data;

        if (UtilsCommon.isFragmentDead(this)) return;

        Fragment f = getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);

        if (f instanceof SNDStickersResultFragment) {
            SNDStickersResultFragment resultFragment = (SNDStickersResultFragment) f;
            if (!UtilsCommon.isFragmentDead(resultFragment)) {
                resultFragment.refreshContent();
            }
        } else if (f instanceof SNDStickersProcessingFragment) {
            SNDStickersProcessingFragment processingFragment = (SNDStickersProcessingFragment) f;
            if (!UtilsCommon.isFragmentDead(processingFragment) && processingFragment.getNoStickers()) {
                processingFragment.setNoStickers(false);
                if (data != null && !UtilsCommon.isEmptyCollection(data.stickers)) {
                    processingFragment.startProcessing();
                } else {
                    processingFragment.cancelGeneration();
                    Utils.showToastText(processingFragment.requireContext(), "No stickers", ToastType.ERROR);
                }
            }
        }
    }

    /**
     * Config is not cleared on reset, so the last delivered value stays in place.
     */
    @Override
    public void onLoaderReset(Loader<WAConfig> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume queues a cache cleanup through the cache checker-cleaner service.
        SNDCacheCheckerCleanerService.enqueueCleanup(getContext(), true);
    }

    /**
     * Loads only when no loader exists yet and the device is online, hiding snackbars first. When
     * the device is offline, the connectivity observer set up in onViewCreated calls loadConfig
     * once its callback fires.
     */
    @Override
    public void onStart() {
        super.onStart();

        Context context = getContext();
        Loader<WAConfig> loader = LoaderManager.getInstance(this).getLoader(41924);

        if (loader != null || !UtilsCommon.isOnline(context)) {
            return;
        }

        ErrorHandler.hideSnackbars();
        loadConfig();
    }
}

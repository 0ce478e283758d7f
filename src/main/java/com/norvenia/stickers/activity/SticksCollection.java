/*
 * Screen where the user picks stickers and returns them to the caller. Selection state lives in a
 * SimpleImageSelectorImpl, which the ImageSelector methods delegate to, and StickersFragment is
 * shown in content_frame. Tapping a sticker of a group that is not loaded opens AskDialogFrag. Its
 * answer reaches mAskListener, which either buys or loads the group; both routes go through
 * installStickerGroup, which starts RemoteStickerCollectionLoader or hands the group to
 * RemoteResources. Load progress arrives as sticky EventBus events and drives a ProgressDialog.
 * onLoadFinished then selects the loaded sticker or shows an error toast. StickInstallReceiver is
 * enabled on first creation and disabled in finish.
 */
package com.norvenia.stickers.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.stickers.R;
import com.norvenia.stickers.data.RecentSticker;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.events.StickLoadProgressEvent;
import com.norvenia.stickers.fragments.AskDialogFrag;
import com.norvenia.stickers.fragments.StickersFragment;
import com.norvenia.stickers.loaders.PrepareImageLoader;
import com.norvenia.stickers.loaders.RemoteStickerCollectionLoader;
import com.norvenia.stickers.loaders.RemoteStickerCollectionLoader.Result;
import com.norvenia.stickers.models.ImageSelector;
import com.norvenia.stickers.models.SimpleImageSelectorImpl;
import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.service.StickInstallReceiver;
import com.norvenia.stickers.sync.SyncStickerService;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.RemoteResources;
import com.norvenia.stickers.utils.StickSettings;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SticksCollection extends BaseActivity implements ImageSelector,
        LoaderManager.LoaderCallbacks<Result> {
    public static final int ZERO_VALUE = 0;
    private static final String TAG = "SticksCollection";
    /**
     * The same id is used by restartLoader, initLoader, getLoader and destroyLoader, so every
     * loader call in this class refers to the one sticker load.
     */
    private static final int STICKER_LOADER_ID = 1003;
    /**
     * Read from the launching intent on first creation and from saved state after recreation, then
     * handed to the image selector.
     */
    public static final String EXTRA_OCCUPIED_COUNT = "EXTRA_OCCUPIED_COUNT";
    private static final String EXTRA_PROGRESS_CURRENT = "EXTRA_PROGRESS_CURRENT";
    private static final String EXTRA_PROGRESS_MAX = "EXTRA_PROGRESS_MAX";
    /**
     * Key under which a pending loader request is saved, so the load can be reattached after
     * recreation.
     */
    private static final String EXTRA_STICKER_LOADER_BUNDLE = "EXTRA_STICKER_LOADER_BUNDLE";
    /**
     * Created in onCreate; the ImageSelector methods below delegate to it and cannot run before
     * onCreate.
     */
    public SimpleImageSelectorImpl mImageSelector;
    /**
     * Built lazily by updateProgress. It is null while no progress is shown, and
     * dismissProgressDialog sets it back to null.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Non-null only while a sticker load is pending. It is set in installStickerGroup or restored
     * in onCreate, and cleared in onLoadFinished, onLoaderReset and by the back key in the
     * progress dialog.
     */
    public Bundle mLoaderBundle;
    public TextView mSelectedCountView;
    public Toolbar mToolbar;
    public ContentObserver mSyncObserver;
    public int mOccupiedCount;
    /**
     * Read by toggleImageUri, mAskListener and buyStickerGroup. While it is null, toggleImageUri
     * returns false, buyStickerGroup logs and returns, and the prompt event is skipped.
     */
    public StickersGroup mStickersGroup;

    @Override
    public final ArrayList<Uri> getSelectedImages() {
        return mImageSelector.getSelectedImages();
    }

    @Override
    public final boolean isSelectedImage(Uri uri) {
        return mImageSelector.isSelectedImage(uri);
    }

    @Override
    public final boolean maxImageStickers() {
        return mImageSelector.maxImageStickers();
    }

    /**
     * Capturing an image does nothing on this screen.
     */
    @Override
    public final void onCaptureImage() {}

    /**
     * Returns true only if the group is loaded and the selector reports a change. Otherwise it
     * returns false. For a group that is not loaded, a dialog is shown, and its answer may later
     * load the sticker and select it in onLoadFinished.
     */
    @Override
    public final boolean toggleImageUri(Uri uri) {
        boolean result = false;
        if (mStickersGroup != null && uri != null) {
            if (mStickersGroup.isLoaded()) {
                result = mImageSelector.toggleImageUri(uri);
            } else {
                // The flag passed to the dialog tells it whether the group is paid. The "buy"
                // argument it returns selects the route in mAskListener.
                if (mStickersGroup.isPaid(getApplicationContext())) {
                    AskDialogFrag
                            .showDialog(SticksCollection.this, true, uri, mAskListener);
                } else {
                    AskDialogFrag
                            .showDialog(SticksCollection.this, false, uri, mAskListener);
                }
            }
        }
        return result;
    }

    /**
     * Both this and buyStickerGroup install through the same path; they differ only in the group
     * source and the analytics event name.
     */
    private void loadStickerGroup(StickersGroup stickersGroup, Uri selected) {
        if (stickersGroup == null) {
            Log.wtf(TAG, "loadStickerGroup NULL stickersGroup");
            return;
        }

        installStickerGroup(stickersGroup, selected);
        String groupName = stickersGroup.groupName;
        final IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(this);
        EventParams params = EventParams.newBuilder().putString("groupName", groupName).getParams();
        tracker.trackEvent(this, "stickers_group_install_click", params);
    }

    /**
     * A paid-up group is fetched by the loader when stickers are cached locally, the same
     * "locally_cached" state in which PrepareImageLoader, UriHelper and syncLoadedState use the
     * sticker files. mLoaderBundle keeps the request so it can be saved and resumed after
     * recreation. Every other group is handed to RemoteResources.
     */
    public final void installStickerGroup(StickersGroup stickersGroup, Uri selected) {
        // The loader path runs only when the "locally_cached" setting is reported disabled and the
        // group is paid up. All other cases go to RemoteResources.
        if (StickSettings.isSettingDisabled(getApplicationContext(), "locally_cached")
                && stickersGroup.isPaidUp()) {
            ArrayList<Uri> uris = stickersGroup.uris;
            // The bundle becomes the loader's args in onCreateLoader. It is also kept in
            // mLoaderBundle so onSaveInstanceState can persist it.
            mLoaderBundle = new Bundle();
            mLoaderBundle.putParcelableArrayList("load_uris", uris);
            mLoaderBundle.putParcelable("selected_uri", selected);
            // restartLoader drops any load already running under this id and starts a new one with
            // these args.
            LoaderManager.getInstance(SticksCollection.this)
                    .restartLoader(STICKER_LOADER_ID, mLoaderBundle, SticksCollection.this);
            String groupName = stickersGroup.groupName;
            final IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(this);
            EventParams params = EventParams.newBuilder().putString("groupName", groupName).getParams();
            tracker.trackEvent(this, "install_paid_up_stickers_click", params);
        } else {
            try {
                RemoteResources.startStickersGroup(this, stickersGroup);
            } catch (ActivityNotFoundException e) {
                String message = e.getMessage();
                ToastType type = ToastType.ERROR;
                if (Utils.toastInspector.shouldShow(message, -1, type.isShort)) {
                    ToastUtils.makeToast(this, message, type).show();
                }
            }
        }
    }


    /**
     * Can be called repeatedly. Clearing the field makes the next updateProgress build a fresh
     * dialog.
     */
    public final void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public final void finish() {
        super.finish();

        // Disables the receiver as the screen finishes, undoing the enable done on first creation.
        // DONT_KILL_APP keeps the process alive.
        ComponentName componentName =
                new ComponentName(this, StickInstallReceiver.class);
        PackageManager packageManager = getPackageManager();
        packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Sticky delivery passes the latest progress to this activity when it registers in onStart,
     * even if the event was posted while it was stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(StickLoadProgressEvent event) {
        // Removed at once so the same progress is not delivered again at the next registration.
        EventBus.getDefault().removeStickyEvent(event.getClass());
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }
        updateProgress(event.max, event.progress);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stckr_stickers_screen);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.stckr_ic_back);
        mToolbar.setTitle(R.string.stickers_title);
        mToolbar.inflateMenu(R.menu.stckr_stickers);
        // The apply item uses a custom action view, so clicks are handled on that view rather than
        // through a menu callback.
        MenuItem applyImageitem = mToolbar.getMenu().findItem(R.id.button_apply);
        if (applyImageitem != null) {
            View actionView = applyImageitem.getActionView();
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Uri> arrayList = getSelectedImages();
                    Intent intent = new Intent();
                    // The whole selection goes back to the caller under EXTRA_STREAM with
                    // RESULT_OK.
                    intent.putExtra(Intent.EXTRA_STREAM, arrayList);
                    setResult(RESULT_OK, intent);
                    // finish only marks the activity as finishing, so the loop below still runs.
                    // It sends one sticker_added event per selected URI.
                    finish();
                    for (Uri uri : arrayList) {
                        EventParams eventParams = EventParams.newBuilder()
                                .putString("host", uri.getHost())
                                .putString("lastPathSegment", uri.getLastPathSegment())
                                .getParams();
                        IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(SticksCollection.this);
                        tracker.trackEvent(SticksCollection.this, "sticker_added", eventParams);
                    }
                }
            });
            // Stays null when the menu has no apply item; updateSelectionCount checks for that.
            mSelectedCountView = (TextView) actionView.findViewById(android.R.id.text1);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Uses the main looper so onChange runs on the UI thread and can change the progress bar.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("stick_sync", MODE_PRIVATE);
        // initial state
        final ProgressBar progressBar = (ProgressBar) mToolbar.findViewById(R.id.toolbar_progress_bar);
        // Visibility is read from the "is_syncing" preference first, so the bar is correct before
        // any change notification arrives.
        progressBar.setVisibility(preferences.getBoolean("is_syncing", false) ? View.VISIBLE : View.GONE);

        mSyncObserver = new ContentObserver(mainThreadHandler) {
            @Override
            public void onChange(boolean selfChange) {
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("stick_sync", MODE_PRIVATE);
                progressBar.setVisibility(preferences.getBoolean("is_syncing", false) ? View.VISIBLE : View.GONE);
            }

        };

        // notifyForDescendants is true, so changes to URIs under syncStateChangedUri also trigger
        // onChange. The observer is unregistered in onDestroy.
        getContentResolver()
                .registerContentObserver(SyncStickerService.syncStateChangedUri, true, mSyncObserver);

        // Saved state takes priority over the intent. A missing extra or a null intent gives 0.
        if (savedInstanceState != null) {
            mOccupiedCount = savedInstanceState.getInt(EXTRA_OCCUPIED_COUNT);
        } else {
            Intent intent = getIntent();
            mOccupiedCount = intent != null ? intent.getIntExtra(EXTRA_OCCUPIED_COUNT, 0) : 0;
        }
        // The callback keeps the apply button count current and closes the fragment's drawer after
        // every selection change.
        mImageSelector = new SimpleImageSelectorImpl(getApplicationContext(), mOccupiedCount, Utils.getBlurRadius(this) + 1, new SimpleImageSelectorImpl.Callback() {
            @Override
            public void onSelectedImagesChanged() {
                updateSelectionCount();
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment contentFragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (contentFragment instanceof StickersFragment) {
                    StickersFragment stickersFragment = (StickersFragment) contentFragment;
                    stickersFragment.closeDrawer();
                }
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        // After recreation the FragmentManager has already restored the fragment. Adding only when
        // none exists prevents a second copy from stacking on top.
        if (fragment == null) {
            // addFragment
            fragment = new StickersFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, fragment, "StickerStripsFragment");
            transaction.commit();
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedImages")) {
                ArrayList<Uri> publicUri = savedInstanceState.getParcelableArrayList("selectedImages");
                mImageSelector.setSelectedImages(publicUri);
            }
            if (savedInstanceState.containsKey(EXTRA_STICKER_LOADER_BUNDLE)) {
                mLoaderBundle = savedInstanceState.getBundle(EXTRA_STICKER_LOADER_BUNDLE);
                // initLoader reattaches to a loader kept across recreation. It creates a new one
                // from the saved bundle only if none exists.
                LoaderManager.getInstance(SticksCollection.this).initLoader(STICKER_LOADER_ID, mLoaderBundle, this);
            }
            if (savedInstanceState.containsKey(EXTRA_PROGRESS_CURRENT)) {
                // Rebuilds the progress dialog from saved values. A missing max defaults to 100
                // and a missing current value to 0.
                updateProgress(savedInstanceState.getInt(EXTRA_PROGRESS_MAX, 100),
                        savedInstanceState.getInt(EXTRA_PROGRESS_CURRENT, 0));
            }
        }
        // Run after restoring the selection so the apply button shows the restored count.
        updateSelectionCount();

        AskDialogFrag.PositiveClickListener listener = mAskListener;
        // A dialog restored by the FragmentManager gets this instance's listener again, so its
        // clicks reach the current activity.
        fragment = getSupportFragmentManager().findFragmentByTag("AskDialogFrag");
        AskDialogFrag frag = fragment instanceof AskDialogFrag ? (AskDialogFrag) fragment : null;
        if (frag != null) {
            frag.positiveClickListener = listener;
        }

        // Only on first creation: handling the launch intent here instead of after recreation
        // keeps the installed dialog from appearing twice.
        if (savedInstanceState == null) {
            handleInstalledIntent(getIntent());
            ComponentName componentName =
                    new ComponentName(this, StickInstallReceiver.class);
            PackageManager packageManager = this.getPackageManager();
            packageManager.setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents delivered to a running instance get the same handling as the launch intent.
        handleInstalledIntent(intent);
    }

    public final void handleInstalledIntent(Intent intent) {
        if (UtilsCommon.isFinishingOrDestroyed(this)
                || intent == null) {
            return;
        }
        // Only package names with the stickers_group prefix are handled. Anything else, or a
        // missing extra, returns silently.
        String installedPkg = intent.getStringExtra("installed_pkg");
        if (installedPkg == null ||
                !installedPkg.startsWith("com.norvenia.stickers_group.")) {
            return;
        }
        try {
            // Strips the prefix. For example, "com.norvenia.stickers_group.cats" becomes "cats".
            // replace removes every occurrence, not only the leading one.
            String appIdSuffix = installedPkg.replace("com.norvenia.stickers_group.", "");
            StickerCollectionSource stickerCollectionSource = new StickerCollectionSource(this);
            ArrayList<String> names = stickerCollectionSource.getGroupNames(appIdSuffix);
            // An empty name list means no dialog and no analytics event.
            if (names.isEmpty()) {
                return;
            }
            String message = TextUtils.join("\n", names);
            new MaterialAlertDialogBuilder(this, R.style.Theme_Stckr_Dialog)
                    .setTitle(R.string.stickers_installed)
                    .setMessage(message)
                    .setPositiveButton(R.string.stickers_dialog_ok, null)
                    .show();

            final IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(this);
            EventParams params = EventParams.newBuilder().putString("appIdSuffix", appIdSuffix).getParams();
            tracker.trackEvent(this, "stickers_group_installed", params);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed before the window goes away, and the observer registered in
        // onCreate is removed.
        dismissProgressDialog();
        if (mSyncObserver != null) {
            getContentResolver().unregisterContentObserver(mSyncObserver);
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment contentFragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (contentFragment instanceof StickersFragment) {
            StickersFragment stickersFragment = (StickersFragment) contentFragment;
            // Back first closes an open drawer and is consumed. Only a closed drawer lets it
            // finish the activity.
            if (stickersFragment.closeDrawerIfOpen()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending load is saved. onCreate checks for the key before calling initLoader.
        if (mLoaderBundle != null) {
            outState.putBundle(EXTRA_STICKER_LOADER_BUNDLE, mLoaderBundle);
        }
        // The selection is saved only when it is non-empty. onCreate checks for the key before
        // restoring it.
        if (mImageSelector.getCount() > 0) {
            outState.putParcelableArrayList("selectedImages", mImageSelector.getSelectedImages());
        }
        // Progress is saved only while a dialog exists, so onCreate recreates the dialog only in
        // that case.
        if (mProgressDialog != null) {
            outState.putInt(EXTRA_PROGRESS_MAX, mProgressDialog.getMax());
            outState.putInt(EXTRA_PROGRESS_CURRENT, mProgressDialog.getProgress());
        }
        outState.putInt(EXTRA_OCCUPIED_COUNT, mOccupiedCount);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so progress events are handled only while the
        // screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public final Loader<Result> onCreateLoader(int id, Bundle args) {
        return new RemoteStickerCollectionLoader(this, args);
    }

    @Override
    public final void onLoadFinished(Loader<Result> loader, Result result) {
        // A null result or a finishing activity is ignored, and the dialog and pending bundle stay
        // as they are.
        if (isFinishing() || result == null) {
            return;
        }
        dismissProgressDialog();
        mLoaderBundle = null;
        // An interrupted load ends silently, with no toast.
        if (result.error instanceof InterruptedException) {
            return;
        }
        if (result.error != null) {
            Log.e(TAG, "onLoadFinished: Error. Show toast", result.error);
            // Checks are made in order: no internet, then timeout, then low space (below 2,000,000
            // bytes of external cache), then a generic error. A SocketTimeoutException with 1 MB
            // free shows request_timeout, because timeout is tested before space. A
            // FileNotFoundException also counts as a timeout.
            boolean noFreeSpace = Storage.getAvailableExternalCacheBytes(SticksCollection.this) < 2000000L;
            boolean isNoInternet = result.error instanceof PrepareImageLoader.NoInternetException;
            boolean isTimeoutException = result.error instanceof FileNotFoundException
                    || result.error instanceof SocketTimeoutException;
            int errorMessage = isNoInternet ? R.string.no_connection :
                    isTimeoutException ? R.string.request_timeout :
                            noFreeSpace ? R.string.no_free_space : R.string.error_no_image;
            Utils.showToast(this, errorMessage, ToastType.ERROR);
        } else if (result.uri != null) {
            // The sticker is toggled on the selector directly, bypassing the loaded-group check in
            // this class's toggleImageUri. It is then recorded as recently used.
            mImageSelector.toggleImageUri(result.uri);
            new RecentSticker(this).recordUse(result.uri);
        }

    }

    @Override
    public final void onLoaderReset(Loader<Result> loader) {
        // Clears the same state as a finished load, so no stale request is saved afterwards.
        dismissProgressDialog();
        mLoaderBundle = null;
    }

    public final void updateSelectionCount() {
        if (mToolbar == null || mToolbar.getMenu() == null) {
            return;
        }
        MenuItem applyItem = mToolbar.getMenu().findItem(R.id.button_apply);
        if (applyItem == null) {
            return;
        }
        // The apply button is hidden while nothing is selected. With 3 URIs selected, the count
        // view shows "3".
        applyItem.setVisible(getSelectedImages().size() > 0);
        if (mSelectedCountView != null) {
            mSelectedCountView.setText(Integer.toString(getSelectedImages().size()));
        }
    }

    /**
     * The dialog takes its max from the first call after creation; later calls do not change it.
     * With max 10, progress 10 dismisses the dialog, while progress 4 sets the value and shows it.
     */
    public final void updateProgress(int max, int progress) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            // The dialog is not cancelable, so back does not dismiss it by default. The key
            // listener below handles back instead.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(max);
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Cancels and destroys the sticker load, clears the pending bundle and closes
                    // the dialog. A repeat event does nothing, because the loader is gone and the
                    // dialog field is null.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // back cancels the running sticker load
                        LoaderManager loaderManager = LoaderManager.getInstance(SticksCollection.this);
                        Loader<Object> loader = loaderManager.getLoader(STICKER_LOADER_ID);
                        if (loader != null) {
                            mLoaderBundle = null;
                            loader.cancelLoad();
                        }
                        loaderManager.destroyLoader(STICKER_LOADER_ID);
                        dismissProgressDialog();
                    }
                    // Returning false lets the dialog's default key handling run as well.
                    return false;
                }
            });
        }
        if (progress >= max) {
            dismissProgressDialog();
        } else {
            mProgressDialog.setProgress(progress);
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
                // Progress is set both before and after show().
                mProgressDialog.setProgress(progress);
            }
        }
    }

    /**
     * This one instance serves dialogs opened by toggleImageUri and dialogs reattached in
     * onCreate.
     */
    public final AskDialogFrag.PositiveClickListener mAskListener =
            new AskDialogFrag.PositiveClickListener() {

                @Override
                public void onNegativeClick() {
                    sendDownloadPrompt(false);
                }

                @Override
                public void onPositiveClick(Bundle args) {
                    // Null args mean not buying and no URI, so the group is loaded with a null
                    // selected URI.
                    boolean buy = args != null && args.getBoolean("buy");
                    Uri uri = args != null && args.containsKey("uri") ?
                            (Uri) args.getParcelable("uri") : null;
                    if (buy) {
                        buyStickerGroup(uri);
                    } else {
                        loadStickerGroup(mStickersGroup, uri);
                    }
                    // The prompt event is sent after the chosen route has started, with "accept".
                    // onNegativeClick sends "skip".
                    sendDownloadPrompt(true);
                }

                private void sendDownloadPrompt(boolean accept) {
                    if (mStickersGroup == null) {
                        return;
                    }
                    String groupName = mStickersGroup.groupName;
                    final IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(SticksCollection.this);
                    EventParams params = EventParams.newBuilder().putString("groupName", groupName).putString("accept", accept ? "accept" : "skip").getParams();
                    tracker.trackEvent(SticksCollection.this, "stickers_group_download_prompt", params);
                }
            };

    /**
     * Uses mStickersGroup rather than a parameter. It follows the same install path as
     * loadStickerGroup and differs only in the event it tracks.
     */
    public final void buyStickerGroup(Uri uri) {
        if (mStickersGroup == null) {
            Log.wtf(TAG, "buyStickerGroup NULL stickersGroup");
            return;
        }

        installStickerGroup(mStickersGroup, uri);
        String groupName = mStickersGroup.groupName;
        final IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(this);
        EventParams params = EventParams.newBuilder().putString("groupName", groupName).getParams();
        tracker.trackEvent(this, "stickers_group_buy_click", params);
    }
}

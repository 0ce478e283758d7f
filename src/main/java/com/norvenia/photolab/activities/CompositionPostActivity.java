/*
 * Screen that previews a processed image, video or GIF, takes a description and publishes the
 * result as a composition. On a fresh start onCreate takes the session id, processing result,
 * template, origin and collage extras from the intent, then adds a preview fragment and an editor
 * fragment. Saving the description calls startCreation, which may first send the user to login
 * (request 51735) or to multi-photo setup (request 419); onActivityResult calls startCreation
 * again from either. Creation runs in CompositionCreatorViewModel behind a progress dialog, and
 * finish hands any created composition back to the caller.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.portrait.CompositionMultiphotoSetupActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.CompositionPostEditorFragment;
import com.norvenia.photolab.fragments.CompositionPostPreviewFragment;
import com.norvenia.photolab.fragments.CreatedDialogFragment;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CompositionCreatorViewModel;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements DescriptionEditor so the editor fragment can pass the entered text back through
 * onDescriptionSaved.
 */
public class CompositionPostActivity extends ToolbarActivity implements CompositionPostEditorFragment.DescriptionEditor {

    public static final String TAG = UtilsCommon.logTag("CompositionPostActivity");

    public CompositionCreatorViewModel creatorViewModel;
    /**
     * One callbacks object, set as cancel listener on the progress dialogs shown in startCreation
     * and attached again in onCreate after recreation.
     */
    public final CompositionPostCallbacks progressListener = new CompositionPostCallbacks(this);

    @State
    protected Bundle mCollageExtras;
    @State
    protected CompositionModel mCreatedComposition;
    @State
    protected boolean mShareWithoutLogin;
    @State
    protected double mInputSessionId;
    @State
    protected ProcessingResultEvent mProcessingResult;
    @State
    public TemplateModel mTemplate;
    @State
    protected String mFrom;
    @State
    protected String mDescription;

    /**
     * Always reports RESULT_OK, including the early exits in onCreate; the caller tells the cases
     * apart by whether the created_mix extra is present.
     */
    @Override
    public final void finish() {
        Intent data = new Intent();
        CompositionModel createdComposition = mCreatedComposition;
        if (createdComposition != null) {
            data.putExtra("created_mix", createdComposition);
        }
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 51735 is the login screen from startCreation; on success creation starts over
        // with no Fixed. Both of this screen's own requests return here without reaching
        // fragments.
        if (requestCode == 51735) {
            // back from login
            if (resultCode == Activity.RESULT_OK) {
                startCreation(null);
            }
            return;
        } else if (requestCode == 419) {
            // back from multi-photo setup
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(Fixed.EXTRA)) {
                // Request 419 is the multi-photo setup; passing its Fixed lets the second pass of
                // startCreation skip the setup step.
                Fixed fixed = data.getParcelableExtra(Fixed.EXTRA);
                startCreation(fixed);
            }
            return;
        }

        // Any other request goes to the fragment in the content container before the default
        // handling.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(com.applovin.sdk.R.id.content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves at once when profiles are not allowed; finish still sets RESULT_OK with no extra.
        if (!Utils.isProfileAllowed(this)) {
            finish();
            return;
        }

        applyContentBackground();

        Intent intent = getIntent();
        // Only a fresh start reads the intent; without extras or without session_id the screen
        // closes.
        if (savedInstanceState == null) {
            Bundle extras = intent.getExtras();
            if (extras == null || !extras.containsKey("session_id")) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }
            // The -1 default is used only if the stored value is not a double, since the key's
            // presence was checked above.
            mInputSessionId = extras.getDouble("session_id", -1D);
            mProcessingResult = extras.getParcelable(ProcessingResultEvent.EXTRA);
            mTemplate = extras.getParcelable(TemplateModel.EXTRA);
            mFrom = extras.getString("from");
            mCollageExtras = extras.getBundle("EXTRA_COLLAGE");
        }

        // The view model outlives recreation, so a creation started before a rotation reports its
        // state to the toolbar observer registered here.
        creatorViewModel = new ViewModelProvider(this).get(CompositionCreatorViewModel.class);
        creatorViewModel.getState().observe(this, new ToolbarStateObserver(this, 0));

        ViewGroup contentFrame = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_composition_post, contentFrame, true);

        CompatibilityHelper.applyBottomInsets(this, findViewById(R.id.editor));

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(com.applovin.sdk.R.id.content);

        // Requires a processing result from the intent or saved state; every kind other than
        // image, video or GIF throws.
        switch (mProcessingResult.kind) {
            case IMAGE:
            case VIDEO:
            case GIF: {
                boolean reload = true;
                if (fragment != null && fragment instanceof CompositionPostPreviewFragment
                        && CompositionPostPreviewFragment.TAG.equals(fragment.getTag())) {
                    Uri hiResUri = mProcessingResult.uri;
                    Bundle args = ((CompositionPostPreviewFragment)fragment).getArguments();
                    // An existing preview is kept only if it was built for the same URI; e.g.
                    // after a rotation with an unchanged result reload becomes false and the
                    // fragment is not rebuilt.
                    reload = !hiResUri.equals(args == null ? null : args.getParcelable("EXTRA_IMAGE_URI"));
                }

                if (reload) {
                    FragmentTransaction ft = fm.beginTransaction();
                    if (fragment != null) {
                        ft.remove(fragment);
                    }

                    ft.add(com.applovin.sdk.R.id.content, CompositionPostPreviewFragment.newInstance(mProcessingResult.uri,
                            mProcessingResult.trackingInfo, mCollageExtras, 1.0F),
                            CompositionPostPreviewFragment.TAG);
                    // Allowed after state has been saved, at the risk of the transaction being
                    // lost.
                    ft.commitAllowingStateLoss();
                }

                // A progress dialog restored after recreation has lost its listener, so the
                // current progressListener is attached again.
                if (savedInstanceState != null) {
                    Fragment df = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
                    if (df instanceof ProgressDialogFragment) {
                        ((ProgressDialogFragment) df).cancelListener = progressListener;
                    }
                }

                fm = getSupportFragmentManager();
                Fragment editorFragment = fm.findFragmentById(R.id.editor);
                // The editor is added once; after recreation the fragment manager restores it with
                // its arguments.
                if (editorFragment == null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    editorFragment = new CompositionPostEditorFragment();

                    Bundle args = new Bundle();
                    // Starts with no text and not in edit mode.
                    args.putString(Intent.EXTRA_TEXT, null);
                    args.putBoolean("is_edit", false);
                    editorFragment.setArguments(args);

                    ft.replace(R.id.editor, editorFragment, CompositionPostEditorFragment.TAG);
                    ft.commitAllowingStateLoss();
                }

                // Checks on resume that the result file at the URI still exists, reporting through
                // a separate callbacks instance.
                KtUtils.Companion.checkFileExistsOnResume(this, mProcessingResult.uri,
                        new CompositionPostCallbacks(this));
                break;
            }
            default:
                throw new IllegalStateException("event.kind");
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents marked from_foreground_notification don't replace the current one, so getIntent
        // keeps the original extras.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    public final void updateTitle() {
        // The title string resource is formatted with the app name.
        setTitleText(0, Utils.getStringWithAppName(getResources(), R.string.mixes_share_to_photolab));
        showBackIcon();
    }

    @Override
    public final void onDescriptionSaved(View dialogView, String description) {
        // Stored so the create call can send it; creation then starts with no Fixed.
        mDescription = description;
        startCreation(null);
    }

    /**
     * Runs in steps and may run again: an existing composition is looked up on the server first;
     * otherwise login, then multi-photo setup, are obtained through activities whose results call
     * this method again, and only then does the view model create it. E.g. logged in with two
     * result images: the first call opens setup, and the call with the returned Fixed creates.
     */
    public final void startCreation(Fixed fixed) {
        if (mCreatedComposition != null) {
            ProgressDialogFragment pdf = ProgressDialogFragment.show(this, getSupportFragmentManager());
            if (pdf != null) {
                pdf.cancelListener = progressListener;
            }

            final Fixed fixedValue = fixed;
            RestClient.getClient(this).fetchDoc(mCreatedComposition.id).enqueue(new Callback<CompositionAPI.Doc>() {
                @Override
                public void onResponse(Call<CompositionAPI.Doc> call, Response<CompositionAPI.Doc> response) {
                    // The activity may have gone away while the request ran; then no UI is
                    // touched.
                    if (UtilsCommon.isFinishingOrDestroyed(CompositionPostActivity.this)) {
                        return;
                    }

                    ProgressDialogFragment.dismissExisting(getSupportFragmentManager());

                    // A 404 means the earlier composition is gone, so the reference is cleared and
                    // the method runs again with the same Fixed, this time taking the creation
                    // path.
                    if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                        //restart the task
                        mCreatedComposition = null;
                        startCreation(fixedValue);
                    } else if (ErrorHandler.handleResponseError(CompositionPostActivity.this, response)) {
                        CreatedDialogFragment.show(CompositionPostActivity.this, mCreatedComposition);
                    }
                }

                @Override
                public void onFailure(Call<CompositionAPI.Doc> call, Throwable e) {
                    if (UtilsCommon.isFinishingOrDestroyed(CompositionPostActivity.this)) {
                        return;
                    }

                    ProgressDialogFragment.dismissExisting(getSupportFragmentManager());
                    ErrorHandler.showErrorInGroup(CompositionPostActivity.this, e, getCoordinatorLayout());
                }
            });
            return;
        }

        // Login is skipped when sharing without login is set or a user token exists.
        if (!mShareWithoutLogin && !UserToken.hasToken(getApplicationContext())) {
            // login first, creation goes on in onActivityResult
            Intent intent = CompositionLoginActivity.createIntent(this, CompositionLoginActivity.From.Create, -1L, false);
            withExtraTheme(intent);
            startActivityForResult(intent, 51735);
            return;
        }

        // E.g. three result images and no Fixed yet open the setup screen; a single image goes
        // straight on with Fixed.create().
        final boolean multiImageResults = mProcessingResult.getResults().size() > 1;
        if (multiImageResults && fixed == null) {
            Intent intent = new Intent(this, CompositionMultiphotoSetupActivityPortrait.class);
            intent.putExtra(ProcessingResultEvent.EXTRA, mProcessingResult);
            withExtraTheme(intent);
            startActivityForResult(intent, 419);
            return;
        }

        ProgressDialogFragment pdf = ProgressDialogFragment.show(this, getSupportFragmentManager());
        if (pdf != null) {
            pdf.cancelListener = progressListener;
        }

        // Progress and outcome come back through the view model state observed in onCreate.
        creatorViewModel.create(mProcessingResult,
                mCollageExtras, fixed != null ? fixed : Fixed.create(),
                mTemplate, mDescription);
    }
}

/*
 * Screen that hosts CompositionPostEditorFragment for an existing composition and sends the edited
 * text to the server. create packs the composition and starting text into the intent, and onCreate
 * reads the composition back and adds the editor with that text. Saving runs through
 * onDescriptionSaved, the DescriptionEditor callback. There the saving flag allows one request in
 * flight, and each Retrofit callback clears it before checking whether the screen is still alive.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.informe.barbify.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.events.DescriptionChangedEvent;
import com.norvenia.photolab.fragments.CompositionPostEditorFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the description of one's own composition in CompositionPostEditorFragment and saves it on
 * the server (PUT doc/{id}). A saved description is announced by DescriptionChangedEvent and the
 * screen returns RESULT_OK.
 */
public class CompositionEditActivity extends ToolbarActivity implements CompositionPostEditorFragment.DescriptionEditor {

    private static final String TAG = UtilsCommon.getTag("CompositionEditActivity");

    /**
     * text is the current description to start from; null starts empty.
     */
    public static Intent create(Context context, CompositionModel composition, String text) {
        Intent intent = new Intent(context, CompositionEditActivity.class);
        intent.putExtra(TemplateModel.EXTRA, composition);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Read from the intent in onCreate; its id is the document id sent with each save request.
     */
    private CompositionModel composition;
    /**
     * True from enqueue until either callback runs, which blocks a second request while one is in
     * flight.
     */
    private boolean saving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        composition = getIntent().getParcelableExtra(TemplateModel.EXTRA);
        // Without a composition the screen finishes before the editor fragment is added or any
        // content is set up.
        if (composition == null) {
            finish();
            return;
        }
        applyContentBackground();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CompositionPostEditorFragment.TAG);
        // Added only when absent; after recreation the editor restores its own text.
        if (fragment == null) {
            fragment = new CompositionPostEditorFragment();
            Bundle args = new Bundle();
            args.putString(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
            args.putBoolean("is_edit", true);
            fragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, CompositionPostEditorFragment.TAG);
            // commitAllowingStateLoss does not throw if the activity state was already saved, but
            // then this add may be missing after a restore.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void updateTitle() {
        showIconButton(R.drawable.stckr_ic_close);
        setTitleRes(R.string.mixes_comments);
    }

    @Override
    public void onDescriptionSaved(View from, final String description) {
        // One request at a time; repeated taps while saving are ignored.
        if (saving || UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }
        saving = true;
        // Captured once, so the event names the same id the request was sent for.
        final long docId = composition.id;
        String data = RestClient.getGson().toJson(new CompositionAPI.DescriptionHolder(description));
        RestClient.getClient(getApplicationContext()).setDescription(docId, data).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Cleared before the lifecycle check, so after an error response the user can tap
                // save again and start a new request.
                saving = false;
                if (UtilsCommon.isFinishingOrDestroyed(CompositionEditActivity.this)) {
                    return;
                }
                // Only when handleResponseError returns true does the screen announce the change
                // and close; otherwise it stays open for another try.
                if (ErrorHandler.handleResponseError(CompositionEditActivity.this, response)) {
                    // A sticky post keeps the event in EventBus, so a subscriber that registers
                    // later still receives the new description.
                    EventBus.getDefault().postSticky(new DescriptionChangedEvent(docId, description));
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                saving = false;
                if (UtilsCommon.isFinishingOrDestroyed(CompositionEditActivity.this)) {
                    return;
                }
                // A transport failure shows an error and leaves the editor screen open.
                ErrorHandler.showError(CompositionEditActivity.this, t);
            }
        });
    }
}

/*
 * Handles the editMask web action: it parses indexed mask entries from the URL query and opens the
 * portrait mask editor with them. The edited list comes back through an activity-result launcher
 * registered in the constructor, whose result goes to a WebSpinnerAdCallback built from this
 * processor and the web callback. The page's callback name is kept in jsCallbackFunc and written
 * through saveState and restoreState, so it survives the host being recreated while the editor is
 * open.
 */
package com.norvenia.photolab.utils.web.processors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.collection.SparseArrayCompat;

import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photolab.activities.portrait.EditMaskActivityPortrait;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.photolab.utils.lifecycle.SavedStateHelper;
import com.norvenia.photolab.utils.web.WebActionCallback;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import unnamed.WebSpinnerAdCallback;

@SuppressWarnings("java:S110")
public class EditMaskEventProcessor extends SavedStateHelper implements WebUrlActionProcessor {
    public static final String TAG = UtilsCommon.getTag("EditMaskEventProcessor");

    public final ActivityOrFragment host;
    /**
     * Registered during construction, because result launchers must be registered before the host
     * is started.
     */
    public final ActivityResultLauncher<ArrayList<EditableMask>> maskLauncher;
    public final WebActionCallback callback;
    public final String source;

    /**
     * Name of the page function for the result; it is set per request and persisted in saved
     * state.
     */
    public String jsCallbackFunc;

    public EditMaskEventProcessor(ActivityOrFragment host, WebActionCallback callback, String source) {
        super(host, TAG);
        this.host = host;
        this.callback = callback;
        this.source = source;
        this.maskLauncher = host.registerForActivityResult(new ActivityResultContract<ArrayList<EditableMask>, Object>() {
            @Override
            public Intent createIntent(Context context, ArrayList<EditableMask> input) {
                ActivityOrFragment host1 = host;
                // Logged each time the launcher builds the editor intent, tagged with this
                // processor's source.
                AnalyticsEvent.logMaskEditorOpened(host1.requireContext(), EditMaskEventProcessor.this.source);
                Context hostContext = host1.requireContext();
                Intent intent = new Intent(hostContext, EditMaskActivityPortrait.class);
                Bundle bundle = new Bundle();
                // The masks travel as a parcelable list under EditableMask.EXTRA, the same key the
                // result is read back from.
                bundle.putParcelableArrayList(EditableMask.EXTRA, input);
                intent.putExtras(bundle);
                return intent;
            }

            @Override
            public Object parseResult(int resultCode, Intent intent) {
                // A result with no data intent yields null instead of a list.
                return intent != null ? intent.getParcelableArrayListExtra(EditableMask.EXTRA) : null;
            }
        }, new WebSpinnerAdCallback(this, callback));
    }

    @Override
    public final Bundle saveState() {
        Bundle state = new Bundle();
        state.putString("js_callback_func", jsCallbackFunc);
        return state;
    }

    @Override
    public final void restoreState(Bundle state) {
        // Reads the key saveState wrote; if it is absent, the value is null.
        jsCallbackFunc = state.getString("js_callback_func");
    }

    @Override
    public final boolean shouldOverrideUrl(Uri url, String action) {
        if (!"editMask".equals(action)) {
            return false;
        }

        // While the host reports an attached fragment, the action is consumed without opening the
        // editor.
        if (host.isFragmentAttached()) {
            return true;
        }

        jsCallbackFunc = url.getQueryParameter("func");
        // A missing or invalid func is reported to the callback and still consumed, so the WebView
        // does not load the URL.
        if (!WebActionCallback.isCallbackName(jsCallbackFunc)) {
            callback.reportUriFailure(url, null, "Missing callback func");
            return true;
        }

        ArrayList<EditableMask> masks = new ArrayList<>();

        // Query params of the form name[index]=value, grouped into one map per index
        SparseArrayCompat<HashMap<String, String>> items = new SparseArrayCompat<>();
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url.toString());
        for (UrlQuerySanitizer.ParameterValuePair entry : sanitizer.getParameterList()) {
            String key = entry.mParameter;
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            // Traced for src[0]=photo: bProp is 3, eProp is 5 and the index text is 0, so idx is 0
            // and the stored key becomes src. Keys without both brackets are skipped.
            int bProp = key.indexOf("[");
            if (bProp == -1) {
                continue;
            }

            int eProp = key.indexOf("]");
            if (eProp == -1) {
                continue;
            }

            String strIdx = key.substring(bProp + 1, eProp);
            // A non-numeric index such as src[a] gives the MIN_VALUE sentinel and is skipped, as
            // is an index that literally equals it.
            int idx = UtilsCommon.parseInt(strIdx, Integer.MIN_VALUE);
            if (idx == Integer.MIN_VALUE) {
                continue;
            }

            // One map per index collects all fields of that entry; a repeated name for the same
            // index keeps the last value.
            HashMap<String, String> item = items.get(idx, null);
            if (item == null) {
                item = new HashMap<>();
                items.put(idx, item);
            }

            key = key.substring(0, bProp);
            item.put(key, entry.mValue);
        }

        // SparseArrayCompat keeps its keys sorted, so masks are built in ascending index order
        // whatever the query order.
        for (int i = 0; i < items.size(); i++) {
            int idx = items.keyAt(i);
            HashMap<String, String> item = items.get(idx, null);
            if (item == null) {
                continue;
            }

            // An entry needs a parseable non-empty src and a non-empty mask; incomplete entries
            // are dropped without a report.
            Uri uri = Utils.parseUriOrNull(item.get("src"));
            if (UtilsCommon.isEmptyUri(uri)) {
                continue;
            }

            String maskKey = item.get("mask");
            if (TextUtils.isEmpty(maskKey)) {
                continue;
            }

            // The same source URI fills both image slots of the pair.
            CropNRotateModel model = new CropNRotateModel(new ImageUriPair(uri, null, uri, null));
            // The index becomes the mask id, with type body and the mask key from the query.
            EditableMask editableMask = new EditableMask(new Mask(idx, "body", maskKey), model);
            masks.add(editableMask);
            Objects.toString(uri);
        }

        // Launched even when no entry survived, in which case the editor receives an empty list.
        maskLauncher.launch(masks);
        return true;
    }
}

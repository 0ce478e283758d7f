/*
 * Listens to a progress dialog and a background task for ConstructorActivity. Cancelling stops the
 * shared WebComboBuilderShareService, but only while that service works on this activity's
 * session. The task result maps image paths to whether each one opened. Variants with an image
 * that could not be opened are dropped. If the failing variant is the active one, the listener
 * instead logs an error and closes the activity.
 */
package com.norvenia.photolab.activities;

import android.content.Context;

import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.services.WebComboBuilderShareService;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Iterator;
import java.util.Map;

public final class ConstructorProgressListener implements ProgressDialogFragment.OnCancelListener,
        KtUtils.OnPostExecute {

    public final ConstructorActivity activity;

    public ConstructorProgressListener(ConstructorActivity constructorActivity) {
        this.activity = constructorActivity;
    }

    @Override
    public final void onCancelled() {
        ConstructorActivity constructorActivity = this.activity;
        // The primitive session id is boxed and compared with Double.equals, so it matches the
        // service's sessionId by value, and a null sessionId on the service never matches.
        double d = constructorActivity.mSessionId;
        WebComboBuilderShareService.Companion.getClass();
        WebComboBuilderShareService webComboBuilderShareService = WebComboBuilderShareService.Companion.getInstance(constructorActivity);
        Double d2 = d;
        if (d2 != null ? d2.equals(webComboBuilderShareService.sessionId) : false) {
            webComboBuilderShareService.cancel();
        }
    }

    @Override
    public final void onResult(Object obj) {
        Map map = (Map) obj;
        ConstructorActivity constructorActivity = this.activity;
        constructorActivity.getClass();
        if (!UtilsCommon.isDestroyed(constructorActivity)) {
            boolean z = false;
            ConstructorModel activeModel = constructorActivity.getActiveModel();
            Iterator it = activity.mVariants.iterator();
            while (it.hasNext()) {
                ConstructorModel next = (ConstructorModel) it.next();
                Iterator it2 = next.getAllResultsImagesPaths().iterator();
                while (it2.hasNext()) {
                    // Paths absent from the map give null and are ignored, so only an explicit
                    // false counts as a failure. Example: with {a.jpg: true, b.jpg: false}, only
                    // the variant holding b.jpg fails.
                    Boolean bool = (Boolean) map.get((String) it2.next());
                    // a result image that could not be opened
                    if (bool != null && !bool.booleanValue()) {
                        if (activeModel != next) {
                            // Removing through the iterator lets mVariants shrink during the loop.
                            // The break skips that variant's remaining paths and moves on to the
                            // next variant.
                            it.remove();
                            z = true;
                            break;
                        }
                        Context applicationContext = constructorActivity.getApplicationContext();
                        Throwable couldNotOpenImageException = new CouldNotOpenImageException();
                        String str2 = ConstructorActivity.LOG_TAG;
                        ErrorLocalization.logAndShowError(applicationContext, str2, couldNotOpenImageException);
                        // The active variant is never removed. Instead the activity finishes and
                        // returns before any state update.
                        constructorActivity.finish();
                        return;
                    }
                }
            }
            // The state is refreshed only if at least one variant was removed.
            if (z) {
                constructorActivity.updateState();
            }
        }
    }
}

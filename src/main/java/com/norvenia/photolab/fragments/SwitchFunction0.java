/*
 * Kotlin no-argument callback whose behaviour is chosen by kind, with target cast to the type that
 * kind expects. Kind 0 returns a banner fragment's loaded URL. Kind 1 returns a Uri only when its
 * path is not an existing regular file. Kind 2 returns the outer fragment's legacy template id.
 * Every other kind builds the web share app groups, or returns null.
 */
package com.norvenia.photolab.fragments;

import android.net.Uri;

import androidx.lifecycle.Lifecycle;

import com.norvenia.photolab.exceptions.NullContextException;
import com.norvenia.photolab.utils.share.WebShareAppListBuilder;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class SwitchFunction0 implements Function0 {

    public final int kind;

    public final Object target;

    public SwitchFunction0(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        Object result = null;
        final Object captured = target;
        switch (this.kind) {
            case 0: {
                HighLoadWebBannerFragment fragment = (HighLoadWebBannerFragment) captured;
                return fragment.loadedUrl;
            }
            case 1: {
                Uri imageUri = (Uri) captured;
                // For example, a Uri whose path names an existing file yields null, while one
                // whose path is missing on disk is returned unchanged.
                if (!new File(imageUri.getPath()).isFile()) {
                    result = imageUri;
                }
                return result;
            }
            case 2: {
                final ResultWebProcessingFragment.ProcessingWebViewClient client = (ResultWebProcessingFragment.ProcessingWebViewClient) captured;
                result = client.outer.getTemplateModel().legacyId;
                return result;
            }
            default: { // web share app list
                WebShareListFragment fragment = (WebShareListFragment) captured;
                // The list is built only while the fragment is at least resumed; otherwise, or on
                // NullContextException, control falls through to return null.
                if (fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    try {
                        return WebShareAppListBuilder.Companion.build(fragment, fragment.providerIds, fragment, fragment.extraItems, fragment.igShareTargets);
                    } catch (NullContextException ignored) {
                    }
                }
            }
        }

        return null;
    }
}

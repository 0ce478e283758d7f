/*
 * Declares the single call that injects the web banner activity's members.
 */
package com.norvenia.photolab.activities.web_banner;

public interface WebBannerActivity_GeneratedInjector {
    void injectWebBannerActivity();
}

package com.norvenia.photolab.activities;

/**
 * Injection entry point for WebBannerTestActivity, declaring only injectWebBannerTestActivity.
 */
public interface WebBannerTestActivity_GeneratedInjector {
  void injectWebBannerTestActivity();
}

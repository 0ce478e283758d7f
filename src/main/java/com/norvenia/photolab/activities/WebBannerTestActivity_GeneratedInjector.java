package com.norvenia.photolab.activities;

/**
 * Injection entry point for WebBannerTestActivity, declaring only inject2.
 */
public interface WebBannerTestActivity_GeneratedInjector {
  void injectWebBannerTestActivity();
}

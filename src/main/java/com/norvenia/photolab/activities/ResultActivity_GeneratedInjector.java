/*
 * Declares a single method, injectResultActivity, for injecting into ResultActivity.
 */
package com.norvenia.photolab.activities;

public interface ResultActivity_GeneratedInjector {
  void injectResultActivity();
}

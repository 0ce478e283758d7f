/*
 * Declares one no-argument hook named injectDollActivity with no result.
 */
package com.norvenia.photolab.doll;

public interface DollActivity_GeneratedInjector {
  void injectDollActivity();
}

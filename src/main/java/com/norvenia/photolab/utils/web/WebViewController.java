/*
 * Reports whether the web content is ready and whether back navigation is allowed.
 */
package com.norvenia.photolab.utils.web;

public interface WebViewController {
    boolean isReady();

    boolean isBackAllowed();
}

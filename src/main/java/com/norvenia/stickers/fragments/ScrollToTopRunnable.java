/*
 * Scrolls the given fragment's image grid to its first position when run; recyclerView must
 * already exist.
 */
package com.norvenia.stickers.fragments;

class ScrollToTopRunnable implements Runnable {

    public final ImageSourceFragment fragment;

    public ScrollToTopRunnable(ImageSourceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.recyclerView.scrollToPosition(0);
    }
}

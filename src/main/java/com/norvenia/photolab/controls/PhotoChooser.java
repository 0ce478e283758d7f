package com.norvenia.photolab.controls;

/**
 * Opens a photo source and receives the picked result.
 */
public interface PhotoChooser {

    void openCamera();

    void openGallery();

    void onPhotoPicked(String extra);

    boolean canSelectPhoto();

    /**
     * Brings the chooser's list back to its first item.
     */
    void scrollToTop();
}

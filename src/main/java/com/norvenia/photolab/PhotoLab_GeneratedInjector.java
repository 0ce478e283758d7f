package com.norvenia.photolab;

/**
 * Implemented by the application component; injectPhotoLab fills PhotoLab's injected members.
 */
public interface PhotoLab_GeneratedInjector {
    void injectPhotoLab(PhotoLab photoLab);
}

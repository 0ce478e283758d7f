/*
 * Keeps a content observer registered on the media store URI for as long as the owning lifecycle
 * allows. A flag read once at construction chooses between two windows: the whole
 * create-to-destroy span, or only the resume-to-pause span. Each registration is paired with an
 * unregister in the mirror callback, so the observer is registered once per window.
 */
package com.norvenia.photolab.utils.lifecycle

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.norvenia.stickers.utils.UtilsCommon

class MediaStoreLifecycleObserver(
    context: Context,
    private val mediaContentObserver: ContentObserver
) : DefaultLifecycleObserver {

    private val contentResolver: ContentResolver = context.contentResolver
    /**
     * Fixed for the observer's life. Changing it between callbacks would break the register and
     * unregister pairing.
     */
    private val registerOnResume: Boolean = UtilsCommon.shouldObserveMediaOnResume(context, false)
    private val mediaUri: Uri = UtilsCommon.getMediaStoreUri()

    override fun onCreate(owner: LifecycleOwner) {
        if (!registerOnResume) {
            // notifyForDescendants is true, so changes to URIs below mediaUri also reach the
            // observer.
            contentResolver.registerContentObserver(mediaUri, true, mediaContentObserver)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (!registerOnResume) {
            contentResolver.unregisterContentObserver(mediaContentObserver)
        }
    }

    /**
     * Unregisters on every pause in resume mode, so media changes made while the owner is in the
     * background are not delivered.
     */
    override fun onPause(owner: LifecycleOwner) {
        if (registerOnResume) {
            contentResolver.unregisterContentObserver(mediaContentObserver)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        if (registerOnResume) {
            contentResolver.registerContentObserver(mediaUri, true, mediaContentObserver)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
    }
}

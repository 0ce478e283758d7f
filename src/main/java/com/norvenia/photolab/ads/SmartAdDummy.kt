/*
 * Shows a placeholder ad image inside a RelativeLayout parent, using a variant and fallback pair
 * chosen by Settings for the "smart" slot. loadDummy adds an ImageView, asks Glide for the variant
 * bitmap and chains the fallback as Glide's error request. Listeners on both requests then either
 * hide the parent or call loadBackground. loadBackground paints the parent behind the image with a
 * blurred copy on landscape tablets and with the pair's colour everywhere else.
 */
package com.norvenia.photolab.ads

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.informe.barbify.R
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.glide.BlurTransformation
import com.norvenia.stickers.utils.UtilsCommon

import unnamed.ViewClickDispatcher2

class SmartAdDummy {

    companion object {

        @Volatile
        var requestCount = 0

        /**
         * Returns null when the dummy or its url is null or empty, so callers treat a null request
         * as nothing to load; otherwise it builds an untransformed bitmap request.
         */
        fun buildRequest(
            requestManager: RequestManager,
            dummy: Settings.GoProDummy?
        ): RequestBuilder<Bitmap>? {
            if (dummy?.url.isNullOrEmpty()) return null
            return requestManager
                .asBitmap()
                .load(dummy.url)
                .dontTransform()
        }

        /**
         * useFallback chooses which half of the pair, and which colour from getColor, supplies the
         * background.
         */
        fun loadBackground(
            activity: BaseActivity,
            requestManager: RequestManager,
            adParentView: ViewGroup,
            dummyPair: Settings.GoProDummyPair,
            useFallback: Boolean
        ) {
            // Only tablets not in portrait get the blurred image; every other case falls through
            // to a solid colour.
            if (activity.resources.getBoolean(R.bool.tablet) && !UtilsCommon.isPortrait(activity, false)) {
                val dummy = if (useFallback) dummyPair.fallback else dummyPair.variant

                if (dummy?.url.isNullOrEmpty()) {
                    adParentView.setBackgroundColor(dummyPair.getColor(useFallback))
                    return
                }

                // The bitmap is decoded at 75 by 75 pixels and then blurred before it becomes the
                // parent's background drawable.
                requestManager
                    .asBitmap()
                    .load(dummy.url)
                    .override(75)
                    .transform(BlurTransformation(BlurTransformation.DUMMY_RADIUS))
                    .into(object : CustomViewTarget<View, Bitmap>(adParentView) {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            if (!activity.isFragmentAttached())
                                adParentView.background = BitmapDrawable(activity.resources, resource)
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            if (!activity.isFragmentAttached())
                                adParentView.setBackgroundColor(dummyPair.getColor(useFallback))
                        }

                        // Glide calls this when it releases the bitmap, so the background stops
                        // pointing at a bitmap that may be reused.
                        override fun onResourceCleared(placeholder: Drawable?) {
                            if (!activity.isFragmentAttached())
                                adParentView.background = null
                        }
                    })
            } else {
                adParentView.setBackgroundColor(dummyPair.getColor(useFallback))
            }
        }

        /**
         * A null parent is ignored without any effect.
         */
        fun loadDummy(activity: BaseActivity, adParentView: ViewGroup?, actionUrl: String?) {
            if (null == adParentView) return

            // Any parent that is not a RelativeLayout is recorded as a crash and hidden instead of
            // being filled.
            if (adParentView !is RelativeLayout) {
                AnalyticsUtils.recordCrash(activity, null, IllegalStateException("adParentView(" + adParentView.javaClass.canonicalName + " != RelativeLayout"))
                adParentView.visibility = View.GONE
                return
            }

            if (adParentView.visibility != View.VISIBLE) {
                adParentView.visibility = View.VISIBLE
            }
            // Clears any earlier dummy, so repeated calls leave one ImageView in the parent.
            adParentView.removeAllViews()
            val imageView = ImageView(activity)
            imageView.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            adParentView.addView(imageView)

            val requestManager = Glide.with(activity)
            // Reads the pair using the current counter value and then increments the counter, so
            // consecutive calls pass 0, 1, 2 and so on.
            val dummyPair = Settings.getGoProDummy(activity, "smart", requestCount++)

            // Shared end point: on failure it hides the parent, and on success it draws the
            // background from the fallback half.
            val fallbackListener = object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                    if (!activity.isFragmentAttached())
                        adParentView.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    if (!activity.isFragmentAttached())
                        loadBackground(activity, requestManager, adParentView, dummyPair, true)
                    return false
                }
            }

            // Null when the fallback has no url, in which case the variant request gets no error
            // request.
            val fallbackRequest = buildRequest(requestManager, dummyPair.fallback)?.addListener(fallbackListener)

            val imageListener = object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                    // When no fallback request exists, or Glide reports isFirstResource as false,
                    // the parent is hidden through fallbackListener; otherwise the chained
                    // fallback request reports its own outcome.
                    if (null == fallbackRequest || !isFirstResource) {
                        fallbackListener.onLoadFailed(null, null, target, false)
                    }
                    return false
                }

                // isFirstResource true means the variant image loaded, so useFallback is false;
                // any other value selects the fallback background.
                override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    if (!activity.isFragmentAttached()) {
                        loadBackground(activity, requestManager, adParentView, dummyPair, !isFirstResource)
                    }
                    return false
                }
            }

            val request = buildRequest(requestManager, dummyPair.variant)

            // The chain is null only when the variant request is null. Then a manual failure with
            // isFirstResource false goes to fallbackListener and hides the parent, so the fallback
            // is not tried even when it has a url.
            if (null == request
                    ?.addListener(imageListener)
                    ?.let {
                        if (fallbackRequest != null) it.error(fallbackRequest) else it
                    }
                    ?.into(imageView)
            ) {
                imageListener.onLoadFailed(null, null, BitmapImageViewTarget(imageView), false)
            }

            // The whole parent becomes the click target and hands actionUrl to the dispatcher.
            adParentView.setOnClickListener(
                ViewClickDispatcher2(4, activity, actionUrl)
            )
        }
    }
}

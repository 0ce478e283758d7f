/*
 * Event passing its timestamp to BaseEvent along with a possibly null array of image models.
 */
package com.norvenia.photolab.events

import com.norvenia.photo.opeapi.ImageProcessModel

class ProcessingImagesAreReady(timestamp: Double, val images: Array<ImageProcessModel>?)
    : BaseEvent(timestamp)

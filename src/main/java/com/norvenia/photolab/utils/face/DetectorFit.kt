package com.norvenia.photolab.utils.face

import com.norvenia.stickers.utils.GlideUtils

/**
 * Fits an image into the size a face detector is given, scaling down only.
 */
class DetectorFit : GlideUtils.FitCenterOnlyDownscale()

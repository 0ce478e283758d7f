package com.norvenia.sdkeyboard.data

/**
 * How many selfies a pack holds: one per selfie slot of the keyboard (ivSelfie1..5). Packs that
 * are pro get PRO_MAX_ITEM_COUNT_DIFF added (SelfieDao.getPackBuffers); none by default.
 */
object Gallery {
    const val MAX_ITEM_COUNT = 5
    const val PRO_MAX_ITEM_COUNT_DIFF = 0
}

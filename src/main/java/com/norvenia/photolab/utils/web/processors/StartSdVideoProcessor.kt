/*
 * Holds the activity or fragment for the start SD video action.
 */
package com.norvenia.photolab.utils.web.processors

import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

class StartSdVideoProcessor(val activityOrFragment: ActivityOrFragment) : WebActionProcessor

/*
 * A `WebActionProcessor` that only holds its host `ActivityOrFragment`.
 */
package com.norvenia.photolab.utils.web.processors

import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

class ComboBuilderProcessor(
    val activityOrFragment: ActivityOrFragment,
) : WebActionProcessor

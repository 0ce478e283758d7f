/*
 * Analytics use case that only stores the Context it is given.
 */
package com.norvenia.photolab.domain.usecase.analytics

import android.content.Context

class AnalyticsUtilsUC constructor(val context: Context)

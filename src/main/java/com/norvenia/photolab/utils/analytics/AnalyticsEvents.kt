package com.norvenia.photolab.utils.analytics

import com.norvenia.photolab.utils.analytics.event.AnalyticsBannerSpinnerEvents

/**
 * The groups of analytics events that are injected where they are used.
 */
class AnalyticsEvents(val bannerSpinnerEvents: AnalyticsBannerSpinnerEvents)

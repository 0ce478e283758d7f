/*
 * Device-info analytics use case holding a Context; only this module can construct it.
 */
package com.norvenia.photolab.domain.usecase.analytics

import android.content.Context

class GetAnalyticsDeviceInfoUC internal constructor(val context: Context)

package com.norvenia.photolab.utils.analytics

/**
 * Told the advertising id once it is known (see AnalyticsDeviceInfo.getInstance).
 */
fun interface IdfaListener : AnalyticsDeviceInfo.IdfaCallback

/*
 * Extends AnalyticsDeviceInfo.HiltEntryPoint and adds no members of its own.
 */
package com.norvenia.photolab.utils.analytics;

public interface HiltWrapper_AnalyticsDeviceInfo_HiltEntryPoint extends AnalyticsDeviceInfo.HiltEntryPoint {
}

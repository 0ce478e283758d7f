/*
 * Adds no members; it only extends WebBannerPreloaderService.HiltEntryPoint under another name.
 */
package com.norvenia.photolab.services;

public interface HiltWrapper_WebBannerPreloaderService_HiltEntryPoint extends WebBannerPreloaderService.HiltEntryPoint {
}

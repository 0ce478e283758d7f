/*
 * Exposes PlacementLoader.HiltEntryPoint as a separate interface and adds no members of its own.
 */
package com.norvenia.photolab.loaders;

public interface HiltWrapper_PlacementLoader_HiltEntryPoint extends PlacementLoader.HiltEntryPoint {
}

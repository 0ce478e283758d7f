/*
 * Plain holder of a timestamp and an optional error, with no base event class.
 */
package com.norvenia.photolab.events

class WebShareErrorEvent(val timestamp: Double, val error: Throwable?)

/*
 * Marker type shared by web action processors, declaring no members.
 */
package com.norvenia.photolab.utils.web.processors

interface WebActionProcessor

/*
 * Plain holder pairing a timestamp with optional source and result files.
 */
package com.norvenia.photolab.events

import java.io.File

class WebShareEvent(val timestamp: Double, val sourceFile: File?, val resultFile: File?)

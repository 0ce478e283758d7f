/*
 * An Exception subclass that carries only a message string.
 */
package com.norvenia.photolab.utils.web

class WebActionException(message: String) : Exception(message)

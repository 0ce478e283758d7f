/*
 * Exception type with no message, built on IllegalStateException.
 */
package com.norvenia.photolab.exceptions

class NullContextException : IllegalStateException() {
}

/*
 * An IllegalStateException with the fixed message "Server timeout" and no other state.
 */
package com.norvenia.photo.opeapi.exceptions

class InProgressTimeoutException : java.lang.IllegalStateException("Server timeout")

/*
 * Declares an empty class with no constructor parameters or members.
 */
package com.norvenia.photolab.domain.usecase.web

class RefreshOnStartIfErrorUC

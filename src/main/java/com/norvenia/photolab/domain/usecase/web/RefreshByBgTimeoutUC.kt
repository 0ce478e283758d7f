/*
 * Holds a Context and declares no members or behavior of its own.
 */
package com.norvenia.photolab.domain.usecase.web

import android.content.Context

class RefreshByBgTimeoutUC(
    private val context: Context
)

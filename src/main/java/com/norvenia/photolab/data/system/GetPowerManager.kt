/*
 * Holds only a context, which IsPowerSaveMode uses to look up the power service.
 */
package com.norvenia.photolab.data.system

import android.content.Context

class GetPowerManager(val context: Context)

/*
 * Holds only the context it receives and declares no other members.
 */
package com.norvenia.photolab.data.system

import android.content.Context

class GetBatteryManagerData(val context: Context)

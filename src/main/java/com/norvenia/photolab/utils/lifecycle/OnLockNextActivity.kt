/*
 * Time-based guard against starting another activity too soon after the previous start.
 */
package com.norvenia.photolab.utils.lifecycle

interface OnLockNextActivity {

    fun tryLockNextActivity(): Boolean

    fun updateLockTime()

    fun isLockedStartNextActivity(): Boolean

}

/*
 * Keeps a process-wide stack of TabInfo entries guarded by a coroutine Mutex, and makes each entry
 * Parcelable as an int and a string. setCurrentTab pushes onto the end, currentTab and
 * getCurrentTab read the last pushed entry, and removeCurrentTab drops the first entry with a
 * given id wherever it sits. Each access blocks in runBlocking, so callers on any thread wait for
 * the lock.
 */
package com.norvenia.photolab.utils.analytics.data

import android.os.Parcel
import android.os.Parcelable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.LinkedList

class TabInfo(val tabId: Int, val tabLegacyId: String) : Parcelable {

    val legacyId: String
        get() = tabLegacyId

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<TabInfo> = Creator()

        private val tabs = LinkedList<TabInfo>()
        private val lock = Mutex(false)

        /**
         * Throws NoSuchElementException when no tab is set; getCurrentTab returns null instead.
         */
        val currentTab: TabInfo
            get() = runBlocking {
                lock.withLock {
                    tabs.last()
                }
            }

        /** The current tab, or null when none is set. */
        @JvmStatic
        @JvmName("getCurrentTabOrNull")
        fun getCurrentTab(): TabInfo? = runBlocking {
            lock.withLock {
                tabs.peekLast()
            }
        }

        fun removeCurrentTab(tabId: Int) {
            runBlocking {
                lock.withLock {
                    // Only the oldest match goes; after pushing ids 1, 2, 1, removing 1 leaves 2,
                    // 1, so the current tab is still id 1.
                    tabs.firstOrNull { it.tabId == tabId }?.let { tabs.remove(it) }
                }
            }
        }

        @JvmStatic
        fun setCurrentTab(tabId: Int, tabLegacyId: String) {
            val tabInfo = TabInfo(tabId, tabLegacyId)
            runBlocking {
                lock.withLock {
                    tabs.addLast(tabInfo)
                }
            }
        }
    }

    class Creator : Parcelable.Creator<TabInfo> {

        override fun createFromParcel(parcel: Parcel): TabInfo {
            return TabInfo(
                parcel.readInt(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<TabInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(tabId)
        out.writeString(tabLegacyId)
    }

}

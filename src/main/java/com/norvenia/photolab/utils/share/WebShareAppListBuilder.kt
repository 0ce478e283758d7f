package com.norvenia.photolab.utils.share

import com.norvenia.photolab.adapters.groups.GroupAdapter
import com.norvenia.photolab.adapters.groups.ShareAllSystemAdapter
import com.norvenia.photolab.adapters.groups.ShareDownloadStyledAdapter
import com.norvenia.photolab.adapters.groups.WebShareAppsAdapter
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.NullContextException
import com.norvenia.photolab.fragments.WebShareListFragment
import com.norvenia.photolab.models.AppShareItem

/**
 * The rows of the web share list: save to the device, the apps that can share the result, and the
 * system share sheet.
 *
 * A page may name the rows it wants, in its order ("providers"): [DOWNLOAD], [SYSTEM], or an app
 * by its index in [APP_PACKAGES] plus [FIRST_APP]. Without providers every row is shown, the apps
 * in their preferred order. Instagram is offered only through its activities whose class name
 * contains one of igShareTargets (e.g. "Story", "Direct"), when the page names any.
 */
class WebShareAppListBuilder {

    companion object {
        const val DOWNLOAD = 0
        const val SYSTEM = 1
        const val FIRST_APP = 2

        private const val INSTAGRAM = "com.instagram.android"

        val APP_PACKAGES = listOf(
            INSTAGRAM,
            "com.facebook.katana",
            "com.snapchat.android",
            "com.zhiliaoapp.musically",
            "com.whatsapp",
            "com.facebook.orca",
            "org.telegram.messenger",
            "com.twitter.android",
        )

        /**
         * Kinds of the result in extraItems (an image when none); null when nothing can be
         * offered.
         */
        @Throws(NullContextException::class)
        fun build(
            fragment: WebShareListFragment,
            providerIds: IntArray?,
            clickHandler: WebShareListFragment,
            extraItems: ArrayList<*>?,
            igShareTargets: Array<String>?,
        ): Array<GroupAdapter<*>>? {
            val context = fragment.context ?: throw NullContextException()
            val kinds = ArrayList<ProcessingResultEvent.Kind?>()
            extraItems?.filterIsInstance<ProcessingResultEvent.Kind>()?.let { kinds.addAll(it) }
            if (kinds.isEmpty()) {
                kinds.add(ProcessingResultEvent.Kind.IMAGE)
            }

            val apps = (ShareAppListBuilder.buildShareList(
                fragment, null, kinds, ShareAppListBuilder.PreferredWebShareComparator(context)
            ) ?: ArrayList()).filter { item ->
                item.packageName != INSTAGRAM || igShareTargets.isNullOrEmpty()
                        || igShareTargets.any { item.className.contains(it, ignoreCase = true) }
            }

            val groups = ArrayList<GroupAdapter<*>>()
            if (providerIds == null) {
                groups.add(ShareDownloadStyledAdapter(fragment, null, null, clickHandler))
                if (apps.isNotEmpty()) {
                    groups.add(WebShareAppsAdapter(fragment, ArrayList(apps), clickHandler))
                }
                groups.add(ShareAllSystemAdapter(fragment, clickHandler))
                return groups.toTypedArray()
            }

            // Apps in a row of the list are gathered into one adapter until a non-app row comes.
            var pendingApps = ArrayList<AppShareItem>()
            val flushApps = {
                if (pendingApps.isNotEmpty()) {
                    groups.add(WebShareAppsAdapter(fragment, pendingApps, clickHandler))
                    pendingApps = ArrayList()
                }
            }
            for (id in providerIds) {
                when (id) {
                    DOWNLOAD -> {
                        flushApps()
                        groups.add(ShareDownloadStyledAdapter(fragment, null, null, clickHandler))
                    }
                    SYSTEM -> {
                        flushApps()
                        groups.add(ShareAllSystemAdapter(fragment, clickHandler))
                    }
                    else -> APP_PACKAGES.getOrNull(id - FIRST_APP)?.let { pkg ->
                        apps.filterTo(pendingApps) { it.packageName == pkg }
                    }
                }
            }
            flushApps()
            return if (groups.isEmpty()) null else groups.toTypedArray()
        }
    }
}

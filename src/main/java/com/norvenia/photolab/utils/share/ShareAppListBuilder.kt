/*
 * Builds the list of apps that can receive shared content by querying the PackageManager with
 * ACTION_SEND or ACTION_SENDTO intents and wrapping each matching activity in an AppShareItem.
 * getShareTargets aims at one provider chosen by an integer type, and collectShareTargets runs it
 * for several content kinds. buildShareList queries by content kind and then drops this app and
 * any ignored packages. It then sorts the rest with a PreferredComparator and collapses entries to
 * one per package. Labels load at once for the first five items and in the background for the
 * rest.
 */
package com.norvenia.photolab.utils.share

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.NullContextException
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.isNotEmptyArray
import com.norvenia.photolab.utils.isNotNullOrEmpty
import com.norvenia.photolab.utils.isNullOrEmpty
import com.norvenia.photolab.utils.isValidActivityInfo
import com.norvenia.stickers.utils.UtilsCommon
import java.util.Collections
import java.util.Comparator
import java.util.LinkedList
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShareAppListBuilder {
    companion object {
        /**
         * count is an exclusive end index, not a number of items: offset 5 with the default count
         * loads indices 5 through size-1, so count must not exceed the list size.
         */
        fun loadLabels(
            context: Context,
            list: MutableList<AppShareItem>,
            offset: Int = 0,
            count: Int = list.size
        ) {
            val pm = context.packageManager
            for (i in offset until count) {
                list[i].loadLabel(pm)
            }
        }

        private fun initSendIntent(intent: Intent, kind: ProcessingResultEvent.Kind, pkg: String?) {
            intent.apply {
                action = Intent.ACTION_SEND
                type =
                    when (kind) {
                        ProcessingResultEvent.Kind.URL -> "text/plain"
                        ProcessingResultEvent.Kind.IMAGE -> "image/*"
                        else -> "video/*"
                    }
                `package` = pkg
            }
        }

        /**
         * Returns null when nothing resolves, but the filter can still yield an empty list. Each
         * surviving ResolveInfo is wrapped with the given provider and kind.
         */
        fun queryShareTargets(
            context: Context,
            provider: String?,
            kind: ProcessingResultEvent.Kind,
            intent: Intent
        ): List<AppShareItem>? {
            val pm = context.packageManager
            // API 33 and above take the ResolveInfoFlags overload; older versions use the int-flag
            // overload with the same MATCH_DEFAULT_ONLY value.
            val resolveInfos: List<ResolveInfo> =
                if (UtilsCommon.isTiramisuOrHigher())
                    pm.queryIntentActivities(
                        intent,
                        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                    )
                else pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

            if (isNullOrEmpty(resolveInfos)) return null

            return resolveInfos.filter {
                if (!isValidActivityInfo(it)) return@filter false
                // Non-GIF kinds keep every valid activity; only GIF shares remove the packages
                // below.
                if (kind != ProcessingResultEvent.Kind.GIF) return@filter true
                // these apps are skipped for GIF
                val pkg = it.activityInfo.packageName
                !(IgUtils.isInstagramPackage(pkg) ||
                        SnapchatUtils.isSnapchatPackage(pkg) ||
                        TiktokUtils.isTiktokPackage(pkg) ||
                        pkg == "org.telegram.messenger")
            }.map { AppShareItem(provider, kind, it) }
        }

        /**
         * Unknown type values return null. Cases that do not return early fall through to the
         * single query at the end, using the intent they configured.
         */
        fun getShareTargets(
            context: Context, kind: ProcessingResultEvent.Kind,
            type: Int, igShareTo: Array<String>?
        ): List<AppShareItem>? {
            val intent = Intent()
            var provider: String? = null
            when (type) {
                1 -> {
                    provider = "instagram"
                    intent.apply {
                        action = Intent.ACTION_SEND
                        `package` = "com.instagram.android"
                        setType(
                            when (kind) {
                                ProcessingResultEvent.Kind.URL -> "text/plain"
                                ProcessingResultEvent.Kind.IMAGE -> "image/*"
                                else -> "video/*"
                            }
                        )
                    }
                    // With igShareTo entries, an activity is kept when its class name matches an
                    // IgShareTo whose value equals one of the strings. Strings matching no
                    // IgShareTo are ignored, and an item is added once per matching entry.
                    if (igShareTo.isNotEmptyArray()) {
                        val list = queryShareTargets(context, provider, kind, intent)
                        // Passes a null or empty query result straight back, so the !! below only
                        // runs on a non-empty list.
                        if (isNullOrEmpty(list)) return list
                        val to = igShareTo.filterNotNull().map { pos ->
                            IgUtils.IgShareTo.values().find { it.value == pos }
                        }.filterNotNull()
                        val result = ArrayList<AppShareItem>(list!!.size)
                        for (item in list) {
                            val className = item.className
                            for (shareTo in to) {
                                if (shareTo.className == className) {
                                    result.add(item)
                                }
                            }
                        }
                        return result
                    }
                }
                2 -> {
                    provider = "facebook"
                    initSendIntent(intent, kind, "com.facebook.katana")
                    // For GIF, only the feed-share activity and the groups-share alias are kept;
                    // other kinds fall through to the unfiltered query.
                    if (ProcessingResultEvent.Kind.GIF == kind) {
                        val list = queryShareTargets(context, provider, kind, intent) ?: return null
                        return list.filter {
                            FbUtils.isFeedShareActivity(it.resolveInfo) ||
                                    "com.facebook.composer.shareintent.ShareToGroupsAlias" == it.resolveInfo?.activityInfo?.name
                        }
                    }
                }
                // The same intent is re-initialised for a second package, and both result lists
                // are concatenated. For GIF, queryShareTargets removes org.telegram.messenger, so
                // tList is null or empty and only the first package's targets remain.
                6 -> {
                    provider = "telegram"
                    initSendIntent(intent, kind, "org.thunderdog.challegram")
                    val tPlusList = queryShareTargets(context, provider, kind, intent)

                    initSendIntent(intent, kind, "org.telegram.messenger")
                    val tList = queryShareTargets(context, provider, kind, intent)

                    // When both lists are null or empty, tList is returned as it is.
                    return when {
                        isNullOrEmpty(tPlusList) -> tList
                        isNullOrEmpty(tList) -> tPlusList
                        else -> tPlusList!! + tList!!
                    }
                }
                5 -> {
                    provider = "fb_messenger"
                    initSendIntent(intent, kind, "com.facebook.orca")
                }
                3 -> {
                    provider = "whatsapp"
                    initSendIntent(intent, kind, "com.whatsapp")
                }
                12 -> {
                    provider = "tiktok"
                    if (kind != ProcessingResultEvent.Kind.GIF && kind != ProcessingResultEvent.Kind.VIDEO) {
                        return null
                    }

                    intent.apply {
                        action = Intent.ACTION_SEND
                        `package` = "com.zhiliaoapp.musically"
                        //Tiktok is available for video support only
                        setType("video/*")
                    }
                }
                11 -> {
                    provider = "snapchat"
                    initSendIntent(intent, kind, "com.snapchat.android")
                }
                7 -> {
                    provider = "email"
                    // Email uses ACTION_SENDTO with a mailto: URI and no package, so any mail
                    // handler matches; no MIME type is set on this intent.
                    intent.apply {
                        action = Intent.ACTION_SENDTO
                        data = Uri.parse("mailto:")
                        `package` = null
                    }
                }
                8 -> {
                    // SMS is offered only for URL content; the Messenger and WhatsApp packages are
                    // then removed from the smsto: handlers.
                    if (kind != ProcessingResultEvent.Kind.URL) return null
                    provider = "sms"
                    intent.apply {
                        action = Intent.ACTION_SENDTO
                        data = Uri.parse("smsto:")
                        `package` = null
                    }
                    val list = queryShareTargets(context, provider, kind, intent)
                    if (isNullOrEmpty(list)) return list
                    //filter out apps
                    return list?.filter {
                        isValidActivityInfo(it.resolveInfo) &&
                                ("com.facebook.orca" != it.packageName &&
                                        "com.whatsapp" != it.packageName)
                    }
                }
                else -> return null
            }

            return queryShareTargets(context, provider, kind, intent)
        }

        /**
         * Merges each non-null kind's targets in order, so an activity found under several kinds
         * is kept once, with the first kind's item.
         */
        fun collectShareTargets(
            context: Context, kinds: ArrayList<out ProcessingResultEvent.Kind?>,
            type: Int, igShareTo: Array<String>?
        ): MutableList<AppShareItem> {
            val list = mutableListOf<AppShareItem>()
            for (kind in kinds) {
                if (kind != null) {
                    mergeShareItems(
                        list,
                        getShareTargets(
                            context,
                            kind,
                            type,
                            igShareTo
                        )
                    )
                }
            }
            return list
        }


        /**
         * Invalid entries already in to are pruned first, even when from is empty. Then each valid
         * item is appended unless an entry with the same package and class name is already
         * present.
         */
        private fun mergeShareItems(to: MutableList<AppShareItem>, from: List<AppShareItem>?) {
            to.removeAll { !isValidActivityInfo(it.resolveInfo) }

            if (isNullOrEmpty(from)) return

            from?.forEach {
                if (isValidActivityInfo(it.resolveInfo)
                    && to.firstOrNull { item ->
                        item.packageName == it.packageName &&
                                item.className == it.className
                    } == null
                ) {
                    to.add(it)
                }
            }
        }

        fun buildShareList(
            activityOrFragment: ToolbarFragment,
            ignorePackages: List<String>?,
            kinds: ArrayList<ProcessingResultEvent.Kind?>,
            comparator: PreferredComparator?
        ): ArrayList<AppShareItem>? {
            // A fragment without a context throws NullContextException.
            val context = activityOrFragment.context
                ?: throw NullContextException()

            // A GIF request without VIDEO also queries VIDEO on a copy, so video-capable apps are
            // listed, and the caller's list is left unchanged.
            val shareKinds =
                if (kinds.contains(ProcessingResultEvent.Kind.GIF) &&
                    !kinds.contains(ProcessingResultEvent.Kind.VIDEO)
                ) {
                    val list = kinds.toMutableList()
                    list.add(ProcessingResultEvent.Kind.VIDEO)
                    list
                } else {
                    kinds
                }

            // One intent is reused and only its type changes per kind. GIF uses image/gif here,
            // unlike initSendIntent. A null entry in kinds throws at the kind!! below.
            val intent = Intent(Intent.ACTION_SEND)
            val list = mutableListOf<AppShareItem>().apply {
                for (kind in shareKinds) {
                    intent.type = when (kind) {
                        ProcessingResultEvent.Kind.URL -> "text/plain"
                        ProcessingResultEvent.Kind.GIF -> "image/gif"
                        ProcessingResultEvent.Kind.VIDEO -> "video/*"
                        else -> "image/*"
                    }

                    var targets = queryShareTargets(context, null, kind!!, intent)

                    //don't include Tiktok
                    if (intent.type == "image/*" &&
                        targets.isNotNullOrEmpty()
                    ) {
                        targets = targets?.filter { !TiktokUtils.isTiktokPackage(it.packageName) }
                    }
                    mergeShareItems(this, targets)
                }
            }

            // For image-only requests, TikTok's video targets are appended directly without a
            // duplicate check; the per-package pass below collapses any repeats.
            if (shareKinds.contains(ProcessingResultEvent.Kind.IMAGE) &&
                !shareKinds.contains(ProcessingResultEvent.Kind.VIDEO)
            ) {
                // TikTok video share
                val targets = getShareTargets(
                    context,
                    ProcessingResultEvent.Kind.VIDEO,
                    12, null
                )
                if (targets.isNotNullOrEmpty()) {
                    list.addAll(targets!!)
                }
            }

            if (list.isEmpty()) return null

            val selfPkg = context.packageName
            val resultList = list.filter { item ->
                selfPkg != item.packageName &&
                        (ignorePackages == null || !ignorePackages.contains(
                            item.packageName
                        ))
            }.toMutableList()

            if (resultList.isEmpty()) return null

            // Collections.sort is stable, so items of equal rank keep the order in which they were
            // queried.
            Collections.sort(resultList, comparator)

            val map = HashMap<String, AppShareItem>(resultList.size)

            // The first item per package, which is the highest ranked after sorting, is kept.
            // Later items from that package are removed; those of the same kind are attached to it
            // as alternatives, and those of a different kind are dropped.
            resultList.removeAll { item ->
                val existsItem = map[item.packageName]
                if (existsItem == null) {
                    map[item.packageName] = item
                } else if (existsItem.kind == item.kind) {
                    existsItem.addAltShareItem(item)
                }
                existsItem != null
            }

            // With 8 items, indices 0 to 4 are labelled before returning and 5 to 7 on
            // Dispatchers.Default. Later labels may not be ready yet, and that work is tied to the
            // fragment's lifecycleScope.
            loadLabels(context, resultList, count = min(5, resultList.size))
            if (5 < resultList.size) {
                activityOrFragment.lifecycleScope.launch(Dispatchers.Default) {
                    loadLabels(context, resultList, offset = 5)
                }
            }
            return resultList as ArrayList<AppShareItem>
        }
    }

    /**
     * An item's rank is its package's index in preferredList. Unlisted packages get a rank equal
     * to the list size, so they sort after every listed one and tie with each other.
     */
    open class PreferredComparator(context: Context, noTiktok: Boolean) :
        Comparator<AppShareItem> {
        private companion object {
            val preferredPackages = LinkedList<String>().apply {
                add("com.zhiliaoapp.musically")
                add("com.instagram.android")
                add("com.facebook.katana")
                add("com.snapchat.android")
                add("com.whatsapp")
                add("com.facebook.orca")
                add("org.telegram.messenger")
                add("com.vkontakte.android")
                add("com.google.android.gm")
                add("com.google.android.apps.messaging")
                add("com.viber.voip")
                add("com.pinterest")
                add("com.twitter.android")
                add("com.google.android.apps.plus")
            }
            /**
             * A copy of the default list with TikTok removed, used when noTiktok is true.
             */
            val preferredPackagesNoTiktok =
                LinkedList<String>(preferredPackages).apply { remove("com.zhiliaoapp.musically") }
        }

        /**
         * Built as a new copy, so moving packages to the front never changes the shared defaults.
         * Walking the settings array backwards and inserting at 0 keeps its order: with [viber,
         * pinterest], pinterest moves first, then viber is placed ahead of it. Packages absent
         * from the defaults are added as well.
         */
        val preferredList =
            LinkedList<String>(if (noTiktok) preferredPackagesNoTiktok else preferredPackages).apply {
                val array = Settings.getSharePriorityPackages(context, noTiktok)
                if (array.isNotEmptyArray()) {
                    for (i in array.indices.reversed()) {
                        remove(array[i])
                        add(0, array[i])
                    }
                }
            }

        /**
         * Facebook's profile-picture share activity counts as unlisted, so it ranks with unknown
         * apps. For example, with 14 defaults, WhatsApp (index 4) against an unknown app (14)
         * gives -1.
         */
        override fun compare(app1: AppShareItem, app2: AppShareItem): Int {
            val leftOrder = preferredList.size.let {
                val pkg = app1.packageName
                val order = preferredList.indexOf(pkg)
                if (order < 0) it else {
                    if ("com.facebook.katana" == pkg &&
                        "com.facebook.timeline.stagingground.ProfilePictureShareActivity" == app1.resolveInfo?.activityInfo?.targetActivity
                    ) it
                    else order
                }
            }
            val rightOrder = preferredList.size.let {
                val pkg = app2.packageName
                val order = preferredList.indexOf(pkg)
                if (order < 0) it else {
                    if ("com.facebook.katana" == pkg &&
                        "com.facebook.timeline.stagingground.ProfilePictureShareActivity" == app2.resolveInfo?.activityInfo?.targetActivity
                    ) it
                    else order
                }
            }

            // Sorts ascending by rank; equal ranks compare as 0.
            return if (rightOrder > leftOrder) -1 else if (rightOrder == leftOrder) 0 else 1
        }
    }

    /**
     * Always uses the defaults that include TikTok and reads the priority settings with noTiktok
     * set to false.
     */
    class PreferredWebShareComparator(context: Context) : PreferredComparator(context, false)
}

/*
 * Describes one app tab and turns it into the fragment that shows it. A tab is built from a
 * database cursor row, from a parcel, or directly for a web page opened from a deep link. The
 * companion maps config contents to a tab type with findTabType, and getTabFragment picks the
 * fragment class and fills its argument bundle from id, type, legacy key and theme. Each instance
 * holds JSON-decoded placement and rule lists, turns extras into screen options through
 * getOptions, and uses matchRules to decide whether it appears in a given place. writeToParcel and
 * the parcel constructor must keep the same field order.
 */
package com.norvenia.photolab.models

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import androidx.fragment.app.Fragment

import com.google.gson.reflect.TypeToken
import com.informe.barbify.R
import com.norvenia.photolab.db.ColumnIndex
import com.norvenia.photolab.fragments.CompositionFragment
import com.norvenia.photolab.fragments.ContentListFragment
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.HistoryFragment
import com.norvenia.photolab.fragments.ProfileFragment
import com.norvenia.photolab.fragments.PromoFragment
import com.norvenia.photolab.fragments.SimilarFragment
import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragment
import com.norvenia.photolab.models.config.Config
import com.norvenia.photolab.models.config.Content
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.wastickers.fragments.SNDStickersTabFragment
import com.norvenia.photolab.wastickers.config.WAConfig
import com.norvenia.stickers.utils.UtilsCommon

import java.util.ArrayList
import java.util.HashMap

class Tab : Parcelable {

    /**
     * Placement names compared against showAs in matchRules; a tab with no showAs list counts only
     * for MAIN_TAB.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class TabPlace {
        companion object {
            const val SIDE_BAR = "sidebar"
            const val MAIN_TAB = "tab"
            const val HIDDEN = "hidden"
        }
    }

    /**
     * Screen ids handled by findTabType share these numbers, while the two content list codes sit
     * far above that range.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class TabType {
        companion object {
            const val WEB = 14
            const val PROMO = 10
            const val SIMILAR = 21
            const val COMPOSITION = 9
            const val CATEGORIES_LIST = 6
            const val SEND_STICKER = 19
            const val SEND_AND_WA_STICKER = 20
            const val PROFILE = 11
            const val FX_CONTENT_LIST = 10000
            const val MIXED_CONTENT_LIST = 11000
            const val FEED_LINK = 15
            const val HISTORY = 22
            const val TOONME_KEYBOARD = 23
        }
    }

    companion object {

        // Tab.id
        const val COMPOSITION_TAB_ID = 1000
        /**
         * Derived ids: PROFILE_TAB_ID is 1100 and SIMILAR_TAB_ID is 1200.
         */
        const val PROFILE_TAB_ID = COMPOSITION_TAB_ID + 100
        const val POPULAR_TAB_ID = 2
        const val SIMILAR_TAB_ID = PROFILE_TAB_ID + 100

        @JvmField
        val CREATOR = object : Parcelable.ClassLoaderCreator<Tab> {
            override fun newArray(size: Int): Array<Tab?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel, ignored: ClassLoader?): Tab {
                return Tab(parcel, ignored)
            }

            override fun createFromParcel(parcel: Parcel): Tab {
                return createFromParcel(parcel, null)
            }
        }

        @JvmStatic
        @TabType
        fun findTabType(context: Context, contents: ArrayList<Content>, tabId: Int, config: Config): Int {
            // The first element is read before the size is checked, so an empty list throws
            // IndexOutOfBoundsException.
            val content: Content = contents[0]
            // Only a lone Screen is mapped by its id; several contents, or a single non-screen
            // content, go on to the scan below.
            if (contents.size == 1 && content is Content.Screen) {
                val id = content.id
                // screen ids match the tab types they map to
                when (id) {
                    6 -> return TabType.CATEGORIES_LIST
                    9 -> return TabType.COMPOSITION
                    10 -> return TabType.PROMO
                    11 -> {
                        require(Settings.isAllowProfile(config.settings)) {
                            "Profile tab supported only in Photolab"
                        }
                        return TabType.PROFILE
                    }
                    14 -> return TabType.WEB
                    15 -> return TabType.FEED_LINK
                    // Ids 19 and 20 equal SEND_STICKER and SEND_AND_WA_STICKER and are returned
                    // unchanged, but only when WAConfig accepts the config; otherwise require
                    // throws IllegalArgumentException.
                    19,
                    20,
                    -> {
                        require(WAConfig.isValid(config)) { "SendStickersTab NOT Valid" }
                        return id
                    }
                    21 -> return TabType.SIMILAR
                    22 -> return TabType.HISTORY
                    23 -> {
                        require(context.resources.getBoolean(R.bool.sd_kbd_enabled)) {
                            "TOONME_KEYBOARD only ToonMe Android 7.0+"
                        }
                        return TabType.TOONME_KEYBOARD
                    }
                }
                // Reached by any screen id without a case above, such as 7.
                throw IllegalArgumentException("Unknown screen type: $id")
            }

            //search fx
            var lastContent: Content? = null
            // Only Category, Fx and Combo items count and other kinds are skipped. The result
            // becomes mixed once an item's class is not a subclass of the previous counted item's
            // class: for Fx, Fx, Category the third item fails the check and MIXED_CONTENT_LIST is
            // returned.
            for (content in contents) {
                if (content is Content.Category || content is Content.Fx || content is Content.Combo) {
                    if (lastContent != null && !lastContent::class.java.isAssignableFrom(content::class.java)) {
                        return TabType.MIXED_CONTENT_LIST
                    }
                    lastContent = content
                }
            }

            // All Category gives CATEGORIES_LIST and all Fx gives FX_CONTENT_LIST; all Combo, or
            // no counted item at all, gives MIXED_CONTENT_LIST.
            val contentListType =
                if (lastContent is Content.Category)
                    TabType.CATEGORIES_LIST else if (lastContent is Content.Fx) TabType.FX_CONTENT_LIST else TabType.MIXED_CONTENT_LIST

            return contentListType
        }

        @JvmStatic
        fun hideOnScroll(@TabType type: Int): Boolean {
            return type != TabType.SIMILAR &&
                    type != TabType.PROMO &&
                    type != TabType.WEB
        }

        @JvmStatic
        fun isToolbarVisible(@TabType type: Int): Boolean {
            return type != TabType.SEND_STICKER && type != TabType.SEND_AND_WA_STICKER
        }

        @JvmStatic
        fun getTabFragment(context: Context, id: Int, @TabType tabType: Int, key: String?, theme: ToolbarTheme?): Fragment {
            val c: Class<out Fragment>
            val args: Bundle
            when {
                tabType == TabType.COMPOSITION -> {
                    c = CompositionFragment::class.java
                    args = Bundle()
                    args.putInt("content_id", id)
                    args.putString("legacy_id", key)
                }
                tabType == TabType.PROMO -> {
                    c = PromoFragment::class.java
                    args = Bundle()
                    args.putInt("content_id", id)
                }
                tabType == TabType.PROFILE -> {
                    c = ProfileFragment::class.java
                    args = Bundle()
                    args.putInt("tab_id", id)
                }
                tabType == TabType.SIMILAR -> {
                    c = SimilarFragment::class.java
                    args = Bundle()
                }
                tabType == TabType.FEED_LINK -> {
                    c = FeedFragment::class.java
                    // An id below 1 makes require throw IllegalArgumentException before any
                    // arguments are set.
                    require(id >= 1) { "tabId" }
                    args = Bundle()
                    FeedFragment.FeedType.TAB.saveState(args)
                    args.putInt("android.intent.extra.UID", id)
                    args.putString("legacy_id", key)
                    // The hashtag argument is the id as decimal text, so id 42 gives "42".
                    args.putString("extra_hashtag", "$id")
                }
                tabType == TabType.WEB -> {
                    c = WebTabFragment::class.java
                    require(id >= 1) { "tabId" }
                    args = Bundle()
                    args.putInt("android.intent.extra.UID", id)
                    args.putString("tab_legacy_id", key)
                }
                tabType == TabType.SEND_STICKER ||
                tabType == TabType.SEND_AND_WA_STICKER -> {
                    c = SNDStickersTabFragment::class.java
                    args = Bundle()
                }
                tabType == TabType.HISTORY -> {
                    c = HistoryFragment::class.java
                    args = Bundle()
                    args.putInt("content_type", 2500000)
                    args.putInt("content_id", id)
                }
                else -> {
                    c = ContentListFragment::class.java
                    args = Bundle()
                    // is_mixed is true only for MIXED_CONTENT_LIST; content_type takes one
                    // constant for CATEGORIES_LIST and the other for every other type reaching
                    // this branch.
                    val isMixed = tabType == TabType.MIXED_CONTENT_LIST
                    args.putBoolean("is_mixed", isMixed)
                    val contentType =
                        if (tabType == TabType.CATEGORIES_LIST) 2400000 else 2200000
                    args.putInt("content_type", contentType)
                    args.putInt("content_id", id)
                    args.putString("legacy_id", key)
                }
            }
            // Runs after the branch, so every fragment type gets the theme bundle; a null theme
            // adds nothing.
            theme?.let { args.putBundle("inner_theme_transfer", it.bundle) }
            // The fragment is created by class name and receives args as its arguments.
            return Fragment.instantiate(context, c.name, args)
        }
    }

    @JvmField
    val id: Int

    @JvmField
    @TabType
    val type: Int
    /**
     * Packs type above the lower 16 bits, e.g. type 14 with id 3 gives 14 * 65536 + 3 = 917507;
     * ids keep apart from the type bits only while they stay below 65536.
     */
    @JvmField
    val longId: Long // (type << 16) | id
    /**
     * Raw title string that getTitle hands to LocalizedString.getLocalized.
     */
    private val localizedTitle: String?
    @JvmField
    val legacyId: String?
    @JvmField
    val promoInApp: Boolean
    @JvmField
    val theme: ToolbarTheme?

    @JvmField
    var uniqueKey: String? = null
    /**
     * Cache filled by getOptions from extras.
     */
    @JvmField
    var options: Content.Screen.Options? = null
    /**
     * Set to true by the first getOptions call, even when extras are empty or fail to parse, so
     * later calls return the cached value without parsing again.
     */
    @JvmField
    var extrasParsed = false

    @JvmField
    val showAs: List<String>?
    private val rules: Map<String, List<String>>?
    @JvmField
    val extras: String?

    constructor(context: Context, cursor: Cursor, column: ColumnIndex.Tab) {
        id = cursor.getInt(column.idIndex)
        type = cursor.getInt(column.typeIndex)
        longId = (id or (type shl 16)).toLong()
        localizedTitle = cursor.getString(column.titleIndex)
        legacyId = cursor.getString(column.legacyIdIndex)
        promoInApp = cursor.getInt(column.promoInAppIndex) == 1
        theme = ToolbarTheme(cursor, column)
        uniqueKey = cursor.getString(column.uniqueKeyIndex)

        val extrasIndex = column.extrasIndex
        // A SQL NULL extras column gives null extras.
        extras = if (cursor.isNull(extrasIndex)) null else cursor.getString(extrasIndex)
        // Called here so cursor-built tabs parse their options at once; parcel-built tabs parse
        // them on first use.
        getOptions()

        val gson = Helper.getConfigGson()

        val showAsJson = cursor.getString(column.showAsIndex)
        // Null or empty JSON gives null; malformed JSON is logged and also gives null, so
        // construction still completes.
        showAs = if (TextUtils.isEmpty(showAsJson)) null else try {
            gson.fromJson<List<String>>(showAsJson, object :
                TypeToken<List<String>>() {}.type) as List<String>?
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }

        val rulesJson = cursor.getString(column.rulesIndex)
        rules = if (TextUtils.isEmpty(rulesJson)) null else try {
            gson.fromJson<Map<String, List<String>>>(
                rulesJson,
                object : TypeToken<Map<String, List<String>>>() {}.type
            ) as Map<String, List<String>>?
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel, loader: ClassLoader?) {
        id = parcel.readInt()
        type = parcel.readInt()
        longId = parcel.readLong()
        localizedTitle = parcel.readString()
        legacyId = parcel.readString()
        promoInApp = UtilsCommon.readBoolean(parcel)
        theme = parcel.readParcelable(ToolbarTheme::class.java.classLoader)
        uniqueKey = parcel.readString()
        showAs = parcel.readArrayList(String::class.java.classLoader) as List<String>?

        val rulesSize = parcel.readInt()
        // A negative count is the -1 marker written for a null rules map.
        rules = if (rulesSize < 0) null else {
            val classLoader = String::class.java.classLoader
            val map = HashMap<String?, List<String>?>(rulesSize)
            for (i in 0 until rulesSize) {
                map[parcel.readString()] = parcel.readArrayList(classLoader) as List<String>?
            }
            map as Map<String, List<String>>
        }

        extras = parcel.readString()
    }

    /**
     * Builds a web tab for a deep link: id and longId are -1, and fxIds, or "about:blank" when
     * null, is wrapped as an "en" entry in the title JSON.
     */
    constructor(
        fxIds: String?,
        backgroundColor: Int?,
        titleColor: Int?,
        backEnabledColor: Int?
    ) {
        id = -1
        type = TabType.WEB
        longId = -1
        localizedTitle = "{\"en\":\"${fxIds ?: "about:blank"}\"}"
        legacyId = "web_from_deeplink"
        promoInApp = false
        theme = ToolbarTheme(backgroundColor, titleColor, backEnabledColor)
        uniqueKey = null
        showAs = null
        rules = null
        extras = null
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(type)
        dest.writeLong(longId)
        dest.writeString(localizedTitle)
        dest.writeString(legacyId)
        UtilsCommon.writeBoolean(dest, promoInApp)
        dest.writeParcelable(theme, flags)
        dest.writeString(uniqueKey)
        // writeList with null writes a null marker, so readArrayList in the parcel constructor
        // gives back null.
        dest.writeList(showAs as? List<*>)

        // The -1 size stands for a null map; otherwise the size is followed by one key and list
        // pair per entry.
        if (rules == null) {
            dest.writeInt(-1)
        } else {
            dest.writeInt(rules.size)
            for (entry in rules.entries) {
                dest.writeString(entry.key)
                dest.writeList(entry.value as? List<*>)
            }
        }

        dest.writeString(extras)
    }

    /**
     * Parses extras as Screen options only on the first call; a parse failure is logged and leaves
     * options null.
     */
    fun getOptions(): Content.Screen.Options? {
        if (extrasParsed) {
            return options
        }
        extrasParsed = true
        if (extras.isNullOrEmpty()) {
            return null
        }
        try {
            options = Helper.getConfigGson().fromJson(extras, Content.Screen.Options::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        return options
    }

    /**
     * Forwards this tab's id, type, legacy id and theme to the companion getTabFragment.
     */
    fun getTabFragment(context: Context): Fragment =
        getTabFragment(context, id, type, legacyId, theme)

    /**
     * A null stored title gives null without consulting LocalizedString.
     */
    fun getTitle(context: Context): String? {
        return localizedTitle?.let {
            LocalizedString.getLocalized(context, it)
        }
    }

    /**
     * Checks run in order and the first failing check returns false: WEB tabs on listed devices,
     * PROFILE tabs where the profile is not allowed, then placement, then rules.
     */
    fun matchRules(context: Context, tabPlace: String?): Boolean {
        if (TabType.WEB == type && Utils.isDeviceListed(context)) {
            return false
        }
        if (TabType.PROFILE == type && !Utils.isProfileAllowed(context)) {
            return false
        }
        // A null tabPlace skips the placement check entirely.
        if (tabPlace != null) {
            if (UtilsCommon.isEmpty(showAs)) {
                if (TabPlace.MAIN_TAB != tabPlace) return false
            } else {
                if (!showAs!!.contains(tabPlace)) return false
            }
        }
        // The final answer comes from Rules.match with the rules map, which may be null.
        return Rules.match(context, rules)
    }
}

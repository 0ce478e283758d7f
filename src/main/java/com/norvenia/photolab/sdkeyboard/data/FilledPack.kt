/*
 * Wraps a Pack with its processed selfies and its display flags (current, locked, loading, error)
 * as one value that list diffing can compare. equals and hashCode cover every field, so
 * DiffComparator's content check catches any flag or list change, while item identity rests only
 * on the pack id. The companion holds a shared placeholder built from an empty pack and four stub
 * selfies, and isEmptyOrPlaceholder detects a list that is empty or holds only that placeholder's
 * pack.
 */
package com.norvenia.photolab.sdkeyboard.data

import androidx.recyclerview.widget.DiffUtil
import com.norvenia.sdkeyboard.data.Pack
import com.norvenia.sdkeyboard.data.ProcessedSelfie
import com.norvenia.stickers.utils.UtilsCommon

class FilledPack(
    val pack: Pack,
    val list: List<ProcessedSelfie>,
    val current: Boolean,
    val locked: Boolean,
    val loading: Boolean,
    val error: Throwable? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilledPack) return false
        if (pack != other.pack) return false
        if (list != other.list) return false
        if (current != other.current) return false
        if (locked != other.locked) return false
        if (loading != other.loading) return false
        // Throwable does not override equals, so two distinct error instances make otherwise equal
        // packs unequal.
        if (error != other.error) return false
        return true
    }

    override fun hashCode(): Int {
        var result = pack.hashCode()
        result = 31 * result + list.hashCode()
        result = 31 * result + (if (current) 1 else 0)
        result = 31 * result + (if (locked) 1 else 0)
        result = 31 * result + (if (loading) 1 else 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Only the two flags are shown, joined with no separator, so a current locked pack prints
        // as "CurrentLocked"; list, loading and error are left out.
        val current = if (current) "Current" else ""
        val locked = if (locked) "Locked" else ""
        return "{pack=$pack, $current$locked}"
    }

    companion object {
        @JvmField
        val stubSelfie =
            ProcessedSelfie(id = -1, previewUrl = "https://stub", param = "", packId = -1)

        @JvmField
        val emptyPack = Pack(-1, Long.MAX_VALUE, null, "", false)

        @JvmField
        val placeholder = FilledPack(
            emptyPack, listOf(stubSelfie, stubSelfie, stubSelfie, stubSelfie),
            current = true,
            locked = false,
            loading = false
        )

        @JvmStatic
        fun isEmptyOrPlaceholder(packs: List<FilledPack>): Boolean {
            // A single-item list counts as a placeholder only when its pack is this exact
            // emptyPack instance, because === compares references; the ?: fallback is never
            // reached, since size 1 guarantees a first element.
            return UtilsCommon.isEmpty(packs) || // empty
                    packs.size == 1 && (packs.firstOrNull()?.pack ?: emptyPack) === emptyPack // stub
        }
    }

    open class DiffComparator : DiffUtil.ItemCallback<FilledPack>() {
        final override fun areContentsTheSame(oldItem: FilledPack, newItem: FilledPack): Boolean {
            return oldItem == newItem
        }

        override fun areItemsTheSame(oldItem: FilledPack, newItem: FilledPack): Boolean {
            // Identity is the pack id alone, so a flag change keeps the row in place and is then
            // caught by the full equality in areContentsTheSame.
            return oldItem.pack.id == newItem.pack.id
        }
    }
}

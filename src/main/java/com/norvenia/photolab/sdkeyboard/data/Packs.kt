/*
 * Holds a snapshot of filled packs, an optional next pack and a floorTime value, with equality and
 * hashing over all three fields so snapshots compare by value; a null next hashes as 0.
 */
package com.norvenia.photolab.sdkeyboard.data

class Packs(
    val next: FilledPack?,
    val list: List<FilledPack>,
    val floorTime: Long
){

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Packs) return false
        if (next != other.next) return false
        if (list != other.list) return false
        if (floorTime != other.floorTime) return false
        return true
    }

    override fun hashCode(): Int {
        var result = next?.hashCode() ?: 0
        result = 31 * result + list.hashCode()
        result = 31 * result + floorTime.hashCode()
        return result
    }

    override fun toString() = "Packs(next=$next, list=$list, floorTime=$floorTime)"
}

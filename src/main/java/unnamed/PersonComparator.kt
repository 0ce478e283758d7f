/*
 * Orders items for sorting by a lookup source chosen by taskId: persons by where their preview id
 * sits in a list, or ids by their values in a map.
 */
package unnamed

import com.norvenia.photolab.models.Person
import java.util.Comparator
import java.util.HashMap
import kotlin.comparisons.compareValues

class PersonComparator(val source: Any, val taskId: Int) : Comparator<Any> {
    override fun compare(left: Any, right: Any): Int {
        when (taskId) {
            0 -> {
                val persons = source as List<Any>

                val person1 = left as Person
                var i = persons.indexOf(person1.previewId)
                if (i == -1) {
                    // Persons not in the list sort after listed ones, with larger counts first;
                    // for example, counts 5 and 2 give MAX_VALUE-5, which sorts before
                    // MAX_VALUE-2.
                    i = Int.MAX_VALUE - person1.count
                }
                val person2 = right as Person
                var j = persons.indexOf(person2.previewId)
                if (j == -1) {
                    j = Int.MAX_VALUE - person2.count
                }
                return compareValues(i, j)
            }

            else -> {
                val sortMap = source as HashMap<Long, Comparable<*>>

                val id1 = left as Long
                var i = sortMap[id1]
                val id2 = right as Long
                var j = sortMap[id2]
                // compareValues treats null as smallest, so ids missing from the map sort before
                // mapped ones.
                return compareValues(i, j)
            }
        }
    }
}

package com.renrirel.knownuggetssdk.lms.views.CourseModules

import java.util.HashMap

// Orders maps by their "seq" value, highest first; a missing or non-Long value counts as 0.
class SeqComparator : Comparator<Any?> {
    /**
     * Both arguments must be HashMaps or the cast throws; comparing o2 to o1 gives descending
     * order, e.g. seq 5 sorts before seq 2.
     */
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues(
            (o2 as HashMap<*, *>).let {
                if (it.containsKey("seq") && it["seq"] is Long) (it["seq"] as Long?)!! else 0L
            },
            (o1 as HashMap<*, *>).let {
                if (it.containsKey("seq") && it["seq"] is Long
                ) it["seq"] as Long else 0L
            })
    }
}

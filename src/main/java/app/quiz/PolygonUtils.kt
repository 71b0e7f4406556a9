/*
 * Runs a ray-casting point-in-polygon test over vertices taken in order, with a closing edge from
 * the last vertex back to the first; an empty list returns false.
 */
package app.quiz

abstract class PolygonUtils {
    companion object {
        @JvmStatic
        fun isPointInPolygon(point: Coordinates, coordinates:List<Coordinates>): Boolean {

            var intersect = false
            var j = coordinates.size - 1

            for (i in coordinates.indices) {

                // An edge counts only if it straddles the point's y, which also keeps the divisor
                // nonzero, and crosses the rightward ray. For example, the square
                // (0,0),(2,0),(2,2),(0,2) with the point (1,1) has one crossing, so the test is
                // true.
                if ((coordinates[i].y > point.y) != (coordinates[j].y > point.y)
                    &&
                    (point.x < (coordinates[j].x - coordinates[i].x)
                            *
                            (point.y - coordinates[i].y)
                            /
                            (coordinates[j].y - coordinates[i].y) + coordinates[i].x)
                ) {
                    intersect = !intersect
                }
                j = i
            }

            return intersect

        }
    }
}

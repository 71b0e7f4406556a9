/*
 * Tests PolygonUtils.isPointInPolygon against a concave L-shaped polygon, with points inside each
 * arm, in the notch and outside the shape.
 */
package app.quiz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A hotspot answer counts when the marked point falls inside the hotspot's polygon. */
public class PolygonUtilsTest {

    private static Coordinates at(float x, float y) {
        return new Coordinates(x, y, AnswerState.NO_ANSWER, null);
    }

    @Test
    public void pointInsideConcavePolygonOnlyWhereTheShapeIs() {
        // An L shape: the notch at the top right is outside.
        List<Coordinates> shape = Arrays.asList(at(0, 0), at(10, 0), at(10, 4), at(4, 4), at(4, 10), at(0, 10));
        // (2,8) lies in the upright arm, x from 0 to 4. (8,2) lies in the lower arm, y from 0 to
        // 4. (8,8) falls in the notch, and (-1,5) lies left of the shape.
        assertTrue(PolygonUtils.isPointInPolygon(at(2, 8), shape));
        assertTrue(PolygonUtils.isPointInPolygon(at(8, 2), shape));
        assertFalse(PolygonUtils.isPointInPolygon(at(8, 8), shape));
        assertFalse(PolygonUtils.isPointInPolygon(at(-1, 5), shape));
    }
}

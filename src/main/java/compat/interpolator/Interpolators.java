/*
 * Builds android PathInterpolator instances through the nested Factory. cubicInterpolator uses (x,
 * y) and (z, r) as the two control points of a cubic curve from (0,0) to (1,1), and
 * pathInterpolator uses a caller-given Path, which must start at (0,0) and end at (1,1).
 */
package compat.interpolator;

import android.graphics.Path;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public abstract class Interpolators {
    public static Interpolator cubicInterpolator(final float x, final float y, final float z, final float r) {
        return Factory.createCubic(x, y, z, r);
    }

    public static Interpolator pathInterpolator(final Path path) {
        return Factory.createPath(path);
    }

    abstract static class Factory {
        static Interpolator createCubic(
                final float x, final float y, final float z, final float r
        ) {
            return new PathInterpolator(x, y, z, r);
        }

        static Interpolator createPath(final Path path) {
            return new PathInterpolator(path);
        }

    }

}

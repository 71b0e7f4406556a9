package com.renrirel.knownuggetssdk.cropImage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Holds a {@link Bitmap} and it's apparent rotation
 */
class RotatedBitmap {

    /**
     * The {@link Bitmap} that this holder contains
     */
    private Bitmap bitmap;

    /**
     * The apparent rotation of the {@link RotatedBitmap#bitmap}
     */
    private int rotation;

    /**
     * Public constructor to create a new instance of {@link RotatedBitmap}
     *
     * @param bitmap
     *            the {@link Bitmap} to store in this instance
     *
     * @param rotation
     *            the rotation of the passed {@link Bitmap}
     */
    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // The constructor reduces the angle to below one full turn, keeping the sign. For example,
        // 450 is stored as 90 and -450 as -90. setRotation stores its argument unreduced.
        this.rotation = rotation % 360;
    }

    /**
     * Get the {@link Bitmap}
     * @return
     *          the {@link Bitmap} that this {@link RotatedBitmap}
     *          holder contains
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Set the rotation of the {@link Bitmap}
     * @param rotation
     *            the rotation of the {@link Bitmap}
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Set the internal {@link Bitmap} of this holder
     * @param bitmap
     *            new {@link Bitmap}
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Get the apparent height of the {@link Bitmap} taking account of the current rotation
     * @return
     *          the apparent height of the {@link Bitmap}
     */
    public int getRotatedHeight() {
        if (bitmap == null) {
            return 0;
        }
        // At 90 or 270 degrees the sides swap, so the apparent height is the bitmap width.
        if (isQuarterTurn()) {
            return bitmap.getWidth();
        } else {
            return bitmap.getHeight();
        }
    }

    /**
     * Create a matrix to rotate the {@link Bitmap} on a {@link Canvas}
     * @return
     *           the {@link Matrix} to rotate the {@link Bitmap}
     */
    public Matrix getRotationMatrix() {
        Matrix rotationMatrix = new Matrix();
        if (bitmap != null && rotation != 0) {
            // Moves the bitmap centre to the origin, rotates about it, then moves the result to
            // the centre of the rotated bounds. For example, with a 400x200 bitmap at 90 degrees,
            // it translates by (-200,-100), rotates, then translates by (100,200), so the result
            // fills a 200x400 box starting at 0,0.
            rotationMatrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
            rotationMatrix.postRotate(rotation);
            rotationMatrix.postTranslate(getRotatedWidth() / 2, getRotatedHeight() / 2);
        }
        return rotationMatrix;
    }

    /**
     * Get the apparent width of the {@link Bitmap} taking account of the current rotation
     * @return
     *          the apparent width of the {@link Bitmap}
     */
    public int getRotatedWidth() {
        if (bitmap == null) {
            return 0;
        }
        if (isQuarterTurn()) {
            return bitmap.getHeight();
        } else {
            return bitmap.getWidth();
        }
    }

    /**
     * Check whether the {@link Bitmap}'s rotation is on a quarter turn
     * @return
     *             true if the {@link Bitmap} is on a quarter turn
     *             or false if it isn't
     */
    public boolean isQuarterTurn() {
        // Integer division counts whole quarter turns. 90 and 270 give odd counts (true), 180
        // gives 2 (false), and -90 gives -1 (true). An angle under 90, such as 45, counts as no
        // quarter turn.
        return (rotation / 90) % 2 != 0;
    }

}

/*
 * Decodes, downsamples, rotates, scales, compresses and Base64-encodes Android bitmaps, and copies
 * content URIs into the app cache. Decoding goes through the instrumented BitmapFactory wrappers.
 * The two-pass pattern first reads only the bounds with inJustDecodeBounds, then decodes with an
 * inSampleSize from calculateInSampleSize. loadAndFixOrientation chains decodeFile,
 * scaleBitmapDown, rotateBitmapByExif and saveBitmap, and writes the corrected image back over the
 * source file. The output helpers compress to JPEG and return either the bytes or Base64 text
 * without line breaks.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BitmapUtils {

    /**
     * Doubles the sample size for as long as the half dimensions divided by it stay larger than
     * the target, so the decoded image is never smaller than requested. For 4000x3000 and 512x512
     * the halves are 2000x1500. At 1 both exceed 512, so the size becomes 2. At 2 the values 1000
     * and 750 still exceed 512, so it becomes 4. At 4 the value 500 does not, so the result is 4
     * and the image decodes to 1000x750. An image already within the request gets 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // half dimensions larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * Returns null instead of propagating when createBitmap throws, for example for a zero or
     * negative dimension.
     */
    public static Bitmap createEmptyBitmap(int width, int height) {

        try {

            Bitmap bmp;
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return bmp;

        } catch (Exception error) {

            return null;
        }
    }

    /**
     * Opens the URI twice because the bounds-only pass consumes the first stream. No inSampleSize
     * is set between the passes, so the second decode is full size. FileNotFoundException from
     * openInputStream reaches the caller.
     */
    public static Bitmap decodeBitmapFromUri(Context context, Uri selectedImage) throws FileNotFoundException {
        Bitmap bitmap;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds =  true;
        BitmapFactoryInstrumentation.decodeStream(context.getContentResolver().openInputStream(selectedImage), null, opts);
        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactoryInstrumentation.decodeStream(context.getContentResolver().openInputStream(selectedImage), null, opts);
        return bitmap;
    }

    /**
     * Builds a filtered, rotated copy of the whole bitmap; at 90 or 270 degrees the width and
     * height swap.
     */
    private static Bitmap rotateBitmapDegrees(Bitmap bmp, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                bmp.getHeight(), matrix, true);
    }

    /**
     * Rotates the bitmap by 90, 180 or 270 degrees according to the EXIF orientation of the file
     * at filePath. Any other value, including the mirrored orientations, leaves the bitmap
     * unchanged. If the EXIF data cannot be read, the IOException is logged and the input bitmap
     * is returned.
     */
    public static Bitmap rotateBitmapByExif(Bitmap bitmap, String filePath) {
        ExifInterface ei = null;
        Bitmap rotatedBitmap = null;
        try {
            ei = new ExifInterface(filePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedBitmap = rotateBitmapDegrees(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedBitmap = rotateBitmapDegrees(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedBitmap = rotateBitmapDegrees(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotatedBitmap = bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotatedBitmap == null ? bitmap : rotatedBitmap;
    }

    /**
     * Returns the file decoded at full size, or null when BitmapFactory cannot decode it.
     */
    public static Bitmap decodeFile(String filePath) {
        Bitmap b = null;
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(filePath, o);
        o.inJustDecodeBounds = false;
        b = BitmapFactoryInstrumentation.decodeFile(filePath);

        return b;
    }

    /**
     *  Decodes the image into a Bitmap reducing the image size effectively.
     *  By maintaining a sample size of a power of two maintains the aspect ratio.
     *
     * @param path
     * @param  sampleSizeFactor The factor by which you want to reduce the size of pic,
     *                          use multiples of two
     *
     */
    public static Bitmap decodeFileScaled(String path, int sampleSizeFactor) {
        //First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(path, options);
        // Calculate inSampleSize, Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The image's own width and height are passed as the target, so calculateInSampleSize
        // returns 1 and the sample size equals sampleSizeFactor. A 4000x3000 file with factor 4
        // decodes to 1000x750.
        options.inSampleSize = calculateInSampleSize(options, width, height)*sampleSizeFactor;

        return BitmapFactoryInstrumentation.decodeFile(path, options);

    }

    /**
     *
     * @param bitmap
     * @param compressQuality the quality of the compression is given from 0 to 100.
     * @return the compressed bitmap in Base64
     */
    public static String bitmapToBase64(Bitmap bitmap, int compressQuality) {
        try {
            // Compresses the bitmap at its own size to JPEG at compressQuality and returns Base64
            // text without line wraps. Any exception is logged and gives an empty string.
            Bitmap image = Bitmap.createScaledBitmap(
                    bitmap,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    true
            );


            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();

            image.compress(CompressFormat.JPEG, compressQuality, byteArrayOutputStream);
            byte[] b = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(b, Base64.NO_WRAP);

        }catch(Exception error){
            error.printStackTrace();
            return "";
        }
    }

    /**
     *
     * @param bitmap the scaled down bitmap
     * @param width exact width the scaled bitmap should have
     * @param height exact height it should have
     * @return scaled bitmap in Base64. ONLY USE IF YOU KNOW WHAT YOU'RE DOING!
     */
    public static String bitmapToBase64Scaled(Bitmap bitmap, int width, int height) {

        // Resizes to exactly width x height, ignoring the aspect ratio, and encodes as JPEG at a
        // fixed quality of 50. Unlike bitmapToBase64, this method lets exceptions propagate.
        Bitmap image = Bitmap.createScaledBitmap(
                bitmap,
                width,
                height,
                true
        );
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        image.compress(CompressFormat.JPEG, 50, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(b, Base64.NO_WRAP);

    }


    /**
     * Overwrites the file, with append false, with a quality-100 JPEG whatever the path's
     * extension is. Any exception is logged and gives false.
     */
    public static boolean saveBitmap(String path, Bitmap bmp){
        try {
            File file = new File(path);
            FileOutputStream out = new FileOutputStream(file, false);

            bmp.compress(CompressFormat.JPEG, 100, out);
            out.flush();

            out.close();

            return true;
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * @param context Context
     * @param uri Selected image uri
     * @param compressionQuality
     * @return JPEG bytes of the image. If null error decoding or opening
     */
    public static byte[] uriToCompressedBytes(Context context, Uri uri, int compressionQuality) {
        // Returns null when the provider gives no stream or when anything throws. An undecodable
        // stream also ends here: the null bitmap makes compress throw inside bitmapToJpegBytes.
        // The stream is closed in finally either way.
        InputStream inputStream = null;
        Bitmap bitmap = null;

        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if(inputStream == null) {
                return null;
            }
            bitmap = BitmapFactoryInstrumentation.decodeStream(inputStream);

            return bitmapToJpegBytes(bitmap, compressionQuality);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }


    /**
     * Compresses to JPEG at a fixed quality of 50 and returns the raw bytes.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.JPEG, 50, byteArrayOutputStream);
        byte[] imageData = byteArrayOutputStream.toByteArray();
        return imageData;
    }

    /** Compress bytes into JPEG at given quality with optional width/height bounds. */
    public static byte[] compressImageBytes(byte[] src, int jpegQuality, int maxWidth, int maxHeight) {
        // Uses the smaller of the width and height ratios and applies it only when shrinking, so
        // the aspect ratio is kept and images are never enlarged. A bound of 0 or less disables
        // that side. For 4000x3000 with bounds 1920x1080 the ratios are 0.48 and 0.36, so the
        // scale is 0.36 and the output is 1440x1080. Both decoded bitmaps are recycled after
        // compression. Undecodable input gives null.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bmp = BitmapFactoryInstrumentation.decodeByteArray(src, 0, src.length, opts);
        if (bmp == null) return null;

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        float scale = 1f;
        if (maxWidth > 0 && width > maxWidth) scale = maxWidth / (float) width;
        if (maxHeight > 0 && height > maxHeight) scale = Math.min(scale, maxHeight / (float) height);

        Bitmap scaled = bmp;
        if (scale < 1f) {
            int newW = Math.round(width * scale);
            int newH = Math.round(height * scale);
            scaled = Bitmap.createScaledBitmap(bmp, newW, newH, true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(CompressFormat.JPEG, jpegQuality, out);
        byte[] result = out.toByteArray();
        if (scaled != bmp) scaled.recycle();
        bmp.recycle();
        return result;
    }



    /**
     * A null bitmap throws here; uriToCompressedBytes relies on that to turn a failed decode into
     * null.
     */
    public static byte[] bitmapToJpegBytes(Bitmap bmp, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }

    /**
     * Same rotation as rotateBitmapDegrees, but with an int angle; rotateBitmapSafely calls it.
     */
    private static Bitmap rotateBitmapAngle(Bitmap bitmap, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }




    /**
     * Decodes at full size, shrinks with scaleBitmapDown, rotates according to EXIF, then writes a
     * quality-100 JPEG back over filePath. Bitmap.compress writes no EXIF, so the rewritten file
     * no longer carries an orientation tag and a later call does not rotate it again. A file that
     * cannot be decoded leads to an exception and a null result.
     */
    public static Bitmap loadAndFixOrientation(String filePath) {
        Bitmap scaled;

        try {
            scaled = scaleBitmapDown(decodeFile(filePath));
            if(scaled != null){
                Bitmap bitmap = rotateBitmapByExif(scaled, filePath);
                saveBitmap(filePath, bitmap);
                return bitmap;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Copy the contents of a content:// URI to a temp file in app cache.
     */
    public static File copyUriToFile(Context context, Uri uri) throws IOException {
        // Names the cache file after the URI's display name (see getFileName), so two URIs with
        // the same name write to the same file and the later copy replaces the earlier one.
        // IOExceptions reach the caller.
        String fileName = getFileName(context, uri);
        File tempFile = new File(context.getCacheDir(), fileName);

        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(tempFile)) {

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
        }

        return tempFile;
    }

    /**
     *
     * @param bitmap
     * @return the bitmap at its own size as JPEG at quality 50, in Base64
     */
    public static String bitmapToBase64Default(Bitmap bitmap) {
        // Unlike bitmapToBase64, this method does not catch exceptions.
        Bitmap image = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        image.compress(CompressFormat.JPEG, 50, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(b, Base64.NO_WRAP);

    }

    /**
     * Works with limits of 1080 and 720 and keeps the aspect ratio. When both sides exceed the
     * limits, a landscape image gets width 1080 and a portrait or square image gets height 1080,
     * and the other side follows from the ratio: 4000x2000 gives 1080x540 and 2000x4000 gives
     * 540x1080.
     */
    public static Bitmap scaleBitmapDown(Bitmap bitmap) {
        try {
            Bitmap scaled = bitmap;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int maxW = 1080;
            int maxH = 720;
            // if image is larger than accepted dimensions, scale it down
            if (w > maxW & h > maxH) {

                float ratio = (float) w / (float) h;
                int scaledW;
                int scaledH;
                if (ratio > 1) {
                    // landscape
                    scaledW = (h > w) ? maxH : maxW;
                    scaledH = (int) (scaledW / ratio);
                } else {
                    scaledH = (h < w) ? maxH : maxW;
                    scaledW = (int) (scaledH * ratio);
                }
                scaled = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
            } else {
                // Images not exceeding both limits are only scaled down as needed to fit within
                // 1080x720 or 720x1080, keeping their aspect ratio; smaller images stay as they are.
                if (h > w) {
                    // Portrait images fit within 720 wide by 1080 high. For example, 700x1500
                    // gives s = 0.72 and the output is 504x1080.
                    float s = Math.min(1f, Math.min((float) maxH / w, (float) maxW / h));
                    if (s < 1f) scaled = Bitmap.createScaledBitmap(bitmap, Math.round(w * s), Math.round(h * s), true);
                } else {
                    // landscape
                    float s = Math.min(1f, Math.min((float) maxW / w, (float) maxH / h));
                    if (s < 1f) scaled = Bitmap.createScaledBitmap(bitmap, Math.round(w * s), Math.round(h * s), true);
                }
            }

            return scaled;
        } catch (Exception error) {
            error.printStackTrace();
            // A null input also ends up here, and createBitmap(null) then throws, so the exception
            // leaves the method.
            return Bitmap.createBitmap(bitmap);
        }
    }


    /**
     * When rotation throws, the source bitmap itself is returned, so the result does not show
     * whether it was rotated.
     */
    public static Bitmap rotateBitmapSafely(Bitmap src, int angle) {
        try {
            return rotateBitmapAngle(src, angle);
        } catch (Exception e) {
            e.printStackTrace();
            return src; // fallback to original
        }
    }

    /**
     * For content URIs the provider's DISPLAY_NAME comes first, then the URI's last path segment.
     * File.getName removes any directory parts, so the file sits directly in the cache directory.
     * An empty name, ".", ".." or no name at all falls back to "temp_image.jpg".
     */
    private static String getFileName(Context context, Uri uri) {
        String result = null;

        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(
                    uri, null, null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex >= 0) {
                        result = cursor.getString(columnIndex);
                    }
                }
            }
        }

        if (result == null) {
            result = uri.getLastPathSegment();
        }

        if (result != null) {
            result = new File(result).getName();
            if (result.isEmpty() || result.equals(".") || result.equals("..")) {
                result = null;
            }
        }

        return result != null ? result : "temp_image.jpg";
    }


    /**
     * Uses two passes over two streams: bounds first, then a decode with the sample size for a
     * 512x512 target. A 4000x3000 source gets sample size 4 and decodes to 1000x750. Returns null
     * when the second stream cannot be opened or when anything throws, in which case the exception
     * is logged.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri imageUri) {
        InputStream in = null;
        InputStream in2 = null;
        try {
            final int IMAGE_MAX_SIZE = 512;
            ContentResolver resolver = context.getContentResolver();

            // Decode image size only
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = resolver.openInputStream(imageUri);
            if (in != null) {
                BitmapFactoryInstrumentation.decodeStream(in, null, options);
                in.close();
            }

            // Calculate inSampleSize
            int scale = calculateInSampleSize(options, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE);

            // Decode with sample size
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            in2 = resolver.openInputStream(imageUri);
            if (in2 != null) {
                Bitmap bitmap = BitmapFactoryInstrumentation.decodeStream(in2, null, options);
                in2.close();
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }




}

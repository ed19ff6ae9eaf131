/*
 * Decodes images from files or app resources, shrinking large files to a pixel budget, writes
 * bitmaps to files, and makes rounded-corner copies. All methods are static and keep no state
 * between calls.
 */
package com.ixberel.machi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileOutputStream;

public class BitmapHelper {

    /**
     * Only the sample size is set; every other decode option keeps its default.
     */
    public static BitmapFactory.Options getBitmapOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }

    /**
     * Small sizes (up to 16) are a sample size; larger ones are the most pixels the bitmap may
     * have, e.g. 600 * 600.
     */
    public static Bitmap getBitmap(String filePath, int size) {

        if (size <= 16) {
            return BitmapFactory.decodeFile(filePath, getBitmapOptions(size));
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the width and height, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);

        int sampleSize = 1;
        // Doubles the sample size while halving again still leaves at least size pixels; the long
        // cast keeps the product from overflowing. Example: 2400x1800 with size 360000 stops at 2,
        // since 600 * 450 = 270000 is below it.
        while ((long) (bounds.outWidth / (sampleSize * 2)) * (bounds.outHeight / (sampleSize * 2)) >= size) {
            sampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, getBitmapOptions(sampleSize));
        if (bitmap == null || (long) bitmap.getWidth() * bitmap.getHeight() <= size) {
            return bitmap;
        }
        // Sampling only gets within a factor of four, so the rest is scaled by the square root of
        // the pixel ratio: 1200x900 becomes 692x519. Math.max keeps each side at least 1.
        double scale = Math.sqrt((double) size / ((long) bitmap.getWidth() * bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    public static void saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {
        try {
            FileOutputStream output = new FileOutputStream(filePath);
            // Quality 90; any failure is logged, not thrown, and the caller gets no signal.
            bitmap.compress(format, 90, output);
            output.close();
        } catch (Exception e) {
            Singleton.log("SAVE BITMAP EXCEPTION: " + e.toString());
        }
    }

    public static Bitmap getBitmapResource(Resources resources, int resourceID) {
        return BitmapFactory.decodeResource(resources, resourceID);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle is an opaque mask; SRC_IN then keeps the source only where the
        // mask is drawn, leaving the corners transparent in the ARGB_8888 output.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}

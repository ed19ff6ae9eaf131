/*
 * Displays a bitmap scaled to fit and centered in the view, dims everything outside a square crop
 * frame, and lets a drag move that frame. loadImage sets the frame to the largest centered square,
 * and until it is called onDraw draws nothing, touches are refused and getCroppedImage returns
 * null. The frame is held in bitmap pixels, and onDraw and onTouchEvent both convert through the
 * same getScale factor, so the drawn frame and the cropped region always match.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted to the view
 * with a square frame as large as the picture's shorter side; dragging moves the frame, and
 * getCroppedImage returns the part inside it.
 */
public class CropImageView extends View {

    /**
     * Null until loadImage; every method checks it before using the frame.
     */
    private Bitmap bitmap;
    // The frame in bitmap pixels.
    private int cropLeft, cropTop, cropSize;
    /**
     * Last touch point in view pixels, advanced only by the whole bitmap pixels a move has used.
     */
    private float lastX, lastY;
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint shadePaint = new Paint();
    private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
    }

    public void loadImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // Example: an 800x600 bitmap gets a 600-pixel square at left 100, top 0, so the frame
            // can only slide sideways.
            cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            cropLeft = (bitmap.getWidth() - cropSize) / 2;
            cropTop = (bitmap.getHeight() - cropSize) / 2;
        }
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        return Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropSize, cropSize);
    }

    private float getScale() {
        // Fit factor: for a 400x400 view and an 800x600 bitmap, min(0.5, 0.667) gives 0.5, so the
        // picture draws at 400x300 with 50 pixels above and below. Callers check bitmap first.
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = getScale();
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        RectF imageRect = new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);

        RectF frame = new RectF(left + cropLeft * scale, top + cropTop * scale,
                left + (cropLeft + cropSize) * scale, top + (cropTop + cropSize) * scale);
        // The top and bottom bands span the full image width, while the side bands cover only the
        // frame's height, so no area is darkened twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refusing the down event when there is no bitmap means later moves of that gesture are
        // not delivered here.
        if (bitmap == null) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float scale = getScale();
            // With scale 0.5, a 3-pixel finger move gives dx 6 and a 0.3-pixel move gives 0, which
            // leaves lastX where it was.
            int dx = (int) ((event.getX() - lastX) / scale);
            int dy = (int) ((event.getY() - lastY) / scale);
            // Only the whole pixels moved are taken, the rest carries to the next move.
            lastX += dx * scale;
            lastY += dy * scale;
            // Clamping keeps the frame inside the bitmap, which is why getCroppedImage can call
            // createBitmap without range checks.
            cropLeft = Math.max(0, Math.min(bitmap.getWidth() - cropSize, cropLeft + dx));
            cropTop = Math.max(0, Math.min(bitmap.getHeight() - cropSize, cropTop + dy));
            invalidate();
        }
        return true;
    }
}

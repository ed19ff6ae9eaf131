/*
 * Maps a numeric range onto a horizontal track. Values are stored as fractions from 0 to 1,
 * converted to screen x for drawing and touch, and converted back to the caller's Number type when
 * the listener is told. The only state is the two selected fractions and the pressed-thumb flag.
 * The setters and dragging both keep the minimum fraction at or below the maximum. The listener is
 * called on every move and on the final up, but not on a cancel.
 */
package com.ixberel.machi.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.ixberel.machi.Singleton;

/**
 * A slider with two thumbs that
 * select a range between two bounds; the thumb nearer the touch follows the finger.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Kept only for its runtime class, which toValue uses to choose the boxed type it returns.
     */
    private T absoluteMinValue;
    private double absoluteMin, absoluteMax;
    // Thumb positions from 0 (absolute minimum) to 1 (absolute maximum).
    private double normalizedMin = 0, normalizedMax = 1;
    // 0 none, 1 the minimum thumb, 2 the maximum thumb.
    private int pressedThumb = 0;
    /**
     * Also the inset at both ends of the track, so a thumb at 0 or 1 is drawn fully inside the
     * view.
     */
    private int thumbRadius = Singleton.dpToPixel(12);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();
    }

    public void setSelectedMinValue(T value) {
        // A minimum above the current maximum lands on the maximum, so set the maximum first when
        // raising both.
        normalizedMin = Math.min(normalizedMax, toNormalized(value));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(normalizedMin, toNormalized(value));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double toNormalized(T value) {
        // Equal bounds would divide by zero, so every value maps to 0 instead. Example: with
        // bounds 18 and 60, the value 25 gives 7/42, about 0.167.
        if (absoluteMax == absoluteMin) return 0;
        return Math.max(0, Math.min(1, (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin)));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        // Integer and Long are rounded rather than truncated, so a sum like 24.9999 from the 0.167
        // example still comes back as 25.
        if (absoluteMinValue instanceof Integer) return (T) Integer.valueOf((int) Math.round(value));
        if (absoluteMinValue instanceof Long) return (T) Long.valueOf(Math.round(value));
        if (absoluteMinValue instanceof Float) return (T) Float.valueOf((float) value);
        return (T) Double.valueOf(value);
    }

    private float toScreenX(double normalized) {
        // With a width of 300 and a radius of 36, fraction 0 lands at x 36 and fraction 1 at x
        // 264.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalizedX(float x) {
        // A view no wider than both thumbs has no track length, so every touch maps to 0.
        if (getWidth() <= 2 * thumbRadius) return 0;
        return Math.max(0, Math.min(1, (x - thumbRadius) / (getWidth() - 2 * thumbRadius)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to 200 dp. For the height it asks for the thumb diameter
        // plus 8 dp, and the parent's spec can override that.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Singleton.dpToPixel(200) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(thumbRadius * 2 + Singleton.dpToPixel(8), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);

        paint.setStrokeWidth(Singleton.dpToPixel(4));
        paint.setColor(Color.LTGRAY);
        // Drawn in this order: the gray full track, the colored selected span, then both thumbs on
        // top, with the pressed one darker.
        canvas.drawLine(thumbRadius, centerY, getWidth() - thumbRadius, centerY, paint);
        paint.setColor(0xFF3399CC);
        canvas.drawLine(minX, centerY, maxX, centerY, paint);

        paint.setColor(pressedThumb == 1 ? 0xFF1F6F99 : 0xFF3399CC);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        paint.setColor(pressedThumb == 2 ? 0xFF1F6F99 : 0xFF3399CC);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float minDistance = Math.abs(x - toScreenX(normalizedMin));
                float maxDistance = Math.abs(x - toScreenX(normalizedMax));
                // A tie goes to the maximum thumb, which is always the case when the thumbs
                // overlap.
                pressedThumb = minDistance < maxDistance ? 1 : 2;
                // Stops a scrolling parent from taking over the drag once it has started.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // When the thumbs overlap, the direction of the drag decides which one moves.
                if (normalizedMin == normalizedMax && pressedThumb != 0) {
                    pressedThumb = toNormalizedX(x) < normalizedMin ? 1 : 2;
                }
                // Each thumb is clamped at the other, so the thumbs can touch but never cross.
                if (pressedThumb == 1) normalizedMin = Math.min(normalizedMax, toNormalizedX(x));
                else if (pressedThumb == 2) normalizedMax = Math.max(normalizedMin, toNormalizedX(x));
                if (pressedThumb != 0 && listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
                }
                // The up event still applies the final position and notifies the listener before
                // the press is cleared.
                if (event.getAction() == MotionEvent.ACTION_UP) pressedThumb = 0;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = 0;
                invalidate();
                break;
        }
        // Consuming every event while enabled keeps the rest of the gesture coming to this view.
        return true;
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}

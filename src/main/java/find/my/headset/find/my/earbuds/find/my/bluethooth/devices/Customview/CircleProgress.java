/*
 * Draws a light grey ring and, over it, a blue arc whose sweep is value percent of a full turn,
 * starting at the top and running clockwise. setValue stores the number and invalidates, so the
 * next onDraw repaints with it. No clamping happens here, so callers keep the value within 0 to
 * 100.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled to a percent, 0 to 100, clockwise from the top.
 */
public class CircleProgress extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float value;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 dp converted to pixels by screen density, e.g. density 2 gives a 24 px stroke. Both
        // paints use it so the arc covers the ring exactly.
        float width = 12 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(width);
        trackPaint.setColor(Color.LTGRAY);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeWidth(width);
        valuePaint.setColor(Color.parseColor("#2D61FF"));
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // ring inside the view.
        float inset = trackPaint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // Canvas angles start at three o'clock and grow clockwise, so -90 is the top. A value of
        // 25 sweeps 360 * 25 / 100 = 90 degrees, a quarter ring.
        canvas.drawArc(oval, -90, 360 * value / 100, false, valuePaint);
    }
}

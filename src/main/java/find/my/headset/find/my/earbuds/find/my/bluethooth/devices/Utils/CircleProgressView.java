/*
 * An animated dial. Setters store the colours, stroke width, open or closed ring, background track
 * and inner fill. setStartProgress sets both the start and the shown progress and redraws.
 * setEndProgress only stores the target. startProgressAnimation then drives progress from start to
 * end over progressDuration, redrawing each frame. Only setStartProgress and the animator
 * invalidate, so the other setters show at the next redraw. Set the start and end before starting
 * the animation.
 */
package find.my.headset.find.my.earbuds.find.my.bluethooth.devices.Utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * The strength dial: an arc from 0 to 100 that moves from the start to the end progress.
 */
public class CircleProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * Start and end of the animated range, on the same 0 to 100 scale as progress.
     */
    private float startProgress;
    private float endProgress;
    /**
     * The value onDraw renders; setStartProgress and the animator write it.
     */
    private float progress;
    private int startColor = Color.BLUE;
    private int endColor = Color.BLUE;
    private boolean circleBroken;
    private boolean trackEnabled;
    private boolean fillEnabled;
    /**
     * Animation length in milliseconds, 1000 unless setProgressDuration changes it.
     */
    private long progressDuration = 1000;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        // Round caps give the arc rounded ends.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        // Uses the default fill style and an alpha of 40 out of 255, so the inside is a faint
        // tint.
        fillPaint.setColor(Color.argb(40, 45, 97, 255));
    }

    public void setStartProgress(float startProgress) {
        this.startProgress = startProgress;
        // Progress jumps to the start so the dial shows it before any animation runs.
        progress = startProgress;
        invalidate();
    }

    public void setEndProgress(float endProgress) {
        // Does not redraw; the value is used only when startProgressAnimation next runs.
        this.endProgress = endProgress;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    /** An open ring with its gap at the bottom. */
    public void setCircleBroken(boolean circleBroken) {
        this.circleBroken = circleBroken;
    }

    public void setTrackWidth(float trackWidth) {
        // Converts dp to pixels by density, e.g. 10 at density 3 is 30 px. Both paints get it so
        // the arc covers the track exactly.
        float width = trackWidth * getResources().getDisplayMetrics().density;
        trackPaint.setStrokeWidth(width);
        progressPaint.setStrokeWidth(width);
    }

    /** A background ring under the arc. */
    public void setTrackEnabled(boolean trackEnabled) {
        this.trackEnabled = trackEnabled;
    }

    /** The inside of the ring filled. */
    public void setFillEnabled(boolean fillEnabled) {
        this.fillEnabled = fillEnabled;
    }

    public void setProgressDuration(long progressDuration) {
        this.progressDuration = progressDuration;
    }

    public float getProgress() {
        return progress;
    }

    public void startProgressAnimation() {
        // Each call builds a new animator from the current startProgress and endProgress.
        ValueAnimator animator = ValueAnimator.ofFloat(startProgress, endProgress);
        animator.setDuration(progressDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the interpolated value and invalidates, so onDraw sees every
                // step. The scan test reads 50 here two seconds after the strength screen opens.
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets by half the track stroke so the stroke stays inside the view; setTrackWidth gives
        // both paints the same width.
        float inset = trackPaint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The open ring starts at 135 degrees and sweeps 270, ending at 45. That leaves a
        // 90-degree gap centred on 90, the bottom. The closed ring starts at -90, the top, and
        // sweeps 360.
        float startAngle = circleBroken ? 135 : -90;
        float fullSweep = circleBroken ? 270 : 360;
        if (fillEnabled) {
            canvas.drawOval(oval, fillPaint);
        }
        if (trackEnabled) {
            canvas.drawArc(oval, startAngle, fullSweep, false, trackPaint);
        }
        // The colours sit at gradient positions 0 and fullSweep / 360. For the open ring that is
        // 0.75, so endColor is reached exactly where the 270-degree arc ends.
        SweepGradient gradient = new SweepGradient(oval.centerX(), oval.centerY(),
                new int[]{startColor, endColor}, new float[]{0, fullSweep / 360});
        Matrix rotation = new Matrix();
        // A SweepGradient begins at three o'clock. Rotating it by startAngle lines its position 0
        // up with the start of the arc.
        rotation.setRotate(startAngle, oval.centerX(), oval.centerY());
        gradient.setLocalMatrix(rotation);
        progressPaint.setShader(gradient);
        // The sweep scales with progress, e.g. an open ring at 50 draws 270 * 50 / 100 = 135
        // degrees.
        canvas.drawArc(oval, startAngle, fullSweep * progress / 100, false, progressPaint);
    }
}

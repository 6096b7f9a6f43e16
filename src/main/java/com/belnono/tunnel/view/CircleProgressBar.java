package com.belnono.tunnel.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.net.tunnel.proxy.R;

/** A grey ring with an arc of the progress (0..100) in the colour. */
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private ValueAnimator animator;
    private int color;
    private float progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = context.getResources().getColor(R.color.blue);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setProgressWithAnimation(float progress) {
        // Cancelling first means the new animation starts from the value reached so far, and two
        // animators never write progress in turn.
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofFloat(this.progress, progress);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                CircleProgressBar.this.progress = (float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the width, so a 200 px wide view draws a 20 px ring.
        float stroke = getWidth() / 10f;
        paint.setStrokeWidth(stroke);
        // Insetting by half the stroke keeps the whole stroke inside the view, since a stroke is
        // centred on the oval's edge.
        rect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(rect, paint);
        paint.setColor(color);
        // The arc starts at -90 degrees, twelve o'clock, and sweeps 3.6 degrees per unit: progress
        // 50 draws 180 degrees, 100 the full ring.
        canvas.drawArc(rect, -90, 3.6f * progress, false, paint);
    }
}

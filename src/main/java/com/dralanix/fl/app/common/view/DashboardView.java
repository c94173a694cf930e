/*
 * Draws a speed gauge: a light grey 270-degree track, then each HighlightCR arc over it in list
 * order, so later highlights cover earlier ones. The setter copies the list and calls invalidate
 * to redraw.
 */
package com.dralanix.fl.app.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 速度仪表盘：从135度起画270度的表盘弧，再画每段高亮区间
 */
public class DashboardView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private List<HighlightCR> mStripeHighlight = new ArrayList<HighlightCR>();

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setStripeHighlightColorAndRange(List<HighlightCR> stripeHighlight) {
        mStripeHighlight = new ArrayList<HighlightCR>(stripeHighlight);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the shorter side, and the arc box is inset by one stroke on
        // each edge. A 240x240 view gives stroke 20 and a box from 20 to 220.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        mPaint.setStrokeWidth(stroke);
        mArcRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setColor(Color.LTGRAY);
        // Android measures angles clockwise from 3 o'clock, so the track starts at lower left
        // (135) and ends at lower right (135 + 270 = 405, that is 45).
        canvas.drawArc(mArcRect, 135, 270, false, mPaint);
        for (HighlightCR highlight : mStripeHighlight) {
            mPaint.setColor(highlight.getColor());
            canvas.drawArc(mArcRect, highlight.getStartAngle(), highlight.getSweepAngle(), false, mPaint);
        }
    }
}

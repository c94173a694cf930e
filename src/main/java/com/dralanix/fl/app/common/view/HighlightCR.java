/*
 * Holds one highlighted arc of the dial, with a start angle, a sweep angle and a color, all set by
 * the constructor and only read afterwards.
 */
package com.dralanix.fl.app.common.view;

/**
 * 仪表盘的一段高亮：起始角度、扫过角度、颜色
 */
public class HighlightCR {

    private int startAngle;
    private int sweepAngle;
    private int color;

    /**
     * Stores the values as given, with no check on angle range or sign.
     */
    public HighlightCR(int startAngle, int sweepAngle, int color) {
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.color = color;
    }

    public int getStartAngle() {
        return startAngle;
    }

    public int getSweepAngle() {
        return sweepAngle;
    }

    public int getColor() {
        return color;
    }
}

/*
 * Custom View drawing one rounded bar per value, with its label below and a compact amount above.
 * Bar heights are scaled so the largest value fills the space between the top and bottom paddings,
 * and the last bar uses the darker barHi paint. The view always asks for a height of 170dp and
 * takes the width given by its parent.
 */
package com.cyvovex.commerce;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

/** Graphique en barres (Canvas) : une série de valeurs avec libellés. */
public class BarChartView extends View {

    /**
     * values and labels are read by the same index, so labels needs at least as many entries as
     * values.
     */
    private final long[] values;
    private final String[] labels;
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barHi = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint val = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint();

    public BarChartView(Context ctx, long[] values, String[] labels) {
        super(ctx);
        this.values = values;
        this.labels = labels;
        bar.setColor(0xFF9CC3EA);
        barHi.setColor(0xFF0B5CAD);
        text.setColor(0xFF6B7280);
        text.setTextSize(Ui.dp(ctx, 11));
        text.setTextAlign(Paint.Align.CENTER);
        val.setColor(0xFF111827);
        val.setTextSize(Ui.dp(ctx, 10));
        val.setTextAlign(Paint.Align.CENTER);
        grid.setColor(0xFFE3E6EB);
        grid.setStrokeWidth(Ui.dp(ctx, 1));
    }

    @Override protected void onMeasure(int w, int h) {
        // Uses the size from the width spec whatever its mode, and always asks for 170dp of
        // height.
        setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(getContext(), 170));
    }

    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        float padBottom = Ui.dp(getContext(), 22);
        float padTop = Ui.dp(getContext(), 18);
        float chartH = height - padBottom - padTop;
        // Starts at 1 so the division below never divides by zero, even when every value is 0 or
        // negative.
        long max = 1;
        for (long v : values) max = Math.max(max, v);
        // ligne de base
        canvas.drawLine(0, height - padBottom, width, height - padBottom, grid);
        int n = values.length;
        float slot = width / (float) n;
        // Bar width is 60% of the slot, capped at 40dp: a 700px view with 7 values gives 100px
        // slots and 60px bars unless 40dp is smaller.
        float bw = Math.min(slot * 0.6f, Ui.dp(getContext(), 40));
        for (int i = 0; i < n; i++) {
            float cx = slot / 2 + i * slot;
            // Proportional height: with chartH 130, a value of 50 and a max of 100, the bar is 65
            // tall.
            float bh = (chartH * values[i]) / max;
            // Positive values get at least 2dp of height so tiny amounts stay visible; zero and
            // negative values draw a bar of zero height.
            RectF r = new RectF(cx - bw / 2, height - padBottom - Math.max(bh, values[i] > 0 ? Ui.dp(getContext(), 2) : 0),
                cx + bw / 2, height - padBottom);
            canvas.drawRoundRect(r, Ui.dp(getContext(), 4), Ui.dp(getContext(), 4), i == n - 1 ? barHi : bar);
            canvas.drawText(labels[i], cx, height - Ui.dp(getContext(), 6), text);
            if (values[i] > 0) {
                canvas.drawText(compact(values[i]), cx, r.top - Ui.dp(getContext(), 4), val);
            }
        }
    }

    /**
     * Input is in hundredths: 250000000 becomes 2500000, formatted "2,5" with the French comma
     * plus "M"; 123400 becomes 1234, shown "1k"; 95000 becomes "950".
     */
    static String compact(long centimes) {
        double v = centimes / 100.0;
        if (v >= 1000000) return Fmt.trimZeros(String.format(Locale.FRANCE, "%.1f", v / 1000000)) + "M";
        if (v >= 1000) return String.format(Locale.FRANCE, "%.0fk", v / 1000);
        return String.format(Locale.FRANCE, "%.0f", v);
    }
}

/*
 * Placeholder icon drawable: one solid shape in the given colour, picked from the icon name's
 * hash so different icons look different. Its intrinsic size and bounds are both sizePx, so it can
 * be used as a compound drawable (setCompoundDrawablesRelative) without calling setBounds first.
 */
package com.cyvovex.commerce;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Icône de remplacement dessinée en code (une forme pleine). */
public class Icons extends Drawable {
    private final int size;
    private final int shape;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Icons(String name, int color, int sizePx) {
        this.size = sizePx;
        this.shape = ((name == null ? 0 : name.hashCode()) & 0x7FFFFFFF) % 6;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        setBounds(0, 0, sizePx, sizePx);
    }

    @Override public int getIntrinsicWidth() { return size; }

    @Override public int getIntrinsicHeight() { return size; }

    @Override
    public void draw(Canvas c) {
        Rect b = getBounds();
        float s = Math.min(b.width(), b.height());
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        float r = s * 0.4f;
        Path p = new Path();
        switch (shape) {
            case 0: // disque
                c.drawCircle(cx, cy, r, paint);
                return;
            case 1: // carré arrondi
                c.drawRoundRect(new RectF(cx - r, cy - r, cx + r, cy + r), r * 0.3f, r * 0.3f, paint);
                return;
            case 2: // triangle vers le haut
                p.moveTo(cx, cy - r); p.lineTo(cx + r, cy + r * 0.8f); p.lineTo(cx - r, cy + r * 0.8f);
                break;
            case 3: // losange
                p.moveTo(cx, cy - r); p.lineTo(cx + r, cy); p.lineTo(cx, cy + r); p.lineTo(cx - r, cy);
                break;
            case 4: // barre horizontale
                c.drawRoundRect(new RectF(cx - r, cy - r * 0.3f, cx + r, cy + r * 0.3f), r * 0.3f, r * 0.3f, paint);
                return;
            default: // triangle vers la gauche
                p.moveTo(cx - r, cy); p.lineTo(cx + r * 0.8f, cy - r); p.lineTo(cx + r * 0.8f, cy + r);
                break;
        }
        p.close();
        c.drawPath(p, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }

    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

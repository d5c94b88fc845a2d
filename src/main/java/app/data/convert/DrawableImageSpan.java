/*
 * ImageSpan that draws its drawable centred vertically on the text line. It reports the paint's
 * own font metrics, so an inline icon does not make the line taller. The drawable is held through
 * a WeakReference and fetched again from getDrawable once it has been collected.
 */
package app.data.convert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class DrawableImageSpan extends ImageSpan {
    public DrawableImageSpan(Context context, int resId) {
        super(context, resId);
    }

    private WeakReference<Drawable> cachedDrawable;

    private Drawable resolveDrawable() {
        Drawable drawable = (cachedDrawable != null) ? cachedDrawable.get() : null;
        if (drawable == null) {
            drawable = getDrawable();
            cachedDrawable = new WeakReference<>(drawable);
        }
        return drawable;
    }

    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = resolveDrawable();
        canvas.save();

        int transY = bottom - b.getBounds().bottom;
        // Despite its name, transX is a vertical offset: half the gap between the drawable height
        // and the font's descent-to-ascent span, with ascent negative. For example, height 40,
        // ascent -30 and descent 8 give (40-8-30)/2 = 1.
        int transX = (((b.getIntrinsicHeight() - paint.getFontMetricsInt().descent) + paint.getFontMetricsInt().ascent) / 2);
        transY += transX;

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }


    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = resolveDrawable();

        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            fm.ascent = pfm.ascent;
            fm.descent = pfm.descent;
            fm.top = pfm.top;
            fm.bottom = pfm.bottom;
        }

        // The advance width is the right edge of the drawable's bounds.
        return rect.right;
    }
}

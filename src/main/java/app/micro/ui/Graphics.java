/*
 * Wraps one Canvas with a single Paint whose style is set on each call, so the style left by one
 * call never leaks into the next. The constructor saves the canvas and keeps that save count:
 * setClip rolls back to it, while clipRect only intersects. The clip getters report the rectangle
 * tracked in the four clip fields and do not ask the canvas.
 */
package app.micro.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * J2ME-style Graphics over an Android Canvas: one colour, outlines and fills, arcs, images, RGB
 * pixels, text and a clip rectangle that can be set again (not only narrowed). Angles are in
 * degrees, counter-clockwise from three o'clock. Scale or translate the canvas before making its
 * Graphics: setClip goes back to the canvas state of that moment.
 */
public class Graphics {
    public static final int HCENTER = 1;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;

    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final int baseCount;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        baseCount = canvas.save();
        clipWidth = canvas.getWidth();
        clipHeight = canvas.getHeight();
        // Starts black and fully opaque, since setColor ORs in the alpha byte.
        setColor(0);
    }

    /** The alpha byte is ignored: colours are opaque. */
    public void setColor(int rgb) {
        // For example 0x80ff0000 becomes 0xffff0000, opaque red.
        paint.setColor(0xff000000 | rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    public void drawRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void drawArc(int x, int y, int w, int h, int start, int arc) {
        paint.setStyle(Paint.Style.STROKE);
        // Canvas angles run clockwise, so both are negated: start 0 with arc 90 sweeps from three
        // o'clock up to twelve.
        canvas.drawArc(new RectF(x, y, x + w, y + h), -start, -arc, false, paint);
    }

    public void fillArc(int x, int y, int w, int h, int start, int arc) {
        paint.setStyle(Paint.Style.FILL);
        // useCenter true closes the arc through the box's centre, giving a pie slice.
        canvas.drawArc(new RectF(x, y, x + w, y + h), -start, -arc, true, paint);
    }

    /** Draws the image with its top-left corner at (x, y). */
    public void drawImage(Image image, int x, int y) {
        canvas.drawBitmap(image.bitmap, x, y, null);
    }

    /** Without processAlpha, every pixel is drawn opaque. */
    public void drawRGB(int[] argb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha) {
        // A bitmap is made on every call and recycled right after drawing, so each call allocates
        // anew.
        Bitmap pixels = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        pixels.setPixels(argb, offset, scan, 0, 0, w, h);
        pixels.setHasAlpha(processAlpha);
        canvas.drawBitmap(pixels, x, y, null);
        pixels.recycle();
    }

    /** anchor: HCENTER or RIGHT (else left) with TOP or BOTTOM (else baseline). */
    public void drawString(String text, int x, int y, int anchor) {
        paint.setStyle(Paint.Style.FILL);
        if ((anchor & HCENTER) != 0) {
            // The width is cut to an int before halving: 101.6 pixels gives 101, then 50, so the
            // text centres on x.
            x -= (int) paint.measureText(text) / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= (int) paint.measureText(text);
        }
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        if ((anchor & TOP) != 0) {
            // ascent is negative, so this moves the baseline down: with ascent -20 and y 10, the
            // text is drawn at 30 and its top sits near 10.
            y -= metrics.ascent;
        } else if ((anchor & BOTTOM) != 0) {
            // descent is positive, so the baseline moves up and the lowest descenders end near y.
            y -= metrics.descent;
        }
        canvas.drawText(text, x, y, paint);
    }

    /** Replaces the clip, so it may grow again. */
    public void setClip(int x, int y, int w, int h) {
        // Drops every clip made since the constructor's save, then saves again so the next setClip
        // can roll back to the same point.
        canvas.restoreToCount(baseCount);
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    /** Narrows the clip to its intersection with the rectangle. */
    public void clipRect(int x, int y, int w, int h) {
        // Example: clip (0,0,480,320) and rectangle (400,300,100,100) give right 480 and bottom
        // 320, so the clip becomes (400,300,80,20); rectangles that do not meet give width or
        // height 0.
        int right = Math.min(clipX + clipWidth, x + w);
        int bottom = Math.min(clipY + clipHeight, y + h);
        clipX = Math.max(clipX, x);
        clipY = Math.max(clipY, y);
        clipWidth = Math.max(0, right - clipX);
        clipHeight = Math.max(0, bottom - clipY);
        canvas.clipRect(x, y, x + w, y + h);
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }
}

/*
 * Backs an image with an ARGB_8888 Bitmap of fixed size; bitmap is package-visible so that
 * Graphics.drawImage can draw it.
 */
package app.micro.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** A mutable off-screen image over a Bitmap; getGraphics draws into it. */
public class Image {
    final Bitmap bitmap;

    public Image(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Graphics getGraphics() {
        // Each call gives a new Canvas and Graphics, so a clip or colour set on one does not carry
        // over to the next.
        return new Graphics(new Canvas(bitmap));
    }
}

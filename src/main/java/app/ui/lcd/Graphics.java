package app.ui.lcd;

import android.graphics.Canvas;

/**
 * The frame's Graphics under the name Ball uses. It is an app.micro.ui.Graphics, so one object
 * serves as both GLLib.graphics and GLLib.mainGraphics.
 */
public class Graphics extends app.micro.ui.Graphics {
    public Graphics(Canvas canvas) {
        super(canvas);
    }
}

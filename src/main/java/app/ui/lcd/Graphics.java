package app.ui.lcd;

import android.graphics.Canvas;

/**
 * The frame's Graphics under the name Ball uses. It is an app.micro.ui.Graphics, so one object
 * serves as GLLib.graphics for Ball and AnimSprite alike.
 */
public class Graphics extends app.micro.ui.Graphics {
    public Graphics(Canvas canvas) {
        super(canvas);
    }
}

/*
 * Declares what a screen element supplies: painting, resizing, a boolean animate step, and press,
 * release and repeat key handling, each given the Canvas and key code.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract interface ScreenElement {
    public abstract void paint(Graphics g);

    public abstract void setSize(int width, int height);

    public abstract boolean animate();

    public abstract boolean keyPressed(Canvas canvas, int keyCode);

    public abstract boolean keyReleased(Canvas canvas, int keyCode);

    public abstract boolean keyRepeated(Canvas canvas, int keyCode);
}

/*
 * Declares key, show and paint callbacks that a canvas hands to its listener.
 */
import javax.microedition.lcdui.Graphics;

public interface CanvasListener {
    void keyPressed(int keyCode);

    void keyRepeated(int keyCode);

    void keyReleased(int keyCode);

    void showNotify();

    void paint(Graphics g);
}

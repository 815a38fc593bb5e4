/*
 * Canvas base class that puts every subclass instance into full-screen mode.
 */
import javax.microedition.lcdui.Canvas;

public abstract class FullScreenCanvas extends Canvas {

    public FullScreenCanvas() {
        setFullScreenMode(true);
    } 
}

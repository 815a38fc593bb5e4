import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Timer task that hands title, message and canvas to ImageCache.loadImages on the thread that runs it.
 */
public final class DialogTask extends TimerTask {
    private final String title;
    private final String message;
    private final Canvas canvas;

    public DialogTask( String title, String message, Canvas canvas ) {
        this.title = title;
        this.message = message;
        this.canvas = canvas;
    }

    public final void run() {
        ImageCache.loadImages( title, message, canvas );
    }
}

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Timer task that hands prefix, file and canvas to ImageCache.loadImages on the thread that runs it.
 */
public final class DialogTask extends TimerTask {
    private final String prefix;
    private final String file;
    private final Canvas canvas;

    public DialogTask( String prefix, String file, Canvas canvas ) {
        this.prefix = prefix;
        this.file = file;
        this.canvas = canvas;
    }

    public final void run() {
        ImageCache.loadImages( prefix, file, canvas );
    }
}

/*
 * Timer task that asks TextScreen to lay out the given screen again each time it runs.
 */
import java.util.TimerTask;

public final class UpdateTask extends TimerTask {
    private final TextScreen screen;

    public UpdateTask( TextScreen screen ) {
        this.screen = screen;
    }

    public final void run() {
        TextScreen.relayout( screen );
    }
}

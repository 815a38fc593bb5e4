/*
 * Timer task that, while TextScreen is not laying out the screen, takes the oldest queued key
 * action, or the last action if the queue is empty, and then scrolls one step up or down or runs
 * the five-second auto-scroll. It repaints only when a scroll actually moved the text.
 */
import java.util.TimerTask;

public final class RepaintTask extends TimerTask {
    private final TextScreen screen;

    public RepaintTask( TextScreen screen ) {
        this.screen = screen;
    }

    public final void run() {
        // Returning here leaves the queue untouched, so queued actions wait until layout is done.
        if ( TextScreen.isLayingOut( screen ) ) {
            return;
        }
        int action = 0;
        if ( TextScreen.getKeyQueue().size() == 0 ) {
            action = TextScreen.getLastKeyAction();
        } else {
            // Read and then removed, so each queued action is handled in one run, oldest first.
            action = ( ( Integer ) ( TextScreen.getKeyQueue().elementAt( 0 ) ) ).intValue();
            TextScreen.getKeyQueue().removeElementAt( 0 );
        }

        // 1 scrolls up, 2 scrolls down, anything else auto-scrolls every 5 seconds
        if ( action == 1 ) {
            if ( TextScreen.tryScrollUp( screen ) ) {
                screen.repaint();
                return;
            }
        } else if ( action == 2 ) {
            if ( TextScreen.tryScrollDown( screen ) ) {
                screen.repaint();
                return;
            }
        } else {
            if ( TextScreen.isAutoScroll( screen ) ) {
                // The tick is reset before trying to scroll, so even when the text can't move
                // further the next try waits another five seconds.
                if ( System.currentTimeMillis() - TextScreen.getLastTick( screen ) >= 5000L ) {
                    TextScreen.setLastTick( screen, System.currentTimeMillis() );
                    if ( TextScreen.tryScrollDown( screen ) ) {
                        screen.repaint();
                    }
                }
            }
        }
    }
}

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/* timer class for handling intermediate loading splash screen */
public final class SplashTask extends TimerTask {
    // splash screen that is updated on every tick
    private final SplashScreen owner;
    private int frameCount;

    // constructor taking the splash screen to update
    public SplashTask(final SplashScreen anOwner) {
        owner = anOwner;
    }

    // cycles through the logos, then blinks the hint
    public final void run() {
        try {
            // Tick 1 only repaints, tick 2 shows logo2, tick 3 shows logo, and from tick 4 on the
            // hint toggles every tick.
            frameCount++;

            if (frameCount == 2) {
                // Dropping the old logo first lets it be collected before the next image is
                // allocated.
                owner.logo = null;
                owner.logo = Image.createImage("/Image/176_204/logo2.png");
            }
            if (frameCount == 3) {
                owner.logo = null;
                owner.logo = Image.createImage("/Image/176_204/logo.png");
            }
            if (frameCount > 3) {
                owner.setHintVisible(!owner.getHintVisible());
            }
            owner.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

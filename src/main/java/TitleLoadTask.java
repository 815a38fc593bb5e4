import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/* timer service for loading title page */
public final class TitleLoadTask extends TimerTask {

    private final SplashScreen owner;

    // simple constructor for title screen handling
    public TitleLoadTask(final SplashScreen anOwner) {
        owner = anOwner;
    }

    // marks the splash as ready and loads the title image
    public final void run() {
        // ready is set before the title loads; a failed load still leaves it true with the old
        // title image.
        owner.ready = true;

        // The logo is dropped before the title image is created so both are never held at once.
        owner.setLogo(null);

        try {
            owner.setTitleImage(Image.createImage("/Image/176_204/en/Title.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        owner.repaint();
    }
}

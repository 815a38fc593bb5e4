import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* base class for the game's menu screens */
public abstract class BaseScreen extends FullScreenCanvas {
    public String[] softKeyLabels = {"", "", ""}; // labels drawn at the bottom of the screen
    public int titleColor = 0xFF7800; // color of the title text
    public static int softKeyColor = 0x800000; // color of the soft key labels
    public static Image background; // background image for the entire screen
    public Image overlay;
    public String title = ""; // title in the screen
    public static Image backBuffer;
    public static boolean doubleBuffered;
    /**
     * The first screen constructed decides double buffering for every screen.
     */
    private static boolean initialized = false;

    // creates the shared back buffer when the canvas is not double buffered
    public BaseScreen() {
        if (!initialized) {
            initialized = true;
            doubleBuffered = isDoubleBuffered();

            if (!doubleBuffered && backBuffer == null) {
                // One 176x204 back buffer, the full screen, is shared by all screens and used only
                // without native double buffering.
                backBuffer = Image.createImage(176, 204);
            }
        }
    }

    // applies label to the soft key slot n (0 to 2)
    public final void setSoftKey(final int n, final String s) {
        if (n < 0 || n > 2) {
            return;
        }
        softKeyLabels[n] = s;
    }

    // loads background to use for rendering purposes
    public static final void loadBackground() {
        // The image stays cached until clearBackground. A failed load leaves it null, so paint
        // draws no background and the next call retries.
        if (background != null) {
            return;
        }
        try {
            background = Image.createImage("/Image/176_204/MainMenu.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // removes reference to background image
    public static final void clearBackground() {
        background = null;
    }

    public void onShow() { // called when the screen is shown
    }

    // draws the background, the title and the soft key labels
    public void paint(final Graphics g) {
        int width = 176;
        int point;
        Font font;
        // A screen's own overlay takes precedence over the shared background.
        if (overlay != null) {
            g.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // renders the centered title with a one-pixel shadow
        if (!title.equals("")) {
            g.setFont(GameConfig.titleFont);
            // Centering example: a title 60 pixels wide starts at (176-60)/2 = 58, with its shadow
            // one pixel right and down.
            point = (width - GameConfig.titleFont.stringWidth(title)) / 2;
            g.setColor(0x000000);
            g.drawString(title, point + 1, 3,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(titleColor);
            g.drawString(title, point, 2, Graphics.TOP | Graphics.LEFT);
        }

        font = GameConfig.boldFont;
        g.setFont(font);
        g.setColor(softKeyColor);

        // Labels are compared by reference, so only the "" literal itself counts as an empty slot.
        if (softKeyLabels[0] != "") {
            point = 2;
            g.drawString(softKeyLabels[0], point, 203, Graphics.BOTTOM
                    | Graphics.LEFT);
        }

        if (softKeyLabels[1] != "") {
            // Slots 0 and 1 share the left position.
            point = 2;
            g.drawString(softKeyLabels[1], point, 203, Graphics.BOTTOM
                    | Graphics.LEFT);
        }

        if (softKeyLabels[2] != "") {
            // Slot 2 is centered and sits one pixel lower than the left slots.
            point = (width - font.stringWidth(softKeyLabels[2])) / 2;
            g.drawString(softKeyLabels[2], point, 204, Graphics.BOTTOM
                    | Graphics.LEFT);
        }
    }
}

/*
 * Main menu: a centered, wrapping list of the configured labels. On confirm it opens the matching
 * screen through the owning MIDlet, toggles sound, or exits. While ImageCache.loading is true,
 * input is ignored and a progress bar replaces the list; this covers the tile load started
 * together with this menu.
 */
import javax.microedition.lcdui.Graphics;

/* main menu of the game */
public final class MainMenuScreen extends MenuScreen {
    // owning MIDlet
    private final MainMidlet owner;

    // creates the main menu from the configured labels
    public MainMenuScreen(final MainMidlet anOwner, final boolean aWrap) {
        // basic config for the graphics alignment and dimensions
        super(aWrap, 176, 204, 0, 0xFF7800, false);
        // The height is the full 204, so the vertical shift of 204 - height in paintItems is zero,
        // and no scrollbar is drawn.
        owner = anOwner;

        // This is the same array object as GameConfig.menuLabels, not a copy, so later changes to
        // it appear here after the next layoutItems.
        super.items = GameConfig.menuLabels;
        layoutItems();
    }

    // handles key presses; ignored while the images are loading
    public final void keyPressed(final int k) {
        int action = 0;
        int key = MainMidlet.minisoyoKeyConvert(k);
        // Checked after key conversion but before any action, so no key has any effect until
        // loading ends.
        if (ImageCache.loading) {
            return;
        }

        // The action is chosen by comparing the selected label text with menuItems, not by its
        // position. The shown list may therefore be ordered or trimmed differently, and a label
        // that matches none of them does nothing.
        if (key == 22 || key == -22) {
            if (super.items[super.selected].equals(GameConfig.menuItems[0])) {
                owner.showGame(0);
            } else if (super.items[super.selected].equals(GameConfig.menuItems[1])) {
                owner.showLevelSelect();
            } else if (super.items[super.selected].equals(GameConfig.menuItems[2])) {
                SoundManager.toggle();
                // layoutItems re-measures every label before the repaint, so a label whose text
                // changed with the sound setting is re-centered.
                layoutItems();
                repaint();
            } else if (super.items[super.selected].equals(GameConfig.menuItems[3])) {
                owner.showScores();
            } else if (super.items[super.selected].equals(GameConfig.menuItems[4])) {
                owner.showHelp();
            } else if (super.items[super.selected].equals(GameConfig.menuItems[5])) {
                owner.showAbout();
            } else if (super.items[super.selected].equals(GameConfig.menuItems[6])) {
                owner.notifyDestroyed();
            }
            return;
        }

        // The left soft key converts to -21, whose action is 0, so it matches no branch below and
        // is ignored.
        action = MainMidlet.minisoyoGameAction(key); // getting key

        if (action == DOWN) {
            if (moveDown()) {
                layoutItems();
                repaint();
                return;
            }
        } else if (action == UP) {
            if (moveUp()) {
                layoutItems();
                repaint();
                return;
            }
        } else if (action == FIRE) {
            // FIRE runs the same dispatch as the right soft key, and also prints the matched
            // menuItems index for the first six entries.
            if (super.items[super.selected].equals(GameConfig.menuItems[0])) {
                System.out.println(0);
                owner.showGame(0);
            } else if (super.items[super.selected].equals(GameConfig.menuItems[1])) {
                System.out.println(1);
                owner.showLevelSelect();
            } else if (super.items[super.selected].equals(GameConfig.menuItems[2])) {
                System.out.println(2);
                SoundManager.toggle();
                layoutItems();
                repaint();
            } else if (super.items[super.selected].equals(GameConfig.menuItems[3])) {
                System.out.println(3);
                owner.showScores();
            } else if (super.items[super.selected].equals(GameConfig.menuItems[4])) {
                System.out.println(4);
                owner.showHelp();
            } else if (super.items[super.selected].equals(GameConfig.menuItems[5])) {
                System.out.println(5);
                owner.showAbout();
            } else if (super.items[super.selected].equals(GameConfig.menuItems[6])) {
                owner.notifyDestroyed();
            }
        }
    }

    // starting to draw to the screen
    public final void paint(final Graphics g) {
        Graphics graphics;

        if (!BaseScreen.doubleBuffered) {
            graphics = backBuffer.getGraphics();
        } else {
            graphics = g;
        }
        graphics.setClip(0, 0, 176, 204);
        super.paint(graphics);

        // Items and the label are skipped while loading so the progress bar has the area to
        // itself.
        if (!ImageCache.loading) {
            super.paintItems(graphics);

            graphics.setFont(GameConfig.boldFont);
            graphics.setColor(softKeyColor);
            graphics.drawString("\u786e\u5b9a", 174,
                    202, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            ProgressBar.getInstance().draw(graphics);
        }
        // Copies the off-screen frame to the display when the platform does not double buffer.
        if (!BaseScreen.doubleBuffered) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}

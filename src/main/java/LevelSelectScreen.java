/*
 * Lists the levels the player may start, from level 1 up to one past the last passed level, and
 * either starts the chosen one or returns to the main menu. refreshLevels rebuilds the items and
 * their layout from saved progress, so it runs before each showing.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelSelectScreen extends MenuScreen {
    // owning MIDlet
    private final MainMidlet owner;

    // simple constructor for select screen definition
    public LevelSelectScreen(final MainMidlet anOwner) {
        // Wrapping list with a scrollbar placed below the title row: 176 wide, 204 minus the title
        // row high, with menuRowHeight as the top margin inside that area.
        super(true, 176, 204 - GameConfig.titleRowHeight, GameConfig.menuRowHeight, 0xFFFF00, true);
        owner = anOwner;
        title = TextTable.instance.get("capContinue"); // chapter selection label
        setSoftKey(1, TextTable.instance.get("skBack")); // back button instead of a menu
    }

    // updates levels
    public final void refreshLevels() {
        // Example with levelCount 10: 3 passed levels give 4 entries, and 10 or more passed levels
        // give exactly 10.
        int max = SaveStore.getPassedLevel();
        if (max < LevelSelectScreen2.levelCount) {
            max++;
        }
        if (max > LevelSelectScreen2.levelCount) {
            max = LevelSelectScreen2.levelCount;
        }

        super.items = new String[max];// the passed levels plus the next one, up to the level count

        for (int i = 0; i < items.length; i++) {
            super.items[i] = new StringBuffer().append(
                    TextTable.instance.get("mgLevel")).append(" ").append(i + 1).toString();
        }
        // The selection goes back to the first entry, since the old index may lie past the end of
        // the rebuilt list.
        super.selected = 0;
        layoutItems();
    }

    public final void keyPressed(final int k) {
        int action = 0;
        int key = MainMidlet.minisoyoKeyConvert(k);


        // Converted left soft key codes of either sign return to the menu, and right soft key
        // codes start the selected level. selected is the 0-based index handed to showGame.
        if (key == 21 || key == -21) {
            owner.showMenu();
            return;
        } else if (key == 22 || key == -22) {
            owner.showGame(super.selected);
            return;
        }

        action = MainMidlet.minisoyoGameAction(key);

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
            owner.showGame(super.selected);
        }
    }

    // draws the screen, the confirm label and the level list
    public final void paint(final Graphics g) {
        Graphics graphics;

        if (!BaseScreen.doubleBuffered) {
            graphics = backBuffer.getGraphics();
        } else {
            graphics = g;
        }
        graphics.setClip(0, 0, 176, 204);
        super.paint(graphics);

        graphics.setFont(GameConfig.boldFont);

        graphics.setColor(softKeyColor);
        // Fixed label anchored at the bottom right, opposite the Back soft key that the base paint
        // draws at the left.
        graphics.drawString(
                "\u786e\u5b9a", 174,
                202, Graphics.BOTTOM | Graphics.RIGHT);

        // Items are painted after the background pass so they appear on top of it.
        super.paintItems(graphics);

        // Without platform double buffering the whole frame is built off screen and copied to the
        // display in one draw.
        if (!BaseScreen.doubleBuffered) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}

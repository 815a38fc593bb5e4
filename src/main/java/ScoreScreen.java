/*
 * Lists the time labels kept by SaveStore as a scrollable menu under the "capScore" title, with a
 * back soft key. restart refills the items and moves the selection to the top. The codes 21 and
 * -21 return to the main menu, and up and down move the selection.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScoreScreen extends MenuScreen {
	private final MainMidlet midlet;

	public ScoreScreen(MainMidlet midlet) {
		super(true, 176, 204 - GameConfig.titleRowHeight,
				GameConfig.menuRowHeight, 0xffff00, true);

		this.midlet = midlet;
		title = TextTable.instance.get("capScore");
		setSoftKey(1, TextTable.instance.get("skBack"));
	}

	public final void restart() {
		items = SaveStore.getTimeLabels();
		selected = 0;
		layoutItems();
	}

	public final void keyPressed(int k) {
		k = MainMidlet.minisoyoKeyConvert(k);
		switch (k) {
		// These raw codes are tested before the mapping to game actions and always leave for the
		// menu.
		case 21:
		case -21:
			midlet.showMenu();
			return;

		default:
			k = MainMidlet.minisoyoGameAction(k);
			switch (k) {
			case Canvas.UP:
				// The menu is laid out again and repainted only when moveUp reports that the
				// selection moved.
				if (moveUp()) {
					layoutItems();
					repaint();
				}
				return;
			case Canvas.DOWN:
				if (moveDown()) {
					layoutItems();
					repaint();
				}
				return;
			}
		}
	}

	public final void paint(Graphics graphics) {
		Graphics g = graphics;
		if (!doubleBuffered) {
			g = backBuffer.getGraphics();
		}
		g.setClip(0, 0, 176, 204);
		super.paint(g);

		paintItems(g);

		if (!doubleBuffered) {
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}

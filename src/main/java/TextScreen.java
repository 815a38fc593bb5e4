/*
 * A scrolling text screen: layoutText turns text into a Vector of int[] draw entries, and paint
 * replays them inside the area, shifted by scrollY. The text is cut at spaces, tabs and newlines,
 * and a token such as "<n/> " is a tag: n breaks the line, # sets a colour, @ places a picture and
 * ~ sets the alignment. The constructor does not lay the text out itself; scheduleDelayed starts
 * UpdateTask on a new thread. Up and down presses only queue actions 1 and 2 in a static queue.
 * Package-level static helpers expose the scrolling, key queue, tick time and layoutText to other
 * classes.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextScreen extends BaseScreen {

	/**
	 * Picture tag N draws images[N], so the order of imageUrls fixes the picture numbers.
	 */
	private Image[] images;

	/**
	 * The queue is static and replaced by each constructor, so every screen shares the one most
	 * recently created.
	 */
	private static Vector keyQueue;
	/**
	 * Holds 1 for up or 2 for down until any key release sets it to 0.
	 */
	private static int lastKeyAction;

	private Timer timer;
	private TimerTask timerTask;
	private long lastTick;

	/**
	 * The number of characters cut from a token that ends a line, so the line end itself is not
	 * drawn.
	 */
	private int tailSkip;

	private Font font;
	private int fontHeight;

	/**
	 * The value -1 turns the shadow off; any other value is drawn as a copy one pixel right and
	 * down.
	 */
	private int shadowColor = -1; // шрифт будет с тенью
	private boolean autoScroll;
	/**
	 * True while layoutText runs: paint then shows only the progress bar, and keys are ignored.
	 */
	private boolean layingOut;

	/**
	 * Used by paint to skip text entries that reach past the end of the text.
	 */
	private int textLength;

	public String text;

	/**
	 * Entries are {0, start, length, x, y} for text, {1, rgb} for colour, {2, picture, 0, x, y}
	 * for pictures and {3, align, xOffset, height} for line starts.
	 */
	public Vector lines = new Vector();

	private int areaX, areaY;
	private int areaWidth, areaHeight;

	/**
	 * scrollY is 0 at the top and turns negative as the content moves up; it stays between areaY +
	 * areaHeight - contentHeight and 0.
	 */
	private int scrollY;
	/**
	 * The final pen y, which already includes areaY.
	 */
	private int contentHeight;

	/**
	 * Half of the spare height when the content is shorter than the area, used to centre it
	 * vertically.
	 */
	private int centerOffset = 0;
	
	private int scrollStep;
	private MainMidlet midlet;

	/**
	 * Tail skip lengths: what a line end takes in text with LF and with CRLF line ends.
	 */
	public static int lineEndLf = 1;
	public static int lineEndCrLf = 2;

	public TextScreen(MainMidlet midlet, int x, int y, int w, int h,
			String[] imageUrls, String text, Font f,
			int tailSkipLength, int scrollStep, boolean autoScroll, int shadow) {
		this.midlet = midlet;
		areaX = x;
		areaY = y;
		areaWidth = w;
		areaHeight = h;
		this.text = text;
		// text must not be null, since its length is taken here.
		textLength = this.text.length();

		font = f;
		fontHeight = f.getHeight();
		tailSkip = tailSkipLength;
		this.scrollStep = scrollStep;
		this.autoScroll = autoScroll;
		shadowColor = shadow;

		keyQueue = new Vector();

		// Each name becomes "/Image/16_16/<name>.png".
		if (imageUrls != null) {
			images = new Image[imageUrls.length];
			for (int i = 0; i < imageUrls.length; i++) {
				images[i] = ImageCache.getImage("/Image/16_16/" + imageUrls[i]
						+ ".png");
			}
		}

		// onShow resets the scroll, and scheduleDelayed starts a thread, so the constructor
		// returns without waiting for it.
		onShow();
		setSoftKeys();
		scheduleDelayed();
	}

	/**
	 * Maps a colour tag letter to RGB; any unknown letter gives white.
	 */
	private int colorOf(char c) {
		switch (c) {
		case 'c':
			return 0xffff;
		case 'm':
			return 0x800000;
		case 'y':
			return 0xffff00;
		case 'g':
			return 0xff00;
		case 'l':
			return 0x101010;
		case 'o':
			return 0xff7800;
		case 'b':
			return 0xff;
		case 'r':
			return 0xf906e5;
		case 'w':
		default:
			return 0xffffff;
		}
	}

	/**
	 * lastKeyAction is updated even when the queue is full; after 5 queued actions, further
	 * presses are dropped.
	 */
	private void enqueueKey(int key) {
		lastKeyAction = key;
		if (keyQueue.size() < 5) {
			keyQueue.addElement(new Integer(key));
		}
	}

	/**
	 * Nulling both fields makes a repeated call do nothing.
	 */
	private void stopTimers() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Returns 0 for left, 1 for centre and 2 for right; unknown letters count as left.
	 */
	private byte alignOf(char c) {
		switch (c) {
		case 'c':
			return 1;
		case 'r':
			return 2;
		case 'l':
		default:
			return 0;
		}
	}

	private void layoutText() {
		// The bar runs from 0 to the text length and advances to each token's end.
		ProgressBar.getInstance().value = 0;
		ProgressBar.getInstance().max = text.length();
		String oldTitle;
		// The soft key and title are blanked during layout and restored once it finishes.
		setSoftKey(1, "");
		oldTitle = super.title;
		super.title = "";

		layingOut = true;

		int px = areaX;
		int py = areaY;
		boolean newLine = false;
		int lineWidth = 0;
		int picture = -1, itemWidth = 0, lineHeight = 0, pictHeight = 0;

		int offset = 0;
		int breakIndex = 0;
		int spaceIndex = 0;
		int tabIndex = 0;
		int endIndex = 0;

		// current line entry: type 3, alignment, x offset, line height
		int[] lineStart = { 3, 0, 0, 0 };

		// A token runs up to the first space, tab or newline and includes that character; when a
		// newline comes first, the token ends the line. In "ab\r\n" the first token is all four
		// characters.
		if ((spaceIndex = text.indexOf(" ")) == -1) {
			spaceIndex = text.length();
		}
		if ((tabIndex = text.indexOf("\t")) == -1) {
			tabIndex = text.length();
		}
		if (spaceIndex >= tabIndex) {
			spaceIndex = tabIndex;
		}
		if ((breakIndex = text.indexOf("\n")) == -1) {
			breakIndex = text.length();
		}
		if (spaceIndex >= breakIndex) {
			spaceIndex = breakIndex;
			newLine = true;
		}
		if (spaceIndex < text.length()) {
			endIndex = spaceIndex + 1;
		} else {
			endIndex = text.length();
		}

		// Each pass places one token and then finds the next one.
		while (true) {
			ProgressBar.getInstance().value = endIndex;
			repaint();
			String token = this.text.substring(offset, endIndex);

			int type = -1;

			// A tag is recognised only when followed by a space, so a tag directly before a
			// newline or at the end of the text is measured as plain text. Tags with other letters
			// add nothing and leave type at -1.
			if (token.indexOf("<") == 0 && token.endsWith("/> ")) {
				if (token.charAt(1) == 'n') {
					// line break tag: ends the line as a newline does, with nothing drawn
					newLine = true;
					itemWidth = 0;
					type = 3;
				} else if (token.charAt(1) == '#') {
					// colour tag
					lines.addElement(new int[] { 1, colorOf(token.charAt(2)) });
				} else if (token.charAt(1) == '@') {
					// The number lies between '@' and '/': "<@3/> " gives 3. A non-number or an
					// index outside images throws a RuntimeException.
					try {
						picture = Integer.valueOf(
								token.substring(2, token.indexOf("/")))
								.intValue();
					} catch (Exception e) {
						throw new RuntimeException(getClass().getName()
								+ ": Image number not correct!");
					}
					if (picture >= 0 && picture <= images.length - 1) {
						itemWidth = images[picture].getWidth()
								+ font.stringWidth(" ");
					} else {
						throw new RuntimeException(getClass().getName()
								+ ": Image number out of bounds!");
					}
					type = 2;
				} else if (token.charAt(1) == '~') {
					// The new alignment applies from this entry on. The first lineStart array is
					// never added to lines, so text before any alignment tag draws with no x
					// offset.
					lines.addElement(lineStart = new int[] { 3,
							alignOf(token.charAt(2)), 0, fontHeight });
				}
			} else {
				// The width includes the trailing delimiter, and a text token raises the line to
				// at least the font height.
				itemWidth = font.stringWidth(token);
				if (lineHeight < fontHeight) {
					lineHeight = fontHeight;
				}
				type = 0;
			}

			// Colour entries and unknown tags take no space, so they skip wrapping and pen
			// movement.
			if (type == 0 || type == 2 || type == 3) {
				// wrap when the item does not fit into the area
				if (px + itemWidth >= areaX + areaWidth) {

					// When the last entry already starts a line, no wrap happens, so an item wider
					// than the area stays on that fresh line instead of opening another empty one.
					int[] e = lines.isEmpty() ? lineStart : (int[]) lines.elementAt(lines.size() - 1);
					if (e[0] != 3) {

						px = areaX;
						py += pictHeight + lineHeight;

						// One space width is dropped for the trailing space: with areaWidth 170,
						// lineWidth 110 and a space of 4, usedWidth is 106, so a centred line gets
						// offset 32 and a right-aligned one 64.
						int usedWidth = lineWidth - font.stringWidth(" ");
						if (lineStart[1] == 2) {
							lineStart[2] = areaWidth - usedWidth;
						} else if (lineStart[1] == 1) {
							lineStart[2] = (areaWidth - usedWidth) / 2;
						}
						// The closed line's start entry records its height, and the new entry
						// carries the same alignment forward.
						lineStart[3] = lineHeight;

						lineWidth = 0;
						lineHeight = fontHeight;

						lines.addElement(lineStart = new int[] { 3, lineStart[1],
								0, 0 });
					}
				}

				// A picture sets the height of the line it lands on, after any wrap.
				if (type == 2 && lineHeight < images[picture].getHeight() + pictHeight) {
					lineHeight = images[picture].getHeight() + pictHeight;
				}

				if (type == 0) {
					// A line-ending token loses its last tailSkip characters: "ab\r\n" with
					// tailSkip 2 is stored with length 2. Tokens shorter than tailSkip keep their
					// full length.
					if (newLine && endIndex - offset > tailSkip - 1) {
						lines.addElement(new int[] { 0, offset, endIndex
								- offset - tailSkip, px, py });
					} else {
						lines.addElement(new int[] { 0, offset,
								endIndex - offset, px, py });
					}
				} else if (type == 2) {
					lines.addElement(new int[] { 2, picture, 0, px, py });
				}

				// The current item's width is counted in usedWidth here, with no space dropped,
				// and the next line's height starts again from 0.
				if (newLine) {
					// finish singular word with a newline
					newLine = false;
					px = areaX;
					py += pictHeight + lineHeight;

					int usedWidth = lineWidth + itemWidth;
					if (lineStart[1] == 2) {
						lineStart[2] = areaWidth - usedWidth;
					} else if (lineStart[1] == 1) {
						lineStart[2] = (areaWidth - usedWidth) / 2;
					}
					lineStart[3] = lineHeight;

					lineWidth = 0;
					lineHeight = 0;

					lines.addElement(lineStart = new int[] { 3, lineStart[1], 0,
							0 });
				} else {
					// Without a line end, the pen moves right by the item width.
					px += itemWidth;
					lineWidth += itemWidth;
				}

			}

			// The next token starts right after this token's delimiter, and the loop ends when the
			// offset reaches the end of the text.
			offset = endIndex;
			if (offset >= text.length()) {
				break;
			}

			if ((spaceIndex = text.indexOf(" ", offset)) == -1) {
				spaceIndex = text.length();
			}
			if ((tabIndex = text.indexOf("\t", offset)) == -1) {
				tabIndex = text.length();
			}
			if (spaceIndex >= tabIndex) {
				spaceIndex = tabIndex;
			}
			if ((breakIndex = text.indexOf("\n", offset)) == -1) {
				breakIndex = text.length();
			}

			if (spaceIndex >= breakIndex) {
				spaceIndex = breakIndex;
				newLine = true;
			}
			if (spaceIndex < text.length()) {
				endIndex = spaceIndex + 1;
			} else {
				endIndex = text.length();
			}

		}

		// py is the top of the line in progress, so a last line without a newline adds no height.
		contentHeight = py;
		// When the content fills the area, centerOffset keeps its previous value, 0 on the first
		// layout.
		if (contentHeight < areaHeight) {
			centerOffset = (areaHeight - contentHeight) / 2;
		}

		setSoftKey(1, TextTable.instance.get("skBack"));

		super.title = oldTitle;

		layingOut = false;
		repaint();
	}

	/**
	 * Returns true when scrollY was already 0 before the move: stepping 10 from -5 clamps to 0 and
	 * returns false.
	 */
	private boolean scrollUp() {
		boolean atTop = true;
		if (scrollY > 0) {
			atTop = false;
		}
		scrollY += scrollStep;
		if (scrollY > 0) {
			scrollY = 0;
		}
		return atTop;
	}

	/**
	 * Returns true when the content was already at its lowest position: with areaY 0, areaHeight
	 * 180 and contentHeight 300, the limit is -120.
	 */
	private boolean scrollDown() {
		boolean atBottom = true;
		if (scrollY + contentHeight < areaY + areaHeight) {
			atBottom = false;
		}
		// Never lower than areaY + areaHeight - contentHeight.
		scrollY -= scrollStep;
		if (scrollY + contentHeight < areaY + areaHeight) {
			scrollY = areaY + areaHeight - contentHeight;
		}
		return atBottom;
	}

	public void keyPressed(int k) {
		k = MainMidlet.minisoyoKeyConvert(k);
		// During layout, presses are dropped, even the back codes.
		if (layingOut) {
			return;
		}
		switch (k) {
		// Timers are stopped before leaving, so no task keeps running for a screen that is no
		// longer shown.
		case -21:
		case 21:
			stopTimers();
			midlet.showMenu();
			return;
		default:
			switch (MainMidlet.minisoyoGameAction(k)) {
			case Canvas.UP:
				// Nothing scrolls here; only the action is queued and recorded.
				enqueueKey(1);
				return;
			case Canvas.DOWN:
				enqueueKey(2);
			}
		}
	}

	public void keyReleased(int k) {
		if (layingOut) {
			return;
		}
		// Any release clears the held action, whichever key is let go.
		lastKeyAction = 0;

	}

	public final void setSoftKeys() {
		setSoftKey(1, TextTable.instance.get("skBack"));
	}

	public final void onShow() {
		scrollY = 0;
	}

	public final void paint(Graphics graphics) {
		Graphics g = graphics;
		if (!doubleBuffered) {
			g = backBuffer.getGraphics();
		}
		g.setColor(0);
		super.paint(g);

		if (!layingOut) {
			// The translation comes before setClip, so the clip rectangle moves down with the
			// centred content.
			if (contentHeight < areaHeight) {
				g.translate(0, centerOffset);
			}
			g.setClip(areaX, areaY, areaWidth, areaHeight);
			g.setFont(font);
			g.setColor(0xff);
			// offsetX takes the x offset of the latest line-start entry, so alignment applies to
			// the items that follow it.
			int offsetX = 0, offsetY = 0;
			if (text != null) {
				for (int loop = 0; loop < lines.size(); loop++) {
					int[] item = (int[]) lines.elementAt(loop);

					// skip everything not visible
					if (item[0] == 0 || item[0] == 2) {
						// Entries are added in non-decreasing y, so those above the area are
						// skipped and the first one below it ends the loop.
						if (item[4] + offsetY + scrollY < areaY) {
							continue;
						}
						if (item[4] + scrollY - fontHeight > areaY + areaHeight) {
							break;
						}
					}

					if (item[0] == 0) {
						// Text
						int x = item[1];
						int textWidth = item[2];
						// Entries of zero length, or reaching past the text, are skipped.
						if (textWidth <= 0
								|| x + textWidth > textLength) {
							continue;
						}
						// The shadow is drawn first, so the text lands on top, and the previous
						// colour is restored.
						if (shadowColor != -1) {
							int oldColor = g.getColor();
							g.setColor(shadowColor);
							g.drawSubstring(text, x, textWidth,
									item[3] + offsetX + 1, item[4] + scrollY
											+ 1, Graphics.TOP | Graphics.LEFT);
							g.setColor(oldColor);
						}
						g.drawSubstring(text, x, textWidth, item[3] + offsetX,
								item[4] + scrollY, Graphics.TOP | Graphics.LEFT);
					} else if (item[0] == 1) {
						// Color
						g.setColor(item[1]);
					} else if (item[0] == 2) {
						g.drawImage(images[item[1]], item[3] + offsetX, item[4]
								+ scrollY, Graphics.TOP | Graphics.LEFT);
					} else if (item[0] == 3) {
						offsetX = item[2];
						offsetY = item[3];
					}
				}
			}
		} else {
			// While the layout runs, only the progress bar is drawn.
			ProgressBar.getInstance().draw(g);
		}

		if (!doubleBuffered) {
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * RepaintTask runs at once and then every 150 ms, and lastTick starts at the time of this
	 * call.
	 */
	public final void startTimer() {
		timer = new Timer();
		lastTick = System.currentTimeMillis();
		timer.schedule(timerTask = new RepaintTask(this), 0, 150);
	}

	/**
	 * These static helpers take the screen instance so that other classes in the package can reach
	 * its private state and layoutText.
	 */
	static boolean isLayingOut(TextScreen screen) { return screen.layingOut; }
	static Vector getKeyQueue() { return keyQueue; }
	static int getLastKeyAction() { return lastKeyAction; }
	static boolean tryScrollUp(TextScreen screen) { return screen.scrollUp(); }
	static boolean tryScrollDown(TextScreen screen) { return screen.scrollDown(); }
	static boolean isAutoScroll(TextScreen screen) { return screen.autoScroll; }
	static long getLastTick(TextScreen screen) { return screen.lastTick; }
	static void setLastTick(TextScreen screen, long tick) { screen.lastTick = tick; }
	static void relayout(TextScreen screen) { screen.layoutText(); }

	public final void scheduleDelayed() {
		// UpdateTask runs once on its own thread, not the constructor's.
		new Thread(new UpdateTask(this)).start();
	}

}

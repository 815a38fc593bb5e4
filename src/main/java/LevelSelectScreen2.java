/*
 * Lets the player pick one of levelCount levels with left and right, wrapping around at both ends.
 * On FIRE it reads that level's map file into the static arrays levelTiles, levelFlags and
 * levelHeader, then opens a new PipeGame. keyPressed calls loadLevel before building the PipeGame,
 * so the arrays already hold the chosen level when it is built. Each load replaces the static
 * arrays, so any reader sees only the most recently loaded level.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class LevelSelectScreen2 extends BaseScreen {

	/**
	 * Both grids are indexed [x][y], with y flipped so that y 0 holds the file's last row.
	 */
	public static byte[][] levelTiles, levelFlags;
	/**
	 * Holds the two extra header bytes after loadLevel has swapped them and flipped one against
	 * the map height.
	 */
	public static byte[] levelHeader = new byte[2];
	/**
	 * levelIndex is zero-based, while file names and the on-screen number use levelIndex + 1.
	 */
	public static int levelCount = 25, levelIndex = 0;

	private MainMidlet midlet;

	public LevelSelectScreen2(MainMidlet midlet) {
		super();
		this.midlet = midlet;
	}

	public final void loadLevel() {
		String levelMap = "/Level/";
		// Pads the number to two digits: index 0 opens "/Level/01.dat" and index 9 opens
		// "/Level/10.dat".
		if (levelIndex + 1 < 10) {
			levelMap += "0" + (levelIndex + 1) + ".dat";
		} else {
			levelMap += (levelIndex + 1) + ".dat";
		}
		// The path starts with '/', so it resolves from the resource root whichever class looks it
		// up.
		InputStream is = levelMap.getClass().getResourceAsStream(levelMap);
		// A missing file leaves the static arrays as they were, so the game that follows gets the
		// previous level's data.
		if (is == null) {
			System.out.println("File" + levelMap + "not found!");
			return;
		}
		// The four header bytes are width, height and two extra bytes; a failed read is only
		// printed, and parsing goes on with the bytes that arrived.
		byte[] head = new byte[4];
		try {
			// A second DataInputStream is wrapped around the same stream below and continues
			// reading where this one stopped.
			new DataInputStream(is).readFully(head);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		byte mapX = head[0]; // ширина
		byte mapY = head[1]; // высота
		// два дополнительных байта заголовка
		levelHeader[0] = head[2];
		levelHeader[1] = head[3];

		// The map holds one byte per cell, row by row, so a 10 by 8 map is 80 bytes.
		int fileLength = mapX * mapY;
		byte[] mapLevel = new byte[fileLength];
		try {
			new DataInputStream(is).readFully(mapLevel);
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// reverse y
		byte temp = levelHeader[1];
		// The two bytes swap and one is flipped: header bytes 3 and 2 with mapY 8 give levelHeader
		// {5, 3}.
		levelHeader[1] = levelHeader[0];
		levelHeader[0] = (byte) (mapY - 1 - temp);

		levelTiles = new byte[mapX][mapY];
		levelFlags = new byte[mapX][mapY];

		// Cell a lies at column a % mapX and file row a / mapX: with mapX 10 and mapY 8, a = 23
		// lands at [3][5].
		for (int a = 0; a < mapLevel.length; a++) {
			int hor = a % mapX; // по горизонтали
			int ver = a / mapX; // по вертикали
			int value = mapLevel[a];
			// Bytes are signed, so a stored -56 becomes 200 before it is split.
			if (value < 0) {
				value += 256;
			}
			// The low three bits are the tile (0 to 7) and the rest is the flag: 200 gives tile 0
			// and flag 25.
			levelTiles[hor][mapY - 1 - ver] = (byte) (value % 8);
			levelFlags[hor][mapY - 1 - ver] = (byte) (value / 8);
		}

		// remap the flag codes read from the file
		for (int x = 0; x < LevelSelectScreen2.levelFlags.length; x++) {
			for (int y = 0; y < LevelSelectScreen2.levelFlags[x].length; y++) {
				// Codes 1 to 4 become 4, 1, 2, 3, while 5 and 6 swap; 21 to 26 are mapped the same
				// way and other codes are kept. Each cell is visited once, so no code is remapped
				// twice.
				switch (LevelSelectScreen2.levelFlags[x][y]) {
				case 1:
					LevelSelectScreen2.levelFlags[x][y] = 4;
					break;
				case 2:
					LevelSelectScreen2.levelFlags[x][y] = 1;
					break;
				case 3:
					LevelSelectScreen2.levelFlags[x][y] = 2;
					break;
				case 4:
					LevelSelectScreen2.levelFlags[x][y] = 3;
					break;
				case 5:
					LevelSelectScreen2.levelFlags[x][y] = 6;
					break;
				case 6:
					LevelSelectScreen2.levelFlags[x][y] = 5;
					break;
				case 21:
					LevelSelectScreen2.levelFlags[x][y] = 24;
					break;
				case 22:
					LevelSelectScreen2.levelFlags[x][y] = 21;
					break;
				case 23:
					LevelSelectScreen2.levelFlags[x][y] = 22;
					break;
				case 24:
					LevelSelectScreen2.levelFlags[x][y] = 23;
					break;
				case 25:
					LevelSelectScreen2.levelFlags[x][y] = 26;
					break;
				case 26:
					LevelSelectScreen2.levelFlags[x][y] = 25;
					break;
				}
			}
		}
	}

	public final void keyPressed(int k) {
		k = MainMidlet.minisoyoKeyConvert(k);
		// Left from index 0 wraps to levelCount - 1 (24) and right from the last index wraps to 0;
		// the other actions do nothing.
		switch (MainMidlet.minisoyoGameAction(k)) {
		case Canvas.FIRE:
			loadLevel();
			// The game screen is created only after loadLevel has filled the arrays.
			midlet.gameScreen = new PipeGame(midlet);
			midlet.gameScreen.onShow();
			Display.getDisplay(midlet).setCurrent(midlet.gameScreen);
			break;
		case Canvas.LEFT:
			levelIndex--;
			if (levelIndex < 0) {
				levelIndex = levelCount - 1;
			}
			repaint();
			break;
		case Canvas.RIGHT:
			levelIndex++;
			if (levelIndex > levelCount - 1) {
				levelIndex = 0;
			}

			repaint();
		}

	}

	/**
	 * Without double buffering it draws into backBuffer and copies that to the screen; the level
	 * number is centred horizontally on the fixed 176 by 204 screen.
	 */
	public final void paint(Graphics graphics) {
		Graphics g = graphics;
		if (!doubleBuffered) {
			g = backBuffer.getGraphics();
		}

		g.setColor(0);
		g.fillRect(0, 0, 176, 204);

		g.setColor(0xff0000);
		g.drawString("<- " + (levelIndex + 1) + " ->", 88, 102,
				Graphics.HCENTER | Graphics.TOP);

		if (!doubleBuffered) {
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}

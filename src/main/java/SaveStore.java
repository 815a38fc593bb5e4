/*
 * Static helpers for a J2ME game: drawing a centered text box, word-wrapping text to a pixel
 * width, reading a text resource, and keeping progress in record stores. The highest passed level
 * is one byte in the store recordPrefix + "Passed", and per-level best times are (int level, long
 * time) records in recordPrefix + "Time". getTimeLabels sizes its result from getPassedLevel, and
 * setPassedLevel reads it first so the stored level only rises. Store errors are printed and
 * otherwise ignored.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {
	/**
	 * Prepended to both record store names, so different prefixes keep separate saved data.
	 */
	public static String recordPrefix;

	public static final void drawTextBox(Graphics g, String text[], int color, int backColor, boolean withoutBorder, Image background) {
		Font font = g.getFont();
		int maxStringWidth = 0;
		for (int i = 0; i < text.length; i++) {
			int stringWidth = font.stringWidth(text[i]);
			if (maxStringWidth < stringWidth) {
				maxStringWidth = stringWidth;
			}
		}

		final int frameMargin = 4;
		final int x = (176 - maxStringWidth) / 2;
		final int fontHeight = font.getHeight();
		final int h = fontHeight * text.length;
		final int y = (204 - h) / 2;
		final int prevClr = g.getColor();

		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (!withoutBorder) {
			g.setColor(0xFFFFFF);
			g.fillRect(x - frameMargin, y - frameMargin, maxStringWidth + 2 * frameMargin, h + 2 * frameMargin);
		}
		// A color of 0xFFFFFFFF selects 0x00ff instead.
		if (color == 0xFFFFFFFF) {
			g.setColor(0x00ff);
		} else {
			g.setColor(color);
		}
		if (!withoutBorder) {
			g.drawRect(x - frameMargin, y - frameMargin, maxStringWidth + 2 * frameMargin, h + 2 * frameMargin);
		}

		int pos = y;

		for (int i = 0; i < text.length; i++) {
			int ix = x + (maxStringWidth - font.stringWidth(text[i])) / 2;
			// With a background, the shadow pass may change the color, so the text color is set
			// again for each line; without one, the color set before the loop stays.
			if (background != null) {
				// shadow one pixel down and to the right
				if (backColor != 0xFFFFFFFF) {
					g.setColor(backColor);
					g.drawString(text[i], ix + 1, pos + 1, Graphics.TOP | Graphics.LEFT);
				}
				if (color == 0xFFFFFFFF) {
					g.setColor(0x00ff);
				} else {
					g.setColor(color);
				}
			}
			g.drawString(text[i], ix, pos, Graphics.TOP | Graphics.LEFT);

			pos += fontHeight;
		}

		// Restores the caller's color so later drawing is unaffected.
		g.setColor(prevClr);
	}

	/**
	 * Splits on single spaces and greedily adds words to the current line while the joined width
	 * fits screenWidth. A word wider than screenWidth still gets a line of its own, unbroken.
	 * Example: if "ab cd" fits but "ab cd ef" does not, "ab cd ef" gives {"ab cd", "ef"}. With
	 * addEmptyLine, "" is put first.
	 */
	public static final String[] wrapText(String text, int screenWidth, Font font, boolean addEmptyLine) {
		Vector lines = new Vector();
		int startPos = 0;
		int endPos = text.indexOf(" ");
		if (endPos == -1) {
			endPos = text.length();
		}
		String line = "";
		while (true) {
			String word = text.substring(startPos, endPos);
			int lineWidth = font.stringWidth(line == "" ? word : line + " " + word);
			if (lineWidth <= screenWidth) {
				if (line == "") {
					line = word;
				} else {
					line = line + " " + word;
				}
			} else {
				if (line != "") {
					lines.addElement(line);
				}
				line = word;
			}

			// Reaching the text end means the last word was handled, so the pending line is
			// flushed and the Vector copied into an array.
			if (endPos == text.length()) {
				if (line != "") {
					lines.addElement(line);
				}
				String[] s;
				if (addEmptyLine) {
					s = new String[lines.size() + 1];
					s[0] = "";
					for (int i = 0; i < lines.size(); i++) {
						s[i + 1] = (String) lines.elementAt(i);
					}
				} else {
					s = new String[lines.size()];
					for (int i = 0; i < lines.size(); i++) {
						s[i] = (String) lines.elementAt(i);
					}
				}
				return s;
			}
			startPos = endPos + 1;
			endPos = text.indexOf(" ", startPos);
			if (endPos == -1) {
				endPos = text.length();
			}
		}
	}

	/**
	 * Writes only when the new level is higher than the stored one. The store holds one record:
	 * the first record is overwritten, or one is added if none exists.
	 */
	public static final void setPassedLevel(byte passedLevel) {
		if (getPassedLevel() >= passedLevel) {
			return;
		}
		try {
			RecordStore rec = RecordStore.openRecordStore(recordPrefix + "Passed", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeByte(passedLevel);
			byte[] bytes = baos.toByteArray();
			RecordEnumeration enumeration = rec.enumerateRecords(null, null, true);
			if (!enumeration.hasNextElement()) {
				rec.addRecord(bytes, 0, bytes.length);
			} else {
				rec.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
			}
			rec.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one label per passed level, each "NULL" until a time record fills it; level N goes
	 * to index N - 1. Example: passed level 3 with records for levels 2 and 5 gives {"NULL", label
	 * for 2, "NULL"}.
	 */
	public static final String[] getTimeLabels() {
		String[] s = new String[getPassedLevel()];
		if (s.length == 0) {
			return s;
		}
		for (int i = 0; i < s.length; i++) {
			s[i] = "NULL";
		}
		try {
			RecordStore rec = RecordStore.openRecordStore(recordPrefix + "Time", true);
			RecordEnumeration enumeration = rec.enumerateRecords(null, null, true);
			while (enumeration.hasNextElement()) {
				final byte[] bytes = rec.getRecord(enumeration.nextRecordId());
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream in = new DataInputStream(bais);
				final int level = in.readInt();
				final long time = in.readLong();
				if (level - 1 < s.length) {
					s[level - 1] = TextTable.instance.get("mgLevel") + " " + level + " - " + PipeGame.formatTime(time);
				}
			}
			rec.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Scans for the level's record and writes only when none exists or the new time is strictly
	 * lower. Returns true only when a write happened. Example: stored 5000 and time 4000 overwrite
	 * and return true, while time 6000 returns false.
	 */
	public static final boolean saveTime(int level, long time) {
		boolean success = false;
		try {
			RecordStore rec = RecordStore.openRecordStore(recordPrefix + "Time", true);
			RecordEnumeration enumeration = rec.enumerateRecords(null, null, true);
			long prevTime = -1L;
			int recordIndex = -1;
			boolean recordFound = false;
			while (enumeration.hasNextElement()) {
				recordIndex = enumeration.nextRecordId();
				final byte[] bytes = rec.getRecord(recordIndex);
				final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				final DataInputStream in = new DataInputStream(bais);
				final int recLevel = in.readInt();
				prevTime = in.readLong();
				if (level == recLevel) {
					recordFound = true;
					break;
				}
			}

			// When no record matched, prevTime and recordIndex hold the last scanned record's
			// values, but this branch then adds a new record and does not use them.
			if (((recordFound) && (prevTime > time)) || (!recordFound)) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(baos);
				out.writeInt(level);
				out.writeLong(time);
				final byte[] bytes = baos.toByteArray();
				if (!recordFound) {
					rec.addRecord(bytes, 0, bytes.length);
				} else {
					rec.setRecord(recordIndex, bytes, 0, bytes.length);
				}
				success = true;
			}
			rec.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Reads every byte, decodes UTF-8 and removes the first and last character. Returns null when
	 * the resource is not found.
	 */
	public static final String readResourceText(String filePath) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		String result = null;
		InputStream is = "".getClass().getResourceAsStream(filePath);
		if (is != null) {
			try {
				int ch;
				while ((ch = is.read()) != -1) {
					buf.write(ch);
				}
				byte[] contentBytes = buf.toByteArray();
				result = new String(contentBytes, "UTF-8");
				// drop the first and the last character of the content
				result = result.substring(1, result.length() - 1);
				is.close();
				buf.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns 0 when the store has no record or opening it fails, and caps the result at
	 * LevelSelectScreen2.levelCount.
	 */
	public static final byte getPassedLevel() {
		byte passedLevel = 0;
		try {
			RecordStore rec = RecordStore.openRecordStore(recordPrefix + "Passed", true);
			RecordEnumeration enumeration = rec.enumerateRecords(null, null, true);
			if (enumeration.hasNextElement()) {
				final byte[] bytes = rec.getRecord(enumeration.nextRecordId());
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream in = new DataInputStream(bais);
				passedLevel = in.readByte();
			}
			rec.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (passedLevel > LevelSelectScreen2.levelCount) {
			passedLevel = (byte) LevelSelectScreen2.levelCount;
		}
		return passedLevel;
	}
}

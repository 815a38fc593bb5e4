/**
 * Shows the help text read from /Text/en/Help.txt in a TextScreen with the caption font, CRLF line
 * ends, one font height per scroll step, no auto scroll and no shadow. The 26 icon names become
 * picture numbers 0 to 25, so "c01" is picture 0.
 */
public final class HelpScreen extends TextScreen {

	public HelpScreen(MainMidlet midlet, int x, int y, int w, int h) {
		super(midlet, x, y, w, h, new String[] { "c01", "c02", "c03", "c04",
				"c05", "c06", "c07", "c21_2", "c22_2", "c23_2", "c24_2",
				"c25_2", "c26_2", "c27_2", "c28_2", "c29_2", "c30_2", "c31_2",
				"f01", "f04", "f07", "f09", "b01_2", "b02_2", "b03", "b05", },
				SaveStore.readResourceText("/Text/en/Help.txt"),
				GameConfig.captionFont, TextScreen.lineEndCrLf,
				GameConfig.captionFont.getHeight(), false, -1);
		title = TextTable.instance.get("capHelp");
	}

	public final void keyPressed(int k) {
		super.keyPressed(k);
	}

	public final void keyReleased(int k) {
		super.keyReleased(k);
	}

}

/*
 * Holds shared fonts, menu texts, ending-screen geometry and a flag as statics, all filled when
 * the class first loads. The menu texts come from TextTable.instance, so TextTable.init must have
 * run before GameConfig is first used. The static block then makes menuLabels the same array as
 * menuItems and applies the saved sound setting, which rewrites the Sound entry of menuItems.
 */
import javax.microedition.lcdui.Font;

public final class GameConfig {
    public static final Font largeFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
    public static final Font tinyFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public static final Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    public static String[] menuItems = {
            TextTable.instance.get("mmNewgame"),
            TextTable.instance.get("mmContinue"),
            TextTable.instance.get("mmSound"),
            TextTable.instance.get("mmScore"),
            TextTable.instance.get("mmHelp"),
            TextTable.instance.get("mmAbout"),
            TextTable.instance.get("mmExit")
    };
    /**
     * Taken before the static block calls SoundManager.setEnabled, so it holds the bare label, and
     * each rewrite of menuItems[2] appends on or off to it rather than to an earlier suffix.
     */
    public static String soundItemText = menuItems[2];
    public static String[] menuLabels = {
            TextTable.instance.get("mmNewgame"),
            TextTable.instance.get("mmContinue"),
            TextTable.instance.get("mmScore"),
            TextTable.instance.get("mmHelp"),
            TextTable.instance.get("mmAbout"),
            TextTable.instance.get("mmExit"),
    };
    public static String switchOnText = TextTable.instance.get("switchOn");
    public static String switchOffText = TextTable.instance.get("switchOff");
    /**
     * Pixel positions for the three ending overlay frames, indexed by frame number in
     * EndingScreen.paint.
     */
    public static final int[][] offsets = {
            { 39, 4 },
            { 41, 0 },
            { 0, 0 }
    };
    /**
     * Ending text box as x, y, width, height: the width is used for wrapping and the height for
     * paging.
     */
    public static final int[] bounds = { 48, 26, 92, 152 };
    public static boolean active;
    public static final Font captionFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public static final Font titleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
    public static final Font boldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    public static final int titleRowHeight = titleFont.getHeight() + 4;
    public static final int menuRowHeight = boldFont.getHeight() + 6;
    /**
     * The screen height 204 minus one bold line and 20 pixels; with a 16-pixel font that is 168.
     */
    public static final int bottomY = 204 - boldFont.getHeight() - 20;

    static {
        // From here on both names refer to one seven-entry array, so the Sound entry changed
        // through menuItems also shows in menuLabels, and the six-entry array built above is no
        // longer referenced.
        menuLabels = menuItems;
        SoundManager.setEnabled( true, false );
        // The stored setting is applied last, so it is the one in force; neither call writes the
        // store.
        SoundManager.setEnabled( SoundManager.loadSetting(), false );
    }
}

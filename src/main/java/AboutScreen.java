/**
 * Shows a fixed credits text in a TextScreen with the large bold font, LF line ends and one
 * large-font line height as the scroll step, under the localized "capAbout" title. Key presses and
 * releases go straight on to TextScreen unchanged.
 */
public final class AboutScreen extends TextScreen {
    /**
     * Static, so every AboutScreen shows the same text; each "\n" ends one display line in
     * TextScreen's LF mode.
     */
    private static String credits = "<#o/> <~c/>  \u5f02\u5ea6\u7a7a\u95f4 v.1.0.0\n" + 
                                    " \u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c\n" + 
                                    " \u53d1\u884c\u5546\u7f51\u7ad9:\n" + 
                                    " http://games.publisher \n" + 
                                    " .example\n" + 
                                    " \u5ba2\u670d\u7535\u8bdd:\n" + 
                                    " 000-00000000\n" + 
                                    " \u5ba2\u670d\u90ae\u7bb1: \n" + 
                                    " support@publisher.example\n" + 
                                    " \u7248\u6743\u6240\u6709:\n" + 
                                    " EXAMPLE GAMES LTD \n";

    public AboutScreen( MainMidlet midlet, int x, int y, int w, int h ) {
        // The credits end their lines with LF; the large font's height is the scroll step.
        super( midlet, x, y, w, h, null, credits, GameConfig.largeFont, TextScreen.lineEndLf, GameConfig.largeFont.getHeight(), false, -1 );
        // Set once the superclass constructor has returned; an unknown key would show TextTable's
        // "***NULL***" placeholder.
        super.title = TextTable.instance.get( "capAbout" );
    }

    public final void keyPressed( int key ) {
        // TextScreen converts the key with minisoyoKeyConvert, once.
        super.keyPressed( key );
    }

    public final void keyReleased( int key ) {
        super.keyReleased( key );
    }
}

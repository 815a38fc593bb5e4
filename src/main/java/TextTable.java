/*
 * Loads key=value pairs from the bundled English text resource on first init and answers lookups
 * by key, returning a fixed placeholder for unknown keys. Lines are split on LF, and each loses
 * its last character, which the code treats as a CR.
 */
import java.util.Hashtable;

public final class TextTable {
    public static TextTable instance = null;
    private Hashtable table; 

    private TextTable() {
        table = new Hashtable();
        String text = SaveStore.readResourceText( "/Text/en/Text.txt" );
        int lineStart = 0;
        int lineEnd = text.indexOf( "\n" );
        while ( lineEnd != -1 ) {
            // each line is cut one character before its newline to drop the '\r'
            String line = text.substring( lineStart, lineEnd - 1 );
            // Only the first '=' splits a line, so values may contain '='; lines without one are
            // skipped, and a later duplicate key replaces the earlier value.
            int separator = line.indexOf( "=" );
            if ( separator != -1 ) {
                String key = line.substring( 0, separator );
                String value = line.substring( separator + 1, line.length() );
                table.put( key, value );
            }
            lineStart = lineEnd + 1;
            lineEnd = text.indexOf( "\n", lineEnd + 1 );
        }
        int length = text.length();
        // Text after the last newline is parsed too and is also cut one character short, so a
        // final "k=v\r" still maps k to v.
        if ( length - 1 > lineStart ) {
            String line = text.substring( lineStart, length - 1 );
            int separator = line.indexOf( "=" );
            if ( separator != -1 ) {
                String key = line.substring( 0, separator );
                String value = line.substring( separator + 1, line.length() );
                table.put( key, value );
            }
        }
    }

    public final String get( String key ) {
        String value = ( String ) ( table.get( key ) );
        // Unknown keys give a visible placeholder instead of null, so callers can always draw or
        // concatenate the result.
        if ( value == null ) value = "***NULL***";
        return value;
    }

    /**
     * Has to run before GameConfig or any screen reads TextTable.instance, which is null until
     * then.
     */
    public static final void init() {
        if ( instance == null ) instance = new TextTable();
    }
}

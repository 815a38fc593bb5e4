import java.util.Hashtable;

/**
 * Parses key=value lines from a resource; a missing key yields "***NULL***".
 */
public final class TextTable {
    public static TextTable instance = null;
    private Hashtable table; 

    private TextTable() {
        table = new Hashtable();
        String text = SaveStore.readResourceText( "/Text/en/Text.txt" );
        int index0 = 0;
        int index1 = text.indexOf( "\n" );
        while ( index1 != -1 ) {
            // each line is cut one character before its newline to drop the '\r'
            String line = text.substring( index0, index1 - 1 );
            // Split at the first '=', so values may contain '='; lines without '=' are skipped and
            // later duplicate keys replace earlier ones.
            int length = line.indexOf( "=" );
            if ( length != -1 ) {
                String key = line.substring( 0, length );
                String value = line.substring( length + 1, line.length() );
                table.put( key, value );
            }
            index0 = index1 + 1;
            index1 = text.indexOf( "\n", index1 + 1 );
        }
        int length = text.length();
        // Handles a last line with no newline; it is also cut one character short, like the lines
        // above.
        if ( length - 1 > index0 ) {
            String line = text.substring( index0, length - 1 );
            int i = line.indexOf( "=" );
            if ( i != -1 ) {
                String key = line.substring( 0, i );
                String value = line.substring( i + 1, line.length() );
                table.put( key, value );
            }
        }
    }

    public final String get( String key ) {
        String value = ( String ) ( table.get( key ) );
        if ( value == null ) value = "***NULL***";
        return value;
    }

    public static final void init() {
        if ( instance == null ) instance = new TextTable();
    }
}

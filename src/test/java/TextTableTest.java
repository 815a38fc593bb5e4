/*
 * Checks that every listed key read from the TextTable instance gives a real value: neither
 * ***NULL***, empty, nor ending in a carriage return.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** TextTable's reading of the shipped Text.txt. */
public class TextTableTest {

    @Test
    public void everyKeyTheGameAsksForIsThere() throws Exception {
        Phone.start();
        Object table = Phone.get("TextTable", "instance");
        // Each key here must resolve, so a key added to this list must also be present in the
        // text.
        String[] keys = {"mmNewgame", "mmContinue", "mmSound", "mmScore", "mmHelp", "mmAbout", "mmExit", "switchOn",
            "switchOff", "capAbout", "capHelp", "capScore", "capContinue", "skBack", "skMenu", "mgLevel", "mgPress",
            "mgGameWin", "mgWin1", "mgWin2", "mgWin3", "mgWin4", "mgWin5", "mgLose1", "mgLose2", "mgLoseF1",
            "mgLoseF2", "mgLoseF3", "mgPause1", "mgPause3", "mgPause4", "demoText", "levelName11", "levelName12",
            "levelName21", "levelName22", "levelName31", "levelName32"};
        for (String key : keys) {
            String value = (String) Phone.call(table, "get", key);
            // The key is the failure message, so a failing assertion names the key it hit.
            assertNotEquals(key, "***NULL***", value);
            assertFalse(key, value.isEmpty() || value.endsWith("\r"));
        }
    }
}

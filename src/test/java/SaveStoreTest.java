/*
 * Checks SaveStore's best-time, passed-level and label rules, calling it through Phone by class
 * and method name from fresh, emptied stores each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The record store rules that best times, Continue and the win box rest on. */
public class SaveStoreTest {

    /**
     * Runs before every test, so no time or passed level carries over.
     */
    @Before
    public void emptyStores() throws Exception {
        Phone.start();
        Phone.clearStores();
    }

    private static boolean saveTime(int level, long time) throws Exception {
        return (Boolean) Phone.call("SaveStore", "saveTime", level, time);
    }

    private static void pass(int level) throws Exception {
        Phone.call("SaveStore", "setPassedLevel", (byte) level);
    }

    private static String[] labels() throws Exception {
        return (String[]) Phone.call("SaveStore", "getTimeLabels");
    }

    @Test
    public void aBestTimeIsOnlyReplacedByALowerOne() throws Exception {
        assertTrue(saveTime(3, 5000));
        assertFalse(saveTime(3, 7000));
        // An equal time is not lower, so it is rejected too.
        assertFalse(saveTime(3, 5000));
        assertTrue(saveTime(3, 3000));
        pass(3);
        // Labels start at level 1, so level 3 is entry 2; 3000 ms reads 00:03.
        assertEquals("Level 3 - 00:03", labels()[2]);
    }

    @Test
    public void thePassedLevelOnlyRises() throws Exception {
        assertEquals((byte) 0, Phone.call("SaveStore", "getPassedLevel"));
        pass(3);
        pass(2);
        assertEquals((byte) 3, Phone.call("SaveStore", "getPassedLevel"));
    }

    @Test
    public void timeLabelsAreOneAPassedLevel() throws Exception {
        assertEquals(0, labels().length);
        saveTime(1, 61000);
        saveTime(3, 1000);
        pass(2);
        // One label per passed level: 61000 ms reads 01:01, unsaved level 2 reads NULL, and level
        // 3 is left out.
        assertArrayEquals(new String[] {"Level 1 - 01:01", "NULL"}, labels());
    }
}

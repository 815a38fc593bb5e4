/*
 * Checks MainMidlet's static key helpers and the scrolling window of a long list screen. For every
 * phone key, minisoyoKeyConvert is chained into minisoyoGameAction. For negative codes that have
 * an action, minisoyoKeyCode must map the action back to the converted code. The list test fills
 * the best-times list with 25 passed levels and tracks selected, firstVisible and lastVisible
 * through wrapping moves.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** MainMidlet's key mapping and MenuScreen's wrap and visible window. */
public class KeysAndMenusTest {

    /**
     * A static call that needs the suite running, since the class comes from the MIDlet's class
     * loader.
     */
    private static int convert(int key) throws Exception {
        return (Integer) Phone.call("MainMidlet", "minisoyoKeyConvert", key);
    }

    private static int action(int key) throws Exception {
        return (Integer) Phone.call("MainMidlet", "minisoyoGameAction", key);
    }

    @Test
    public void eachPhoneKeyConvertedOnceGivesItsAction() throws Exception {
        // Only a start is needed here, because the helpers are static and just need the suite's
        // classes loaded.
        Phone.start();
        // Each pair is a phone key and its expected action, and 0 means no action.
        int[][] keys = {{Phone.UP, Canvas.UP}, {Phone.DOWN, Canvas.DOWN}, {Phone.LEFT, Canvas.LEFT},
            {Phone.RIGHT, Canvas.RIGHT}, {Phone.SELECT, Canvas.FIRE}, {'2', Canvas.UP}, {'8', Canvas.DOWN},
            {'4', Canvas.LEFT}, {'6', Canvas.RIGHT}, {'5', Canvas.FIRE}, {'7', Canvas.GAME_A}, {'9', Canvas.GAME_B},
            {'*', Canvas.GAME_C}, {'#', Canvas.GAME_D}, {Phone.SOFT_LEFT, 0}, {Phone.SOFT_RIGHT, 0}, {'0', 0}};
        for (int[] k : keys) {
            assertEquals("key " + k[0], k[1], action(convert(k[0])));
            // The round trip is checked only for the negative arrow and select codes. Soft keys
            // are left out because their action is 0.
            if (k[0] < 0 && k[1] != 0) {
                assertEquals(convert(k[0]), Phone.call("MainMidlet", "minisoyoKeyCode", k[1]));
            }
        }
        // The soft keys convert to -21 and -22, not the -6 and -7 the phone sends.
        assertEquals(-21, convert(Phone.SOFT_LEFT));
        assertEquals(-22, convert(Phone.SOFT_RIGHT));
    }

    @Test
    public void aLongListWrapsAndKeepsTheSelectionInItsWindow() throws Exception {
        // 25 passed levels give 25 rows in the best-times list.
        Phone.menuWithPassed(25);
        Phone.choose(4);
        Phone.waitFor(() -> Phone.screen().equals("ScoreScreen"));
        Object list = Phone.current();
        int first = (Integer) Phone.get(list, "firstVisible"), last = (Integer) Phone.get(list, "lastVisible");
        assertEquals(0, first);
        // window is how many rows show at once, and it must be below 25 for scrolling to happen.
        int window = last - first + 1;
        assertEquals(true, window < 25);
        // UP on row 0 wraps to row 24, and the window slides to end there. With a window of 9,
        // firstVisible becomes 16.
        Phone.key(Phone.UP);
        assertEquals(24, Phone.get(list, "selected"));
        assertEquals(24, Phone.get(list, "lastVisible"));
        assertEquals(25 - window, Phone.get(list, "firstVisible"));
        // DOWN on the last row wraps back to row 0.
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.get(list, "selected"));
        for (int i = 0; i < 12; i++) {
            Phone.key(Phone.DOWN);
        }
        // After 12 DOWNs the selection is row 12, kept (window - 1) / 2 rows below the top. With a
        // window of 9 that puts firstVisible at 8.
        assertEquals(12 - (window - 1) / 2, Phone.get(list, "firstVisible"));
        Phone.paint();
    }
}

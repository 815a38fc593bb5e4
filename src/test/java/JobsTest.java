/*
 * Drives each job the game offers from its menus, starting the suite afresh for each test through
 * Phone and reading the game's private fields by reflection. A test presses keys on whatever
 * screen Display shows, then polls with waitFor for the next screen or field value, and calls
 * paint so drawing runs on each state reached. Tests that need a known save state go through
 * Phone.menuWithPassed, which deletes the passed-level and time stores before writing the count.
 * The sound test instead relies on the setting it flips itself. PipeGame and LevelSelectScreen2
 * fields are static and read by class name, so they describe the game opened most recently.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each thing the game offers its player, each from a fresh start of the suite in the phone. */
public class JobsTest {

    /**
     * Reads the shown screen's private items array, so it only works once a list screen is
     * current.
     */
    private static String[] items() throws Exception {
        return (String[]) Phone.get(Phone.current(), "items");
    }

    @Test
    public void startShowsTheLogosTheTitleAndThenTheMenu() throws Exception {
        // The splash is captured once, and the waits below poll this same object while its logo
        // field changes.
        Phone.fresh();
        final Object splash = Phone.current();
        final Object logo1 = Phone.get(splash, "logo");
        assertNotNull(logo1);
        // The second logo counts only when the field holds a different non-null object, so a null
        // gap between logos is not taken for a new one.
        Phone.waitFor(() -> Phone.get(splash, "logo") != logo1 && Phone.get(splash, "logo") != null);
        final Object logo2 = Phone.get(splash, "logo");
        Phone.waitFor(() -> Phone.get(splash, "logo") != logo2 && Phone.get(splash, "logo") != null);
        Phone.paint();
        // A 5 pressed before showHint is set must not advance, which the screen check below
        // confirms.
        Phone.key('5'); // ignored until the title is up
        Phone.waitFor(() -> (Boolean) Phone.get(splash, "showHint"));
        assertEquals("SplashScreen", Phone.screen());
        // TitleLoadTask sets ready before it loads the title picture
        Phone.waitFor(() -> (Boolean) Phone.get(splash, "ready") && Phone.get(splash, "titleImage") != null);
        // Once the title picture is up, the logo field has been cleared.
        assertNull(Phone.get(splash, "logo"));
        // Waits for showHint to turn back off, so the paint below draws the title in that state.
        Phone.waitFor(() -> !(Boolean) Phone.get(splash, "showHint"));
        Phone.paint();

        Phone.key('5');
        Phone.waitFor(Phone::menuLoaded);
        // ProgressBar's max is read from its static instance once the menu has loaded.
        assertEquals(40 + 30, Phone.get(Phone.get("ProgressBar", "instance"), "max"));
        // Seven items, in the order Phone.choose numbers from 1.
        assertArrayEquals(new String[] {"New game", "Continue", "Sound on", "Best times", "Help", "About", "Exit"},
                items());
        Phone.paint();
    }

    @Test
    public void newGameShowsLevelOneAndAKeyStartsTheClock() throws Exception {
        Phone.menu();
        // Item 1 is New game.
        Phone.choose(1);
        Phone.waitFor(() -> Phone.screen().equals("PipeGame"));
        // Before any key, the game sits in state 0 with its intro box, whose text is checked
        // below.
        assertEquals(0, Phone.pg("gameState"));
        String[] intro = (String[]) Phone.pg("levelText");
        assertEquals("Level 1", intro[0]);
        // The second intro line must be a capitalised run of letters and spaces, and the failing
        // text becomes the assert message.
        assertTrue(intro[1], intro[1].matches("[A-Z][a-z ]+"));
        Phone.paint();

        // Because before is taken just ahead of the key, startTime must be set while the key is
        // handled, not earlier.
        long before = System.currentTimeMillis();
        Phone.key(Phone.SELECT);
        // The key is handled synchronously, so gameState is already 1 when key returns.
        assertEquals(1, Phone.pg("gameState"));
        assertTrue((Long) Phone.pg("startTime") >= before);
        assertEquals("00:00", Phone.pg("timeText"));
        Phone.paint();
    }

    @Test
    public void continueListsThePassedLevelsAndTheNextOne() throws Exception {
        // With two passed levels, Continue lists those two and the next one, which gives three
        // rows.
        Phone.menuWithPassed(2);
        Phone.choose(2);
        Phone.waitFor(() -> Phone.screen().equals("LevelSelectScreen"));
        assertArrayEquals(new String[] {"Level 1", "Level 2", "Level 3"}, items());
        Phone.paint();
        // The left soft key backs out to the menu.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.screen().equals("MainMenuScreen"));

        // SELECT alone reopens the list, so the menu must still have Continue selected after
        // coming back.
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> Phone.screen().equals("LevelSelectScreen"));
        // Two DOWNs reach the third row, and the right soft key opens it as select would.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen().equals("PipeGame"));
        // levelIndex is zero-based, so row 3 is index 2.
        assertEquals(2, Phone.get("LevelSelectScreen2", "levelIndex"));
        assertEquals("Level 3", ((String[]) Phone.pg("levelText"))[0]);
    }

    @Test
    public void soundSettingFlipsAndIsReadAgainOnTheNextStart() throws Exception {
        Phone.menu();
        assertEquals("Sound on", items()[2]);
        // Item 3 flips the setting in place, and the label changes without leaving the menu.
        Phone.choose(3);
        assertEquals("Sound off", items()[2]);
        // loadSetting reads the stored value back, so the flip is saved at once.
        assertFalse((Boolean) Phone.call("SoundManager", "loadSetting"));

        // A fresh start must show the saved value, which shows the setting is read again on start.
        Phone.menu();
        assertEquals("Sound off", items()[2]);
        Phone.choose(3);
        assertEquals("Sound on", items()[2]);
        assertTrue((Boolean) Phone.call("SoundManager", "loadSetting"));
    }

    @Test
    public void bestTimesListOnePassedLevelALine() throws Exception {
        // The stores were just cleared, so the list is empty.
        Phone.menuWithPassed(0);
        Phone.choose(4);
        Phone.waitFor(() -> Phone.screen().equals("ScoreScreen"));
        assertEquals(0, items().length);
        Phone.paint();
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.screen().equals("MainMenuScreen"));

        // Times are stored in milliseconds. 65000 ms shows as 01:05 and 5000 ms as 00:05.
        Phone.call("SaveStore", "saveTime", 1, 65000L);
        Phone.call("SaveStore", "saveTime", 2, 5000L);
        // Only levels up to the passed count are listed, so the count is raised to 2.
        Phone.call("SaveStore", "setPassedLevel", (byte) 2);
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> Phone.screen().equals("ScoreScreen"));
        assertArrayEquals(new String[] {"Level 1 - 01:05", "Level 2 - 00:05"}, items());
        Phone.key(Phone.DOWN);
        // One DOWN moves selected from row 0 to row 1.
        assertEquals(1, Phone.get(Phone.current(), "selected"));
        Phone.paint();
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.screen().equals("MainMenuScreen"));
    }

    /** Lays out the help or about text, scrolls it to its end and back, and goes back with the left soft key. */
    private static void readAndScroll(int item, String screenName) throws Exception {
        Phone.menu();
        Phone.choose(item);
        Phone.waitFor(() -> Phone.screen().equals(screenName));
        final Object text = Phone.current();
        // Waits until layingOut is false and lines is non-empty, so contentHeight and the lines
        // are final before they are read.
        Phone.waitFor(() -> !(Boolean) Phone.get(text, "layingOut") && !((java.util.Vector<?>) Phone.get(text, "lines")).isEmpty());
        Phone.paint();
        // at the end the last line meets the bottom of the text area, which starts at areaY
        final int end = (Integer) Phone.get(text, "areaY") + (Integer) Phone.get(text, "areaHeight")
                - (Integer) Phone.get(text, "contentHeight");
        // DOWN is pressed until scrollY reaches end. scrollY falls as the text moves up: areaY 20,
        // areaHeight 140 and contentHeight 300 give an end of -140.
        Phone.waitFor(() -> {
            Phone.key(Phone.DOWN);
            return (Integer) Phone.get(text, "scrollY") <= end;
        });
        // One more DOWN past the end must not scroll further.
        Phone.key(Phone.DOWN);
        Thread.sleep(1200); // the queued keys are taken one a tick
        // scrollY stops exactly at end, not beyond it.
        assertEquals(end, Phone.get(text, "scrollY"));
        assertEquals(screenName, Phone.screen());
        Phone.paint();
        // UP is pressed until the text is back at the top, where scrollY is 0.
        Phone.waitFor(() -> {
            Phone.key(Phone.UP);
            return (Integer) Phone.get(text, "scrollY") == 0;
        });
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.screen().equals("MainMenuScreen"));
    }

    @Test
    public void helpLaysOutItsPicturesAndScrolls() throws Exception {
        readAndScroll(5, "HelpScreen");
        Object help = Phone.get(Phone.midlet, "helpScreen");
        int pictures = 0;
        // Each laid-out line is an int[], and a first entry of 2 is counted as a picture.
        for (Object line : (java.util.Vector<?>) Phone.get(help, "lines")) {
            pictures += ((int[]) line)[0] == 2 ? 1 : 0;
        }
        String text = (String) Phone.get(help, "text");
        // Each "<@" in the text opens a picture tag, so the split pieces less one give the
        // expected count. For example, "a<@x>b<@y>c" splits into 3 pieces, which means 2 pictures.
        assertEquals(text.split("<@").length - 1, pictures);

        // a line break tag ends its line, and the word after it starts the next line whole
        final Object screen = Phone.type("TextScreen").getConstructors()[0].newInstance(Phone.midlet, 2, 20, 174, 140,
                null, "one <n/> two three", Phone.get("GameConfig", "captionFont"), 2, 10, false, -1);
        // Layout has finished once contentHeight is positive and layingOut is false.
        Phone.waitFor(() -> (Integer) Phone.get(screen, "contentHeight") > 0 && !(Boolean) Phone.get(screen, "layingOut"));
        int[] one = null, two = null;
        // Entries with a first value of 0 are picked by their second value, the text offset. "one"
        // starts at 0, and "two" at 9, just past "one <n/> ".
        for (Object line : (java.util.Vector<?>) Phone.get(screen, "lines")) {
            int[] item = (int[]) line;
            if (item[0] == 0 && item[1] == 0) {
                one = item;
            } else if (item[0] == 0 && item[1] == 9) {
                two = item;
            }
        }
        // The word after the tag must be one entry starting at offset 9 with these first four
        // values.
        assertArrayEquals(new int[] {0, 9, 4, 2}, java.util.Arrays.copyOf(two, 4));
        // A larger fifth value for "two" than for "one" is how the test sees the break onto a
        // later line.
        assertTrue(two[4] > one[4]);
    }

    @Test
    public void aboutShowsTheCreditsAndScrolls() throws Exception {
        readAndScroll(6, "AboutScreen");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.menu();
        // Item 7 is Exit, and the launcher becoming the current MIDlet shows the suite has ended.
        Phone.choose(7);
        Phone.waitFor(Phone::atLauncher);
    }

    @Test
    public void aLevelIsWonAtTheExitItsTimeSavedAndTheNextLevelFollows() throws Exception {
        // No level is passed yet, so the win must be a new record and raise the passed count to 1.
        Phone.menuWithPassed(0);
        Phone.choose(1);
        Phone.waitFor(() -> Phone.screen().equals("PipeGame"));
        Phone.key(Phone.SELECT);
        // Eight RIGHT moves from the start reach the exit of level 1, with walk waiting for each
        // move to be taken.
        Phone.walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        Phone.waitFor(() -> (Integer) Phone.pg("gameState") == 2);
        assertTrue((Boolean) Phone.pg("newRecord"));
        assertEquals((byte) 1, Phone.call("SaveStore", "getPassedLevel"));
        String[] times = (String[]) Phone.call("SaveStore", "getTimeLabels");
        // The saved label is built with the game's own formatTime, so it must match the elapsed
        // time exactly.
        assertEquals("Level 1 - " + Phone.call("PipeGame", "formatTime", Phone.pg("elapsedTime")), times[0]);
        Phone.paint();
        // a leak reaching the player after the win plays the burn to its end but keeps the win box
        int[] at = Phone.player();
        ((byte[][]) Phone.pg("leakState"))[at[0]][at[1]] = 1;
        // needUpdate makes the game act on the leakState written just above.
        Phone.set("PipeGame", "needUpdate", true);
        // Mode 3 at frameIndex 6 is taken as the last frame of the burn.
        Phone.waitFor(() -> (Integer) Phone.pg("mode") == 3 && (Integer) Phone.pg("frameIndex") == 6);
        Thread.sleep(600); // four frames past the last one
        // The game stays in state 2, so the win box is kept.
        assertEquals(2, Phone.pg("gameState"));

        // SELECT on the win box opens a new PipeGame for the next level, index 1, at its intro.
        Phone.keyOpensALevel(Phone.SELECT);
        assertEquals(1, Phone.get("LevelSelectScreen2", "levelIndex"));
        assertEquals(0, Phone.pg("gameState"));
    }

    @Test
    public void winningTheLastLevelOpensTheEndingAndItsKeyGoesBack() throws Exception {
        // With 24 levels passed, Continue lists 25 rows.
        Phone.menuWithPassed(24);
        Phone.choose(2);
        Phone.waitFor(() -> Phone.screen().equals("LevelSelectScreen"));
        Phone.key(Phone.UP); // wraps to the last row, level 25
        Phone.key(Phone.SELECT);
        Phone.waitFor(() -> Phone.screen().equals("PipeGame"));
        // Row 25 is index 24.
        assertEquals(24, Phone.get("LevelSelectScreen2", "levelIndex"));
        // Dismisses the intro so the player can move.
        Phone.key(Phone.SELECT);
        // The way through the level is checked in LevelsTest; here the player is set beside the exit.
        Phone.set("PipeGame", "playerRow", 12);
        // The player position is set directly through PipeGame's static fields, and one RIGHT then
        // completes the level.
        Phone.set("PipeGame", "playerCol", 15);
        Phone.walk(Phone.RIGHT);
        Phone.waitFor(() -> Phone.screen().equals("EndingScreen"));
        // Winning the last level raises the passed count to 25.
        assertEquals((byte) 25, Phone.call("SaveStore", "getPassedLevel"));

        // Waits until the ending animation reaches frame 3 before checking the game.
        Phone.waitFor(() -> (Integer) Phone.get("EndingScreen", "frameIndex") == 3);
        assertEquals(5, Phone.pg("gameState")); // complete, not a level won with one more to go
        // At least two pages are needed so the page turn below can be seen.
        assertTrue(((java.util.Vector<?>) Phone.get("EndingScreen", "pages")).size() >= 2);
        Phone.paint();
        // The page advances with no key pressed.
        Phone.waitFor(() -> (Integer) Phone.get("EndingScreen", "pageIndex") == 1);
        Phone.paint();
        // The right soft key leaves the ending for the main menu.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen().equals("MainMenuScreen"));
    }

    @Test
    public void aPhonePauseHoldsTheClockAndOpensThePauseScreen() throws Exception {
        Phone.menu();
        // Opens level index 0 and dismisses its intro, which starts the clock.
        Phone.play(0);
        // pauseApp is called as the phone does on an interruption, and the game must mark itself
        // paused.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertTrue((Boolean) Phone.pg("paused"));
        Thread.sleep(1000); // the span the phone keeps the game paused
        // startApp and then showNotify on the shown screen follow the phone's resume order, and
        // together they leave the game on its pause screen in state 6.
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.call(Phone.current(), "showNotify");
        assertEquals(6, Phone.pg("gameState"));
        assertEquals("PipeGame", Phone.screen());
        // The left soft key resumes play in state 1.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, Phone.pg("gameState"));
        assertTrue((Long) Phone.pg("elapsedTime") >= 1000);
    }
}

/*
 * Plays shipped levels from a fresh menu before each test, moving the player with walk and reading
 * PipeGame's static boards, bar and state fields. Laying a part follows a fixed order. 0 opens the
 * bar (state 1), select takes the first part (state 2), arrows then move the aim, and select lays
 * the part when canPlace holds. Coordinates are row then column in the board arrays. Flows and
 * leaks advance on the game's own ticks, so the tests poll for them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** PipeGame's rules, played on the shipped levels from a fresh start. */
public class PipeGameTest {
    /**
     * Short names for key sequences passed to walk.
     */
    private static final int U = Phone.UP, D = Phone.DOWN, L = Phone.LEFT, R = Phone.RIGHT;

    @Before
    public void freshStart() throws Exception {
        // Every test starts from a fresh suite at the main menu.
        Phone.menu();
    }

    private static Vector<?> bar() throws Exception {
        // The bar is itemQueue, which holds the codes of the parts picked up.
        return (Vector<?>) Phone.pg("itemQueue");
    }

    private static int flow(int row, int col) throws Exception {
        return Phone.cell("flowState", row, col);
    }

    private static boolean at(int row, int col) throws Exception {
        return Phone.player()[0] == row && Phone.player()[1] == col;
    }

    private static void aim(int row, int col, boolean canPlace) throws Exception {
        // Target and canPlace are updated by the game, so the three are waited on together.
        Phone.waitFor(() -> (Integer) Phone.pg("targetRow") == row && (Integer) Phone.pg("targetCol") == col
                && (Boolean) Phone.pg("canPlace") == canPlace);
    }

    /** Opens the bar with 0, takes the first part with select and aims at the player's cell. */
    private static void takeFirstPart() throws Exception {
        Phone.key('0');
        // State 1 means the bar is open, and select takes its first part into state 2.
        assertEquals(1, Phone.pg("state"));
        Phone.key(Phone.SELECT);
        assertEquals(2, Phone.pg("state"));
    }

    @Test
    public void wallsStopThePlayerAndPartsGoIntoTheBar() throws Exception {
        Phone.play(0);
        // From the start at row 1, column 1, UP and LEFT meet the border walls and only RIGHT
        // moves.
        Phone.walk(U, L, R); // the ring's walls refuse the first two moves
        Phone.waitFor(() -> at(1, 2));
        Phone.walk(R, R, R);
        // Stepping onto 1,5 puts part 0 into the bar and clears the cell's pipe flag.
        Phone.waitFor(() -> at(1, 5) && bar().size() == 1);
        assertEquals(0, bar().get(0));
        assertEquals(0, Phone.cell("pipes", 1, 5));
    }

    @Test
    public void aPartIsLaidOnAFreeCellAsASourceWhoseFlowRunsToTheWall() throws Exception {
        Phone.play(0);
        // The same four moves as the previous test reach the part at 1,5.
        Phone.walk(R, R, R, R);
        Phone.waitFor(() -> bar().size() == 1);
        takeFirstPart();
        // In state 2 the arrows move the aim, not the player, so this DOWN aims at 2,5.
        Phone.walk(D);
        aim(2, 5, true);
        Phone.walk(U);
        aim(1, 5, false); // never on the player's own cell
        // Select on the player's own cell lays nothing, so the state and the bar are unchanged.
        Phone.key(Phone.SELECT);
        assertEquals(2, Phone.pg("state"));
        assertEquals(1, bar().size());

        Phone.walk(D);
        aim(2, 5, true);
        Phone.key(Phone.SELECT);
        assertEquals(0, Phone.pg("state"));
        assertEquals(0, bar().size());
        // Part 0 is laid as pipe 1, and its flow runs right from 2,6 to 2,9 but never left.
        assertEquals(1, Phone.cell("pipes", 2, 5));
        Phone.waitFor(() -> flow(2, 6) == 1 && flow(2, 9) == 1);
        assertEquals(0, flow(2, 4));

        Phone.walk(D, L); // the laid pipe stops the player
        Phone.waitFor(() -> at(1, 4));
    }

    @Test
    public void aTurnPartTurnsASourceAndItsFlow() throws Exception {
        Phone.play(11);
        // Level 12 already has flow 2 at 4,3.
        assertEquals(2, flow(4, 3));
        Phone.walk(D, D, R);
        Phone.waitFor(() -> bar().size() == 1);
        // Here the picked-up part is code 7.
        assertEquals(7, bar().get(0));
        takeFirstPart();
        Phone.walk(D, D, R);
        aim(5, 3, true);
        Phone.key(Phone.SELECT);
        assertEquals(1, Phone.cell("pipes", 5, 3));
        // After laying at 5,3, a flow runs right from 5,4 and the old flow at 4,3 is gone.
        Phone.waitFor(() -> flow(5, 4) == 1 && flow(4, 3) == 0);
    }

    @Test
    public void cornersTurnFlows() throws Exception {
        Phone.load(4); // a flow to the right meets a corner 5 and turns up into a wall
        assertEquals(1, flow(5, 4));
        assertEquals(2, flow(4, 5));
        assertEquals(0, flow(5, 6));
        Phone.load(5); // a flow down meets a corner 6 and turns right
        assertEquals(2, flow(4, 4));
        assertEquals(1, flow(5, 7));
        assertEquals(0, flow(6, 4));
    }

    @Test
    public void aFlowMakesALeakyPipeLeakSpreadAndVanish() throws Exception {
        Phone.load(6);
        // The leak starts at the leaky pipe's cell, reaches the diagonal cell 2,2, and the pipe is
        // then removed.
        Phone.waitFor(() -> Phone.cell("leakState", 3, 3) > 0);
        Phone.waitFor(() -> Phone.cell("leakState", 2, 2) > 0);
        Phone.waitFor(() -> Phone.cell("pipes", 3, 3) == 0);
    }

    @Test
    public void iceFreezesThePlayerWithNoThawPartAndAKeyRetries() throws Exception {
        Phone.play(2);
        Phone.walk(R, R, D);
        // Stepping onto ice with no thaw part ends the game in state 4 with mode 2.
        Phone.waitFor(() -> (Integer) Phone.pg("gameState") == 4);
        assertEquals(2, Phone.pg("mode"));
        Phone.paint();
        // SELECT retries the same level, index 2, from its intro.
        Phone.keyOpensALevel(Phone.SELECT);
        assertEquals(2, Phone.get("LevelSelectScreen2", "levelIndex"));
        assertEquals(0, Phone.pg("gameState"));
    }

    @Test
    public void aThawPartFreesAFrozenPlayer() throws Exception {
        Phone.play(8);
        // This route ends on the part, and the three LEFT moves then reach ice: mode 2 while the
        // game stays in state 1.
        Phone.walk(D, D, D, D, D, D, D, R, R, R, R, R, U, U, U, L);
        Phone.waitFor(() -> bar().size() == 1);
        Phone.walk(L, L, L);
        Phone.waitFor(() -> (Integer) Phone.pg("mode") == 2);
        assertEquals(1, Phone.pg("gameState"));
        takeFirstPart();
        // The thaw is laid on 5,2 with no aiming moves, and mode goes back to 1 so the player can
        // move again.
        aim(5, 2, true);
        Phone.key(Phone.SELECT);
        assertEquals(1, Phone.pg("mode"));
        Phone.walk(R);
        Phone.waitFor(() -> at(5, 3));
        assertEquals(1, Phone.pg("gameState"));
    }

    @Test
    public void aFlowBurnsThePlayer() throws Exception {
        Phone.play(1);
        Phone.walk(D, D, R, D);
        // The fourth move goes into a flow, and the game ends in state 3.
        Phone.waitFor(() -> (Integer) Phone.pg("gameState") == 3);
        Phone.paint();
    }

    @Test
    public void aShieldCarriesThePlayerIntoAFlow() throws Exception {
        Phone.play(9);
        Phone.walk(R, R, R, R, R, D);
        Phone.waitFor(() -> bar().size() == 1);
        takeFirstPart();
        aim(2, 6, true);
        // Laying the shield sets mode 1. Two DOWN moves cross the flow to 4,6, where the mode
        // falls back to 0, and the game carries on in state 1.
        Phone.key(Phone.SELECT);
        assertEquals(1, Phone.pg("mode"));
        Phone.walk(D, D);
        Phone.waitFor(() -> at(4, 6) && (Integer) Phone.pg("mode") == 0);
        Phone.walk(D);
        Phone.waitFor(() -> at(5, 6));
        assertEquals(1, Phone.pg("gameState"));
    }

    @Test
    public void pauseHoldsTheClockAndQuitGoesToTheMenu() throws Exception {
        Phone.play(0);
        // The right soft key pauses the game in state 6.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.pg("gameState"));
        Phone.paint();
        Object shown = Phone.pg("timeText");
        Thread.sleep(1000); // the span the game stays paused
        // The shown time does not change while paused.
        assertEquals(shown, Phone.pg("timeText"));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, Phone.pg("gameState"));
        assertTrue((Long) Phone.pg("elapsedTime") >= 1000);

        // Two right soft keys pause the game and then quit, and gameThread is cleared once the
        // game is left.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.screen().equals("MainMenuScreen"));
        assertNull(Phone.pg("gameThread"));
    }

    @Test
    public void keysOneThreeSevenAndStarScrollTheView() throws Exception {
        // Level 24 is wider and taller than the view. 3 scrolls x by 16, * scrolls y by 16, and 1
        // and 7 undo both, while the player stays at 1,1.
        Phone.play(23);
        Phone.walk('3');
        Phone.waitFor(() -> (Integer) Phone.pg("scrollX") == 16);
        Phone.walk('*');
        Phone.waitFor(() -> (Integer) Phone.pg("scrollY") == 16);
        Phone.walk('1', '7');
        Phone.waitFor(() -> (Integer) Phone.pg("scrollX") == 0 && (Integer) Phone.pg("scrollY") == 0);
        assertArrayEquals(new int[] {1, 1}, Phone.player());
    }
}

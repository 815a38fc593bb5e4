/*
 * Loads shipped levels through Phone.load and reads the static board arrays that
 * LevelSelectScreen2 fills, along with PipeGame's flowState. The first test pins known cells of
 * levels 1, 2, 5 and 7 to check how file values are placed and remapped. The second checks, for
 * all 25 levels, that the border is walls without pipes and that a breadth-first search from the
 * player over free cells reaches an exit tile.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;

import org.junit.Test;

/** LevelSelectScreen2.loadLevel on the shipped levels, and what every level needs to be won. */
public class LevelsTest {

    private static byte[][] tiles() throws Exception {
        // Reads the static array as it is right now, so call it after each load.
        return (byte[][]) Phone.get("LevelSelectScreen2", "levelTiles");
    }

    private static byte[][] flags() throws Exception {
        return (byte[][]) Phone.get("LevelSelectScreen2", "levelFlags");
    }

    @Test
    public void aLevelFileIsTurnedIntoTheBoardAndItsFlagsRemapped() throws Exception {
        Phone.menu();
        // Index 0 is level 1.
        Phone.load(0);
        // The board has 12 rows of 11 columns.
        assertEquals(12, tiles().length);
        assertEquals(11, tiles()[0].length);
        assertArrayEquals(new byte[] {1, 1}, (byte[]) Phone.get("LevelSelectScreen2", "levelHeader"));
        assertEquals(5, tiles()[1][9]); // the exit, at file x 1, y 1
        // Row 0 is border, and 2 is the wall value the ring test below requires there.
        assertEquals(2, tiles()[0][5]);
        assertEquals(21, flags()[1][5]); // file flag 22
        Phone.load(1);
        assertEquals(1, flags()[4][1]); // file flag 2: a source heading right
        Phone.load(4);
        assertEquals(5, flags()[5][5]); // file flag 6
        Phone.load(6);
        assertEquals(3, flags()[3][11]); // file flag 4: a source heading left
        assertEquals(7, flags()[3][3]); // kept as read
    }

    @Test
    public void everyLevelIsRingedByWallsAndItsExitCanBeReached() throws Exception {
        Phone.menu();
        // The level indices 0 to 24 cover all 25 levels.
        for (int level = 0; level < 25; level++) {
            Phone.load(level);
            // flowState is read after load has waited for needRebuild to clear, so the opening
            // flows are already laid.
            byte[][] terrain = tiles(), pipes = flags(), flow = (byte[][]) Phone.pg("flowState");
            int rows = terrain.length, cols = terrain[0].length;
            String name = "level " + (level + 1);
            assertTrue(name, rows >= 12 && cols >= 11);
            // seen first marks blocked cells, then also the cells the search has visited.
            boolean[][] seen = new boolean[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Border cells must be wall tiles, value 2, with no pipe flag.
                    if (r == 0 || c == 0 || r == rows - 1 || c == cols - 1) {
                        assertTrue(name, terrain[r][c] == 2 && pipes[r][c] == 0);
                    }
                    boolean leaking = false;
                    // The bounds in the loop condition skip border cells, so neighbour indices
                    // stay inside the board.
                    for (int dr = -1; dr <= 1 && r > 0 && c > 0 && r < rows - 1 && c < cols - 1; dr++) {
                        for (int dc = -1; dc <= 1; dc++) {
                            // A cell is blocked when it or any of its eight neighbours holds flag
                            // 7 with flow on it.
                            leaking |= pipes[r + dr][c + dc] == 7 && flow[r + dr][c + dc] > 0;
                        }
                    }
                    // walls, ice, laid pipes, flows and leaks are no way through
                    seen[r][c] = terrain[r][c] == 2 || terrain[r][c] == 3 || terrain[r][c] == 4
                            || (pipes[r][c] >= 1 && pipes[r][c] <= 7) || flow[r][c] > 0 || leaking;
                }
            }
            int[] start = Phone.player();
            // The player must start on floor, tile 1, that is not blocked.
            assertTrue(name, terrain[start[0]][start[1]] == 1 && !seen[start[0]][start[1]]);
            ArrayDeque<int[]> todo = new ArrayDeque<>();
            todo.add(start);
            boolean won = false;
            while (!todo.isEmpty()) {
                int[] p = todo.poll();
                // Tile 5 is the exit.
                won |= terrain[p[0]][p[1]] == 5;
                // Every neighbour is in range, because border cells are walls and so already
                // marked seen, which means they are never queued.
                int[][] steps = {{p[0] + 1, p[1]}, {p[0] - 1, p[1]}, {p[0], p[1] + 1}, {p[0], p[1] - 1}};
                for (int[] q : steps) {
                    if (!seen[q[0]][q[1]]) {
                        seen[q[0]][q[1]] = true;
                        todo.add(q);
                    }
                }
            }
            // The level fails unless the search reached an exit.
            assertTrue(name, won);
        }
    }
}

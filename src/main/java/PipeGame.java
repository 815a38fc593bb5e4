/*
 * Runs one level of a grid puzzle in which a figure walks the map, picks up items into an 11-slot
 * bar and spends them to place, turn or trigger pipes; the flows these pipes trace, and the leaks
 * that follow, can end the level. The constructor takes the level grids and start cell from
 * LevelSelectScreen2, picks a random colour theme and level name, loads the tile images and starts
 * a worker thread. That worker's run loop is paced at 150 ms. Each frame it takes the keys queued
 * by keyPressed, moves the figure or the placement target, retraces flows when flagged, steps the
 * leaks and repaints. All game data lives in static fields shared by the key-event thread, the
 * worker and paint, and gameState selects both the overlay paint draws and what keyPressed does
 * with the next key.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PipeGame extends BaseScreen implements Runnable 
{
    /**
     * Holds movement codes 1..8 waiting for the worker, plus code 0; queueKey drops new codes once
     * ten are pending.
     */
    private static java.util.Vector keyQueue;
    /**
     * Holds the last code queued, and keyReleased clears it to 0. When the queue is empty,
     * processInput reuses this value, so a held key repeats every frame and a release yields code
     * 0, which stops movement.
     */
    private static int lastKey;
	/**
	 * Terrain codes 1..5 index this list minus one; only the first two images get the colour
	 * suffix in the constructor.
	 */
	private static final String[] terrainNames = new String[] {"b01", "b02", "b03", "b04", "b05"};
	private static final Image[] terrainImages = new Image[terrainNames.length];
	/**
	 * Pipe codes 1..7 draw pipeImages[code - 1].
	 */
	private static final String[] pipeNames = new String[] {"c01", "c02", "c03", "c04", "c05", "c06", "c07"};
	private static final Image[] pipeImages = new Image[pipeNames.length];
	/**
	 * A map code above 20 draws itemImages[code - 21], and bar entries hold that same 0..10 index.
	 */
	private static final String[] itemNames = new String[] {"c21", "c22", "c23", "c24", "c25", "c26", "c27", "c28", "c29", "c30", "c31"};
	private static final Image[] itemImages = new Image[itemNames.length];
	/**
	 * Indexed by the values stored in animationFrames.
	 */
	private static final String[] playerNames = new String[] {"f01","f02","f03","f04","f05","f06","f07","f08","f09","f10"};
	private static final Image[] playerImages = new Image[playerNames.length];         
	/**
	 * Only the first image is drawn, once for each empty bar slot.
	 */
	private static final String[] barNames = new String[] {"g01", "g02"};
	private static final Image[] barImages = new Image[barNames.length];
	/**
	 * Indexed by selectedIndex to show the chosen item at the placement target.
	 */
	private static final String[] markerNames = new String[] {"h01", "h02", "h03", "h04", "h05", "h06", "h07", "h08", "h09", "h10", "h11"};
	private static final Image[] markerImages = new Image[markerNames.length];
	/**
	 * Drawn over the target marker while canPlace is false.
	 */
	private static Image cursorImage;
    /**
     * Leak overlays, chosen by leak stage through leakSteps.
     */
    private static final String[] effectNames = new String[] {"e09", "e10", "e20", "e30", "e40"};
    private static final Image[] effectImages = new Image[effectNames.length];
	private static Image pauseIcon;
	/**
	 * The first three are start-screen backgrounds chosen by backgroundNumber 1..3; the fourth
	 * backs the level-won box.
	 */
	private static final String[] backgroundNames = new String[] {"m1", "m2", "m3", "m4"};
	private static Image startImage;
	private static Image winImage;
	private static Image gameWinImage;

	/**
	 * Terrain code for each [row][col]. Code 1 accepts new pipes, 2 blocks walking and ends a
	 * traced flow, 3 and 4 call enterFailure when stepped on, and 5 completes the level. This is
	 * the same array object as LevelSelectScreen2.levelTiles.
	 */
	private static byte[][] terrain;
	/**
	 * Object code for each [row][col]: 0 is empty, 1..4 are flow sources, 5 and 6 are turns, 7 is
	 * a pipe that can be set leaking, and codes above 20 are collectable items. This is the same
	 * array object as LevelSelectScreen2.levelFlags, so pickups and placements write into it.
	 */
	private static byte[][] pipes;
	private static int rows;
	private static int cols;
	private static final java.util.Random random = new java.util.Random();
	/**
	 * Time of the last blink flip.
	 */
	private static long blinkTime;
	private static boolean blinkOn = true;
	/**
	 * Decremented by moveCursor while gameState is 7; when it reaches zero, play returns to
	 * gameState 1.
	 */
	private static int counter;
	private static MainMidlet midlet;
	/**
	 * Flow for each cell: 0 none, 1 horizontal, 2 vertical, 3 both. markFlow sets it, and paint
	 * and moveCursor read it.
	 */
	private static byte[][] flowState;
	/**
	 * Leak stage for each cell: 0 is idle and 1..5 are shown. Past 5, updateLeaks resets the cell
	 * and clears its pipe.
	 */
	private static byte[][] leakState;
	/**
	 * Maps stages 1..5 to an effect image number, and its length is the last stage.
	 */
	private static final byte[] leakSteps = new byte[] {1, 2, 3, 4, 5};
	/**
	 * Bar contents as Integer item indices 0..10, in pickup order; paint shows the first 11.
	 */
	private static java.util.Vector itemQueue;
	/**
	 * Bar slot under the highlight while the bar is open; it wraps over 0..10.
	 */
	private static int cursorIndex;
	/**
	 * Item index taken from the bar. It drives applyAction, the target marker and the canPlace
	 * rules.
	 */
	private static int selectedIndex;
	/**
	 * Whether FIRE at the target spends the item; updateSelection recomputes it on every frame in
	 * state 2.
	 */
	private static boolean canPlace;
	/**
	 * UI mode: 0 moves the figure, 1 browses the bar, 2 moves the placement target. Only setState
	 * changes it.
	 */
	private static int state;
	/**
	 * Screen phase, read across threads. 0 shows the start text, 1 is play, 2 shows the level-won
	 * box, 3 and 4 show loss texts and restart the level on a key, 5 follows the last level, 6 is
	 * paused, 7 is play with a countdown, and 8 shows demoText.
	 */
	public static volatile int gameState;
	/**
	 * Phase saved on pausing and restored on resume.
	 */
	private static int savedState;
	/**
	 * The two colours alternated by blinkOn; flow lines are drawn in the current one.
	 */
	private static int[] colors;
	private static String levelName;
	/**
	 * Wrapped lines of levelName, with the first line overwritten by the level label.
	 */
	private static String[] levelText;
	/**
	 * Value 1..3, used to choose the start background.
	 */
	private static int backgroundNumber;
	/**
	 * Set when action 9 returns mode 2 to mode 1. While it is set, stepping on terrain 3 or 4 does
	 * not call enterFailure; any direction clears it.
	 */
	private static boolean blocked;
	/**
	 * Frames after a mode 1 reset during which a flow under the figure does not trigger
	 * enterFinished; any direction clears it.
	 */
	private static byte cooldown;
	
	/**
	 * Set whenever pipes change; run then calls rebuildFlows once.
	 */
	private static boolean needRebuild;
	/**
	 * Set together with needRebuild to ask run for one updateLeaks pass.
	 */
	private static boolean needUpdate;
	/**
	 * Set by updateLeaks while any leak is showing, so run keeps stepping leaks on every frame.
	 */
	private static boolean animating;
	
    /**
     * The current worker. run loops only while it is the value of this field, so replacing or
     * nulling the field ends the old loop after its frame.
     */
    private static volatile Thread gameThread = null;
    /**
     * The moment play began.
     */
    private static long startTime;
    /**
     * During play this sums the paused time; on reaching the goal, moveCursor overwrites it with
     * the play time.
     */
    private static long elapsedTime;
    private static long pauseStart;
    private static String timeText;
    private static int frameCount;
    private static long fpsWindowStart;
    /**
     * Set true each time this screen hands control to another screen through the midlet.
     */
    public static boolean ended;
    public static volatile boolean paused;
    /**
     * Result of SaveStore.saveTime; it picks the mgWin4 or the mgWin5 line.
     */
    public static boolean newRecord;
    /**
     * centerView acts only while this is true. Scroll keys clear it so a manual scroll is not
     * undone, and direction keys and FIRE set it again.
     */
    public static boolean cursorMoved;
    /**
     * One list of playerImages indices for each mode. Modes 0..2 loop their lists; mode 3 holds on
     * its last entry, image 9.
     */
    private static final int[][] animationFrames = new int[][] {{0, 1, 2, 1}, {3, 4, 5, 4}, {6}, {7, 7, 7, 8, 8, 8, 9}};
    private static int playerCol;
    private static int playerRow;
    /**
     * Mode 0..3 picks the row of animationFrames; modes 2 and 3 freeze movement in moveCursor.
     */
    private static int mode;
    private static int frameIndex;
    /**
     * Placement target in state 2; FIRE on the bar starts it at the figure's cell.
     */
    private static int targetCol;
    private static int targetRow;
    /**
     * Step direction from the last processed key, kept until code 0 clears it.
     */
    private static int dy;
    private static int dx;
    /**
     * Pixel offset of the view, always a multiple of 16 and clamped so the board shows at most 176
     * by 188 px of map.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Whether the map reaches the view width or height; centerView leaves an axis alone when it
     * does not.
     */
    private static boolean scrollableX;
    private static boolean scrollableY;

	/**
	 * Must run after LevelSelectScreen2 has filled levelTiles, levelFlags and levelHeader, because
	 * it reads their sizes and contents directly.
	 */
	public PipeGame(MainMidlet midlet)
	{
        this.midlet = midlet;
        this.rows = LevelSelectScreen2.levelTiles.length;
        this.cols = LevelSelectScreen2.levelTiles[0].length;
        this.flowState = new byte[rows][cols];
        this.leakState = new byte[rows][cols];
        this.itemQueue = new Vector();
        this.keyQueue = new java.util.Vector();
        // The board is 176 px wide and 188 px tall, above a 16 px item bar. For example, 11
        // columns give exactly 176 px, which counts as scrollable but with a maximum offset of 0.
        this.scrollableX = this.cols * 16 >= 176;
        this.scrollableY = this.rows * 16 >= 188;
        this.cursorIndex = 0;
        this.needRebuild = true;
        this.needUpdate = true;
        this.animating = false;
        this.terrain = LevelSelectScreen2.levelTiles;
        
        this.pipes = LevelSelectScreen2.levelFlags;
        // levelHeader holds the start column first, then the start row.
        this.playerCol = LevelSelectScreen2.levelHeader[0];
        this.playerRow = LevelSelectScreen2.levelHeader[1];
        this.dx = 0;
        this.dy = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        resetMode();
        setState(0);
        gameState = 0;
        levelName = "";
        // levelType 1..3 and levelId 1..2 build the name key; for example, 2 and 1 give
        // "levelName21".
        int levelType = Math.abs(random.nextInt()) % 3 + 1;
        int levelId = Math.abs(random.nextInt()) % 2 + 1;
        backgroundNumber = levelType;
        // themeIndex is 1 only for type 3 and 2 otherwise; it is the suffix of the item and bar
        // images.
        int themeIndex = levelType > 2? 1 : 2;
        // Swaps 1 and 3, so type 1 uses palette 3, type 3 uses palette 1 and type 2 keeps 2.
        // Palette 3 is the only one with a different second colour.
        int colorIndex = levelType;
        if(colorIndex == 1) {
            colorIndex = 3;
        } else if(colorIndex == 3) {
            colorIndex = 1;
        }
        
        switch (colorIndex) {
            default: colors = (new int[] {
                    0xff0000, 0xffff00
                }); break;
            case 1: colors = (new int[] {
                    0xff0000, 0xffff00
                }); break;
            case 2: colors = (new int[] {
                    0xff0000, 0xffff00
                }); break;
            case 3: colors = (new int[] {
                    0xff0000, 0xff
                }); break;
        }
        levelName = TextTable.instance.get((new StringBuffer()).append("levelName").append(levelType).append(levelId).toString());
        
        levelText = SaveStore.wrapText(levelName, 172, GameConfig.smallFont, true);
        // Overwrites the first wrapped line with the level label and the 1-based level number; for
        // example, levelIndex 4 shows 5.
        levelText[0] = (new StringBuffer()).append(TextTable.instance.get("mgLevel")).append(" ").append(LevelSelectScreen2.levelIndex + 1).toString();
        this.fpsWindowStart = System.currentTimeMillis();
        this.blinkTime = System.currentTimeMillis();
        this.frameCount = 0;
        
        // Only terrain codes 1 and 2 have per-palette images, named like b01_3.png.
        for(int i=0; i<PipeGame.terrainNames.length; i++) {
        	if(i < 2)
        		terrainImages[i] = ImageCache.getImage("/Image/16_16/" + terrainNames[i] + "_" + colorIndex + ".png");
        	else
        		terrainImages[i] = ImageCache.getImage("/Image/16_16/" + terrainNames[i] + ".png");
        }
        for(int i=0; i<PipeGame.pipeNames.length; i++)
        	PipeGame.pipeImages[i] = ImageCache.getImage("/Image/16_16/" + pipeNames[i] + ".png");

        for(int i=0; i<PipeGame.itemNames.length; i++)
        	PipeGame.itemImages[i] = ImageCache.getImage("/Image/16_16/" + itemNames[i]  + "_" + themeIndex + ".png");
        
        for(int i=0; i<PipeGame.playerNames.length; i++)
        	PipeGame.playerImages[i] = ImageCache.getImage("/Image/16_16/" + playerNames[i] + ".png");
        
        for(int i=0; i<PipeGame.barNames.length; i++)
        	PipeGame.barImages[i] = ImageCache.getImage("/Image/16_16/" + barNames[i] + "_" + themeIndex + ".png");
        
        for(int i=0; i<PipeGame.markerNames.length; i++)
        	PipeGame.markerImages[i] = ImageCache.getImage("/Image/16_16/" + markerNames[i] + ".png");
        
        cursorImage = ImageCache.getImage("/Image/16_16/h99.png");
        
        for(int i=0; i<PipeGame.effectNames.length; i++)
        	PipeGame.effectImages[i] = ImageCache.getImage("/Image/16_16/" + effectNames[i] + ".png");
        
        pauseIcon = ImageCache.getImage("/Image/16_16/s01.png");
        
        // If loading fails, startImage keeps its previous value and the start box is drawn with
        // it.
        try {
        	startImage = Image.createImage("/Image/176_204/" + backgroundNames[this.backgroundNumber-1] + ".png");
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        this.elapsedTime = 0L;
        this.ended = false;
        this.cursorMoved = true;
        // The worker begins in phase 0 and repaints the start box until a key sets phase 1.
        startThread();
    }
	
    /**
     * Pads minutes and seconds to two digits each. For example, 125000 ms gives 2 minutes and 125
     * % 60 = 5 seconds, "02:05". Minutes past 99 print in full.
     */
    public static final String formatTime(long time)
    {
        StringBuffer stringbuffer = new StringBuffer();
        long part;
        if((part = time / 60000L) < 10L)
            stringbuffer.append("0");
        stringbuffer.append(part).append(":");
        if((part = time / 1000L % 60L) < 10L)
            stringbuffer.append("0");
        stringbuffer.append(part);
        return new String(stringbuffer);
    }
	
    /**
     * Merges one step into a cell: dy 0 adds the horizontal direction and any other dy adds the
     * vertical one. 0 becomes 1 or 2, the other single direction becomes 3, and 3 never changes.
     * For example, a cell crossed horizontally and then vertically goes 0, 1, 3.
     */
    private static void markFlow(int row, int col, int dy)
    {
        if(flowState[row][col] == 3)
            return;
        if(dy == 0)
        {
            if(flowState[row][col] == 0)
                flowState[row][col] = 1;
            else
            if(flowState[row][col] == 2)
                flowState[row][col] = 3;
        } else
        {
            if(flowState[row][col] == 0)
            {
                flowState[row][col] = 2;
                return;
            }
            if(flowState[row][col] == 1)
                flowState[row][col] = 3;
        }
    }
	
    /**
     * Keys 5..8 scroll 16 px. The lower clamp runs last, so on a map narrower than 176 px the
     * offset stays at zero.
     */
    private static void scrollBy(int key)
    {
        if(key == 5)
            scrollX -= 16;
        else
	    if(key == 6)
            scrollX += 16;
        else
	    if(key == 7)
            scrollY -= 16;
        else
	    if(key == 8)
            scrollY += 16;
        // For example, 20 columns make 320 px, so scrollX is capped at 320 - 176 = 144.
        if(cols * 16 - scrollX < 176)
            scrollX = cols * 16 - 176;
        if(scrollX < 0)
            scrollX = 0;
        if(rows * 16 - scrollY < 188)
            scrollY = rows * 16 - 188;
        if(scrollY < 0)
            scrollY = 0;
    }
	
	/**
	 * Puts the cell 96 px from the left and 110 px from the top of the view, then clamps to the
	 * map; for example, column 10 gives 160 - 96 = 64. After a scroll key this does nothing until
	 * a direction or FIRE sets cursorMoved again.
	 */
	private static void centerView(int col, int row)
    {
        if(cursorMoved) {
            if(scrollableX)
            {
                scrollX = 16 * col - 96;
                if(scrollX < 0)
                    scrollX = 0;
                if(cols * 16 - scrollX < 176)
                    scrollX = cols * 16 - 176;
            }
		    if(scrollableY)
            {
                scrollY = 16 * row - 110;
                if(scrollY < 0)
                    scrollY = 0;
                if(rows * 16 - scrollY < 188)
                    scrollY = rows * 16 - 188;
            }
        }
	}
	
	/**
	 * Returns the first bar position holding this item value, or -1.
	 */
	private static int indexOfItem(int item)
    {
        int i = -1;
        if(itemQueue.size() == 0)
            return -1;
        for(int j = 0; j < itemQueue.size(); j++)
            if(item == ((Integer)itemQueue.elementAt(j)).intValue())
            {
                i = j;
                break;
            }
        return i;
    }
	
	/**
	 * Turns map item codes 21..31 into bar indices 0..10 (code 21 becomes 0). The bar grows
	 * without a cap, although paint shows only 11 slots.
	 */
	private static void addItem(int tile)
    {
        itemQueue.addElement(new Integer(tile - 20 - 1));
    }
	
	/**
	 * Switches the UI mode and runs its entry step: 0 recentres on the figure, 1 opens the bar at
	 * slot 0, 2 recentres on the target. Values outside 0..2 throw IllegalArgumentException.
	 */
	private static void setState(int uiState)
    {
        if(uiState < 0 || uiState > 2)
        {
            throw new IllegalArgumentException("Incorrect game state!");
        } else
        {
            state = uiState;
            switch(state)
                {
                default:
                	break;
                case 0: 
                	centerView(playerCol, playerRow);
                	break;
                case 1:
                	cursorIndex = 0;
                	break;
                case 2: 
                	centerView(targetCol, targetRow);
                	break;
                }
            
            return;
        }
    }
	
    private void startThread()
    {
        // Clearing the field first makes any earlier worker fail its identity check and exit after
        // its current frame.
        stopThread();
        gameThread = new Thread(this);
        gameThread.start();
    }

	/**
	 * Runs after keyPressed has removed the spent item and returned to state 0. Indices 0..6 place
	 * pipe codes 1..7 on the target, 7 and 8 turn the pipe there, 9 acts on the figure or on a
	 * code-7 pipe, and 10 starts mode 1.
	 */
	private static void applyAction(int selectedIndex)
    {
        int tile = pipes[targetRow][targetCol];
        switch(selectedIndex)
        {
        default:
        	break;
            case 0:
            	pipes[targetRow][targetCol] = 1;
	            break;
            case 1:
            	pipes[targetRow][targetCol] = 2;
            	break;
            case 2:
            	pipes[targetRow][targetCol] = 3;
            	break;
            case 3:
            	pipes[targetRow][targetCol] = 4;
            	break;
            case 4:
            	pipes[targetRow][targetCol] = 5;
            	break;
            case 5:
            	pipes[targetRow][targetCol] = 6;
            	break;
            case 6:
            	pipes[targetRow][targetCol] = 7;
            	break;
            case 7:
                // Index 7 steps sources backwards, 4 to 3 to 2 to 1, with 1 wrapping to 4, and
                // swaps turn codes 5 and 6; any other code is written back unchanged.
                if(tile >= 1 && tile <= 4) {
                    tile--;
                    if(tile < 1)
                        tile = 4;
                } else if(tile == 5)
                    tile = 6;
                else
				if(tile == 6)
                    tile = 5;
                pipes[targetRow][targetCol] = (byte)tile;
                break;
            case 8:
                // Index 8 steps sources forwards, with 4 wrapping to 1, and also swaps 5 and 6.
                if(tile >= 1 && tile <= 4) {
                    tile++;
                    if(tile > 4)
                        tile = 1;
                } else if(tile == 5)
                    tile = 6;
                else
				if(tile == 6)
                    tile = 5;
                pipes[targetRow][targetCol] = (byte)tile;
                break;
            case 9:
	            // On the figure's own cell the result depends on mode: 0 goes to mode 3; 2 goes
	            // back to mode 1 with blocked set, so moveCursor skips enterFailure until a
	            // direction is pressed; 1 goes back to mode 0. On any other cell it starts a leak
	            // on a code-7 pipe.
	            if(targetCol == playerCol && targetRow == playerRow)
	                if(mode == 0) {
	                    enterFinished();
	                } else {
						if(mode == 2) {
		                    startPlaying();
		                    blocked = true;
		                    break;
		                	}
	                    	if(mode == 1) {
	                        resetMode();
	                        break;
	                    }
	                } else {
					if(tile == 7) {
		                    leakState[targetRow][targetCol] = 1;
		                    break;
		                }
	                }
	            	break;
	            case 10:
	                if(targetCol == playerCol && targetRow == playerRow && mode == 0) {
	                    startPlaying();
	                }
                	break;
        }
        // Every index except 10 flags a flow rebuild and a leak pass for the next frame.
        if(selectedIndex != 10 || selectedIndex == 9 && tile == 7)
        {
            needRebuild = true;
            needUpdate = true;
        }
    }
    private static void stopThread()
    {
        // Only clears the field; the worker notices at its next loop check.
        gameThread = null;
    }

    private void queueKey(int key)
    {
        // Records lastKey even when the queue is full, so a held key keeps repeating.
        lastKey = key;
        if(keyQueue.size() < 10)
            keyQueue.addElement(new Integer(key));
    }

	private static void advanceAnimation()
    {

        // Modes 0..2 loop their frame lists. Only mode 3 stops and changes gameState, unless the
        // level is already won.
        int frames[] = animationFrames[mode];
        // For example, mode 3 has 7 entries, so after index 6 frameIndex stays at 6 and gameState
        // becomes 3.
        if(++frameIndex > frames.length - 1)
            if(mode != 3) {
                frameIndex = 0;
            } else
            {
                frameIndex = frames.length - 1;
                if(gameState != 2 && gameState != 5)
                    gameState = 3;
            }
    }

    /**
     * Runs once per unpaused frame and acts only in phases 1 and 7. It takes one queued code per
     * frame, oldest first, or lastKey when nothing is pending. In states 0 and 2 the code sets the
     * direction or scrolls, and then moveCursor or updateSelection applies it. In state 1, codes 3
     * and 4 move the bar highlight.
     */
    private static void processInput()
    {
        int key;

        if(gameState != 1 && gameState != 7)
            return;
        if(keyQueue.size() == 0)
            key = lastKey;
        else
        {
            key = ((Integer)keyQueue.elementAt(0)).intValue();
            keyQueue.removeElementAt(0);
        }
        if(state == 0 || state == 2)
        {
        	// In phase 7 the direction is not changed, but the move below still runs with the
        	// previous dx and dy.
        	if(gameState != 7)
            switch(key)
            {
            case 0: 
            	dx = 0;
            	dy = 0;
            	break;
            case 1: 
            	dx = 0;
            	dy = -1;
            	cursorMoved = true;
            	break;
            case 2:
            	dx = 0;
            	dy = 1;
            	cursorMoved = true;
            	break;
            case 3:
            	dx = 1;
            	dy = 0;
            	cursorMoved = true;
            	break;
            case 4:
            	dx = -1;
            	dy = 0;
            	cursorMoved = true;
            	break;
            case 5: 
            case 6:
            case 7: 
            case 8: 
            	scrollBy(key);
                cursorMoved = false;
                break;
            }
            if(state == 0)
                moveCursor();
            else
                updateSelection();
        } else
        if(state == 1)
        {
            if(key == 3)
            {
                // Wraps over all 11 slots, empty ones included; FIRE on an empty slot closes the
                // bar.
                if(++cursorIndex > 10)
                    cursorIndex = 0;
            } else
            if(key == 4 && --cursorIndex < 0)
                cursorIndex = 10;
        }
    }

    /**
     * Moves the figure one cell per frame in the held direction and applies what the new cell
     * holds. A cell can be entered only if its terrain is not 2 and it holds no pipe code 1..7, so
     * items and empty cells are walkable.
     */
    private static void moveCursor()
    {

        byte tile;
        // The counter decrements on every call in phase 7, and this branch fires when it was 0
        // before the decrement.
        if(gameState == 7 && counter-- == 0)
        {
            gameState = 1;
            return;
        }
        if(gameState != 1 && gameState != 7)
            return;
        if(mode == 2 || mode == 3)
            return;
        // A fresh direction clears blocked and cooldown. With no direction the target cell is the
        // figure's own, so the cell checks below run again where it stands.
        if(dx != 0 || dy != 0)
        {
            blocked = false;
            cooldown = 0;
        }
        if(cooldown > 0)
            cooldown--;
        int col = playerCol + dx;
        int row = playerRow + dy;
        if(terrain[row][col] != 2 && (pipes[row][col] < 1 || pipes[row][col] > 7))
        {
            // The sound plays only when the figure actually changes cell.
            if(playerCol != col || playerRow != row)
                SoundManager.instance.play(3);
            playerCol = col;
            playerRow = row;
            centerView(playerCol, playerRow);
            if(terrain[playerRow][playerCol] == 5) {
	            // Before this line elapsedTime holds the summed pause time, so the result is the
	            // play time. For example, 90000 ms since the start with 5000 ms paused gives
	            // 85000.
	            elapsedTime = System.currentTimeMillis() - startTime - elapsedTime;
	            // Progress is stored with 1-based level numbers.
	            newRecord = SaveStore.saveTime(LevelSelectScreen2.levelIndex + 1, elapsedTime);
	            SaveStore.setPassedLevel((byte)(LevelSelectScreen2.levelIndex + 1));
                // On the last level the worker stops and the midlet shows the ending instead of
                // the level-won box.
                if(LevelSelectScreen2.levelIndex == LevelSelectScreen2.levelCount - 1)
                {
                    stopThread();
                    gameState = 5;
                    ended = true;
                    SoundManager.instance.play(1);
                    midlet.showEnding();
                    return;
                }
                
	            try {
	            	winImage = Image.createImage("/Image/176_204/" + backgroundNames[3] + ".png");
	            } catch(Exception e) {
	            	e.printStackTrace();
	            }
	            
                gameState = 2;
                SoundManager.instance.play(2);
            }
            // When the figure stands in a flow, mode 0 enters mode 3 unless the cooldown is
            // running, and mode 1 drops to mode 0 with 10 frames of cooldown. The terrain and item
            // checks are skipped on flow cells.
            if(flowState[playerRow][playerCol] > 0) {
                if(mode == 0) {
                    if(cooldown == 0)
                        enterFinished();
                } else
				if(mode == 1) {
                    resetMode();
                    cooldown = 10;
                }
            } else if(terrain[playerRow][playerCol] >= 3 && terrain[playerRow][playerCol] <= 4) {
                if(!blocked)
                    enterFailure();
            } else
            if((tile = pipes[playerRow][playerCol]) > 20)
            {
                pipes[playerRow][playerCol] = 0;
                addItem(tile);
            }
        }
    }
	
	
    /**
     * Moves the target one cell, ignoring steps off the map, and recentres on it. It then sets
     * canPlace by item kind: new pipes need an empty terrain-1 cell that is not the figure's,
     * turns need pipe code 1..6, and indices 9 and 10 need a code-7 pipe or the figure's cell.
     */
    private static void updateSelection()
    {
        int x = targetCol + dx;
        int y = targetRow + dy;
        if(x < 0 || x > cols - 1 || y < 0 || y > rows - 1)
            return;
        targetCol = x;
        targetRow = y;
        centerView(targetCol, targetRow);
        if(selectedIndex >= 0 && selectedIndex <= 6)
        {
            if(pipes[targetRow][targetCol] == 0 && terrain[targetRow][targetCol] == 1)
            {
                if(targetRow == playerRow && targetCol == playerCol)
                    canPlace = false;
                else
                    canPlace = true;
            } else
            {
                canPlace = false;
            }
        } else
        if(selectedIndex == 7 || selectedIndex == 8)
        {
            if(pipes[targetRow][targetCol] >= 1 && pipes[targetRow][targetCol] <= 6)
                canPlace = true;
            else
                canPlace = false;
        } else
        if(selectedIndex == 9 || selectedIndex == 10)
        {
            if(pipes[targetRow][targetCol] == 7 || targetRow == playerRow && targetCol == playerCol)
                canPlace = true;
            else
                canPlace = false;
        }
    }
	
	
    /**
     * Rebuilds flowState from scratch by tracing every source pipe (tiles 1..4). Its locals dx and
     * dy shadow the statics of the same names, so the input direction stays untouched.
     */
    private static void rebuildFlows()
    {
        // A fresh array, so flows from removed pipes disappear.
        flowState = new byte[rows][cols];
        Vector sources = new Vector();

        for(byte row = 0; row < rows; row++)
        {
            for(byte col = 0; col < cols; col++)
            {
                byte tile;
                if((tile = pipes[row][col]) >= 1 && tile <= 4)
                    switch(tile)
                    {
                    // Each entry is {row, col, dy, dx}: code 1 heads right, 2 up, 3 left and 4
                    // down.
                    case 1: 
                        sources.addElement(new int[] {
                            row, col, 0, 1
                        });
                        break;

                    case 2: 
                        sources.addElement(new int[] {
                            row, col, -1, 0
                        });
                        break;

                    case 3: 
                        sources.addElement(new int[] {
                            row, col, 0, -1
                        });
                        break;

                    case 4: 
                        sources.addElement(new int[] {
                            row, col, 1, 0
                        });
                        break;
                    }
            }
        }
        for(int source = 0; source < sources.size(); source++)
        {
            // Tracing starts on the source cell without marking it; each later step moves one cell
            // and then marks it.
            boolean firstPass = true;
            int dx = ((int[])sources.elementAt(source))[3];
            int dy = ((int[])sources.elementAt(source))[2];
            int startCol = ((int[])sources.elementAt(source))[1];
            int startRow = ((int[])sources.elementAt(source))[0];
            int startDx = dx;
            int startDy = dy;
            int col = startCol;
            int row = startRow;
            byte nextTile = 0;
            while(true)
            {
                // back at the source heading the same way: stop on the second visit
                if((nextTile = pipes[row][col]) >= 1 && nextTile <= 4 && col == startCol && row == startRow && startDx == dx && startDy == dy && nextTile == pipes[startRow][startCol])
                {
                    if(!firstPass)
                        break;
                    firstPass = false;
                }
                // Terrain 2 ends the trace, after the step that entered it has already marked it.
                if(terrain[row][col] == 2)
                    break;
                // Code 5 turns right into up, up into right, left into down and down into left.
                // For example, heading right from (2,4) into a code 5 at (2,5) marks (2,5) as
                // horizontal, then (1,5) as vertical.
                if(nextTile == 5)
                {
                    if(dx == 1 && dy == 0)
                    {
                        dx = 0;
                        dy = -1;
                    } else
                    if(dx == 0 && dy == -1)
                    {
                        dx = 1;
                        dy = 0;
                    } else
                    if(dx == -1 && dy == 0)
                    {
                        dx = 0;
                        dy = 1;
                    } else
                    if(dx == 0 && dy == 1)
                    {
                        dx = -1;
                        dy = 0;
                    }
                    col += dx;
                    row += dy;
                    markFlow(row, col, dy);
                    continue;
                }
                // Code 6 turns right into down, up into left, left into up and down into right.
                if(nextTile == 6)
                {
                    if(dx == 1 && dy == 0)
                    {
                        dx = 0;
                        dy = 1;
                    } else
                    if(dx == 0 && dy == -1)
                    {
                        dx = -1;
                        dy = 0;
                    } else
                    if(dx == -1 && dy == 0)
                    {
                        dx = 0;
                        dy = -1;
                    } else
                    if(dx == 0 && dy == 1)
                    {
                        dx = 1;
                        dy = 0;
                    }
                    col += dx;
                    row += dy;
                    markFlow(row, col, dy);
                    continue;
                }
                // Every other cell, including other sources and code 7, passes the flow straight
                // on.
                col += dx;
                row += dy;
                markFlow(row, col, dy);
            }
        }
    }

    private static void resetMode()
    {
        // Back to mode 0, with its animation restarted from the first frame.
        mode = 0;
        frameIndex = 0;
    }

    /**
     * Runs on the event thread. The ending phases 2, 3, 4, 5 and 8 pass any key to the midlet, and
     * the soft keys pause, resume or quit. Direction and scroll keys are only queued for the
     * worker, while bar and placement choices are applied here at once.
     */
    public final void keyPressed(int keyCode)
    {
	    int keyType = MainMidlet.minisoyoKeyConvert(keyCode);
	    // While paused, only the two soft-key codes get through.
	    if(paused && keyType != -21 && keyType != -22 && gameState == 6)
	        return;
		if(gameState == 7)
            return;
        // Any key dismisses the start box and starts the clock.
        if(gameState == 0)
        {
            startImage = null;
            gameState = 1;
            startTime = System.currentTimeMillis();
            elapsedTime = 0L;
            timeText = formatTime(0L);
            return;
        }
        // Phases 3 and 4 reload the same level; phase 2 below loads the next one.
        if(gameState == 3 || gameState == 4) {
            stopThread();
            ended = true;
            midlet.showGame(LevelSelectScreen2.levelIndex);
        } else if(gameState == 5) {
            gameWinImage = null;
            stopThread();
            ended = true;
            midlet.showMenu();
        } else if(gameState == 2) {
            winImage = null;
            stopThread();
            ended = true;
            midlet.showGame(LevelSelectScreen2.levelIndex + 1);
        } else if(gameState == 8)
        {
            gameWinImage = null;
            startImage = null;
            winImage = null;
            stopThread();
            ended = true;
            midlet.showMenu();
        } else
        {
            // Codes 21/-21 and 22/-22 are the soft keys. 22 pauses; while paused, 22 quits to the
            // menu and 21 resumes.
            if((keyType == 21 || keyType == -21 || keyType == 22 || keyType == -22) && gameState != 0 && gameState != 2)
            {
                if(gameState != 6)
                {
               		if(keyType == 22 || keyType == -22)
	                {
	                    savedState = gameState;
	                    gameState = 6;
	                    pauseGame();
	                    repaint();
	                }
                } else
	                {
                	if(keyType == 22 || keyType == -22)
                	{
	                    SoundManager.instance.stopPlaying();
	                    gameWinImage = null;
                		startImage = null;
               			winImage = null;
	                    stopThread();
               			ended = true;
               			midlet.showMenu();
               		} else
                	if(keyType == 21 || keyType == -21)
                	{
	                    gameState = savedState;
	                    resumeGame();
                	}
                }
                return;
            }
            switch(keyType)
            {
           	// '*' scrolls down, '1' left, '3' right, '7' up, and '0' toggles the bar.
           	case KEY_STAR:
           		queueKey(8);
           		break;
            // '0' opens the bar from state 0, and from states 1 and 2 closes it without spending
            // anything.
            case KEY_NUM0:
                if(state == 0)
	                setState(1);
                else
				if(state == 1 || state == 2) {
                    setState(0);
                    break;
                }
               	break;
           	case KEY_NUM1:
           		queueKey(5);
           		break;
           	case KEY_NUM3:
           		queueKey(6);
           		break;
           	case KEY_NUM7:
           		queueKey(7);
           		break;
            default: 
               	break;
            }
            int gameAction = MainMidlet.minisoyoGameAction(keyType);
            switch(gameAction)
            {
            default: 
               	break;

            case UP: 
               	queueKey(1);
               	break;
            case RIGHT: 
               	queueKey(3);
               	break;
            case DOWN: 
               	queueKey(2);
               	break;
            case LEFT: 
               	queueKey(4);
               	break;
            // In state 1, FIRE picks the highlighted item and starts the target on the figure's
            // cell, or closes the bar on an empty slot. In state 2 it spends the item only if
            // canPlace is true.
            case FIRE: 
               	cursorMoved = true;
               	if(state == 1)
                {
                    if(cursorIndex >= itemQueue.size())
                        setState(0);
                    else
                    {
                        selectedIndex = ((Integer)itemQueue.elementAt(cursorIndex)).intValue();
                        targetCol = playerCol;
                        targetRow = playerRow;
                        setState(2);
                    }
                    
                } else
				if(state == 2 && canPlace)
                {
                    // cursorIndex cannot change in state 2, so it still names the selected item's
                    // slot. The item is removed and the view returned to the figure before
                    // applyAction reads the target.
                    itemQueue.removeElementAt(cursorIndex);
                    setState(0);
                    applyAction(selectedIndex);
                }
               	break;
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
    	// With the queue empty, processInput then reads code 0 and stops the figure.
    	lastKey = 0;
    }

    private static void startPlaying()
    {
        mode = 1;
        frameIndex = 0;
    }

    /**
     * Mode 2 freezes movement. If the bar holds no index-9 item, the level ends at once in phase
     * 4; otherwise action 9 on the figure can return it to mode 1.
     */
    private static void enterFailure()
    {
        mode = 2;
        frameIndex = 0;
        if(indexOfItem(9) == -1) {
	        gameState = 4;
            SoundManager.instance.play(5);
        }
    }

    /**
     * Mode 3 plays its closing frames, after which advanceAnimation sets phase 3.
     */
    private static void enterFinished()
    {
        mode = 3;
        frameIndex = 0;
        SoundManager.instance.play(4);
    }
	
	/**
	 * Advances every leak by one stage in row-major order. For a code-7 pipe reached by a flow,
	 * the stage is set to 1 and then goes 2 and 3; at 3 it spreads to all eight neighbours and
	 * goes on to 4 and 5. At 6 it resets to 0, the pipe is cleared and a flow rebuild is flagged.
	 */
	private static void updateLeaks()
    {
        animating = false;
        for(byte row = 0; row < rows; row++)
        {
            for(byte col = 0; col < cols; col++)
            {
                // A leak on the figure's cell sends it into mode 3 unless it is already there.
                if(leakState[row][col] > 0 && row == playerRow && col == playerCol && mode != 3)
                {
                    enterFinished();
                }
                if(pipes[row][col] == 7 && leakState[row][col] == leakSteps.length - 2)
                {
                    // Neighbours that come later in scan order are incremented in this same pass,
                    // so they start at stage 2.
                    for(byte dr = -1; dr <= 1; dr++)
                    {
                        for(byte dc = -1; dc <= 1; dc++)
                            if(leakState[row + dr][col + dc] == 0)
                                leakState[row + dr][col + dc] = 1;
                    }
                }
                if(leakState[row][col] > 0)
                    leakState[row][col]++;

                if(leakState[row][col] > leakSteps.length)
                {
                    leakState[row][col] = 0;
                    // Items, codes above 20, survive the reset; any other code in the cell becomes
                    // 0.
                    if(pipes[row][col] < 20)
                    {
                        pipes[row][col] = 0;
                        needRebuild = true;
                        needUpdate = true;
                    }
                } else
                if(leakState[row][col] > 0)
                    animating = true;

                // A flow reaching a code-7 pipe or a source pipe 1..4 starts a leak there, so such
                // a source is cleared about five frames later.
                if(flowState[row][col] > 0 && pipes[row][col] == 7 && leakState[row][col] == 0)
                {
                    animating = true;
                    leakState[row][col] = 1;
                }
                if(flowState[row][col] > 0 && leakState[row][col] == 0 && pipes[row][col] >= 1 && pipes[row][col] <= 4)
                {
                    animating = true;
                    leakState[row][col] = 1;
                }
            }
        }
    }
	
    public static void pauseGame()
    {
        // Records when the pause began so resumeGame can add its length to elapsedTime.
        paused = true;
        pauseStart = System.currentTimeMillis();
    }
	
    /**
     * When the platform does not double-buffer, everything is drawn into backBuffer and copied at
     * the end. The map and bar are drawn in every phase except 0, 2 and 5, which draw their own
     * screen content.
     */
    public final void paint(Graphics graphics)
    {
        Graphics g;
        if(!doubleBuffered)
        {
            g = backBuffer.getGraphics();
        } else
        {
            g = graphics;
        }
        // The colour set here is the one the flow lines use.
        if(blinkOn) {
            g.setColor(colors[0]);
        } else {
            g.setColor(colors[1]);
        }
        if(gameState != 0 && gameState != 2 && gameState != 5)
        {
            Image terrainImage = null;
            Image pipe = null;
            byte pipeType = 0;
            int terrainType = 0;
            // Cells are anchored at their bottom edge, so row r spans 16r - scrollY to 16(r+1) -
            // scrollY and matches the TOP-anchored target marker. For example, with scrollY 32,
            // row 2 covers 0..16.
            int y = 16 - scrollY;
            for(byte r = 0; r < rows; r++, y += 16)
            {
                int x = -scrollX;
	            for(byte c = 0; c < cols; c++, x += 16)
                {
	                // Skips cells lying wholly outside the 176 by 204 screen.
	                if(x + 16 - 1 < 0 || y + 16 - 1 < 0 || x > 175 || y > 203) 
	                	continue;
                    terrainType = terrain[r][c];
                    // Item cells draw only the item image, with no terrain under it; terrain 5 is
                    // laid over the terrain 1 image.
                    if((pipeType = pipes[r][c]) <= 20) {
                        terrainImage = PipeGame.terrainImages[terrainType - 1];
		                if(terrainType == 5)
		                    g.drawImage(PipeGame.terrainImages[0], x, y, Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(terrainImage, x, y, Graphics.BOTTOM | Graphics.LEFT);
	                }
	                
	                if(pipeType > 0) {
		                if(pipeType <= 20)
                    		pipe = PipeGame.pipeImages[pipeType - 1];
			            else
			                pipe = PipeGame.itemImages[pipeType - 1 - 20];
			            // The code-3 image is right-aligned with its cell, so any extra width
			            // hangs to the left.
			            if(pipeType == 3)
			                g.drawImage(pipe, x - (pipe.getWidth() - 16), y, Graphics.BOTTOM | Graphics.LEFT);
			            else
			                g.drawImage(pipe, x, y, Graphics.BOTTOM | Graphics.LEFT);
	
	
		                // Turn cells draw half segments towards a flowing neighbour: code 5 joins
		                // right and down, code 6 joins left and down. Horizontal lines sit 3 px
		                // below the cell top and vertical ones run through x + 8.
		                if(pipeType == 5) {
		                    if((flowState[r][c + 1] == 1 || flowState[r][c + 1] == 3) && terrain[r][c + 1] != 2)
		                        g.drawLine(x + 8, (y - 16) + 3, x + 16, (y - 16) + 3);
		                    if((flowState[r + 1][c] == 2 || flowState[r + 1][c] == 3) && terrain[r + 1][c] != 2)
		                        g.drawLine(x + 8, (y - 16) + 4, x + 8, y);
		                } else
		                	if(pipeType == 6) {
		                    if((flowState[r][c - 1] == 1 || flowState[r][c - 1] == 3) && terrain[r][c - 1] != 2)
		                        g.drawLine(x, (y - 16) + 3, x + 16 - 8, (y - 16) + 3);
		                    if((flowState[r + 1][c] == 2 || flowState[r + 1][c] == 3) && terrain[r + 1][c] != 2)
		                        g.drawLine(x + 8, (y - 16) + 4, x + 8, y);
		                }
	                }
	                
	                // The figure is drawn 4 px above its cell.
	                if(c == playerCol && r == playerRow)
	                	g.drawImage(PipeGame.playerImages[animationFrames[mode][frameIndex]], x, y - 4, Graphics.BOTTOM | Graphics.LEFT);
	
	                // Draws a full-width or full-height line according to flowState, skipping
	                // terrain 2 and the turn cells handled above.
	                if(flowState[r][c] > 0 && terrain[r][c] != 2 && pipes[r][c] != 5 && pipes[r][c] != 6)
	                    if(flowState[r][c] == 1)
	                        g.drawLine(x, (y - 16) + 3, x + 16, (y - 16) + 3);
	                    else
	                    if(flowState[r][c] == 2)
	                        g.drawLine(x + 8, y - 16, x + 8, y);
	                    else
	                    {
	                        g.drawLine(x, (y - 16) + 3, x + 16, (y - 16) + 3);
	                        g.drawLine(x + 8, y - 16, x + 8, y);
	                    }

	                // A code-1 pipe to the left is drawn again after this cell, so any part of its
	                // image reaching into this cell stays above this cell's terrain; it is not
	                // redrawn while it leaks.
	                if(c > 0 && (pipeType = pipes[r][c - 1]) == 1 && leakState[r][c - 1] == 0)
	                    g.drawImage(PipeGame.pipeImages[pipeType - 1], x - 16, y, Graphics.BOTTOM | Graphics.LEFT);
	                
	                // Stage 1..5 selects effectImages[leakSteps[stage - 1] - 1].
	                if(leakState[r][c] > 0)
	                	g.drawImage(PipeGame.effectImages[leakSteps[leakState[r][c] - 1] - 1], x, y, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            
			// Eleven 16 px slots fill the 176 px bottom strip, y 188..204.
			int x = 0;
            for(int i = 0; i < 11; i++, x += 16)
            {
            	if(i > itemQueue.size() - 1)
            		g.drawImage(PipeGame.barImages[0], x, 204, Graphics.BOTTOM | Graphics.LEFT);
            	else {
            		int pipeIndex = ((Integer)itemQueue.elementAt(i)).intValue();
            		g.drawImage(PipeGame.itemImages[pipeIndex], x, 204, Graphics.BOTTOM | Graphics.LEFT);
            	}
            }
		                
        // Nested frames mark bar slot cursorIndex.
        if(state == 1) {
            g.setColor(16742400);
            g.drawRect(cursorIndex * 16, 188, 16, 15);
            g.drawRect(cursorIndex * 16 + 2, 190, 12, 11);
            
            g.setColor(16711680);
            g.drawRect(cursorIndex * 16 + 1, 189, 14, 13);
        } else
	        if(state == 2)
	        {
	            // The marker shows the selected item, with cursorImage over it when the cell is
	            // not accepted.
	            g.drawImage(PipeGame.markerImages[selectedIndex], targetCol * 16 - scrollX, targetRow * 16 - scrollY, Graphics.TOP | Graphics.LEFT);
	            if(!canPlace) 
                    g.drawImage(PipeGame.cursorImage, targetCol * 16 - scrollX, targetRow * 16 - scrollY, Graphics.TOP | Graphics.LEFT);
	        }
        }
        g.setColor(255);
        if(gameState == 0)
        {
	        g.setFont(GameConfig.smallFont);
            SaveStore.drawTextBox(g, levelText, 0xffffff, 255, true, startImage);
        } else
        if(gameState == 2)
        {
	        g.setFont(GameConfig.smallFont);
            // The win box shows minutes, then seconds, of elapsedTime, each padded to two digits
            // and followed by its own label; for example, 85000 ms gives "01" and "25".
            String[] texts = new String[4];
            texts[0] = TextTable.instance.get("mgWin1");
            StringBuffer stringbuffer = new StringBuffer();
            long part;
            if((part = elapsedTime / 60000L) < 10L)
                stringbuffer.append("0");
            stringbuffer.append(part).append(" ").append(TextTable.instance.get("mgWin2"));
            texts[1] = new String(stringbuffer);
            stringbuffer = new StringBuffer();
            if((part = elapsedTime / 1000L % 60L) < 10L)
                stringbuffer.append("0");
            stringbuffer.append(part).append(" ").append(TextTable.instance.get("mgWin3"));
            texts[2] = new String(stringbuffer);
            if(newRecord) {
                texts[3] = TextTable.instance.get("mgWin4");
            } else {
                texts[3] = TextTable.instance.get("mgWin5");
            }
            SaveStore.drawTextBox(g, texts, 0xff, -1, true, winImage);
        } else
	        if(gameState == 8)
	        {
		        g.setFont(GameConfig.smallFont);
	            String[] texts = SaveStore.wrapText(TextTable.instance.get("demoText"), 176, GameConfig.smallFont, false);
	            SaveStore.drawTextBox(g, texts, 0xff, 0xffffff, true, winImage);
	        } else
	        if(gameState == 3) 
		        {
			        g.setFont(GameConfig.tinyFont);
		            String[] texts = new String[2];
		            texts[0] = TextTable.instance.get("mgLose1");
		            texts[1] = TextTable.instance.get("mgLose2");
		            SaveStore.drawTextBox(g, texts, 0xff0000, -1, false, null);
	        } else
	        	if(gameState == 4) 
		        {
			        g.setFont(GameConfig.tinyFont);
		            String[] texts = new String[3];
		            texts[0] = TextTable.instance.get("mgLoseF1");
		            texts[1] = TextTable.instance.get("mgLoseF2");
		            texts[2] = TextTable.instance.get("mgLoseF3");
		            SaveStore.drawTextBox(g, texts, 0xff0000, -1, false, null);
		        } 
	        else
	        if(gameState == 5) {
		        
		        g.setFont(GameConfig.smallFont);
		        if(gameWinImage != null)
		        	g.drawImage(gameWinImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		        
		        g.setFont(GameConfig.titleFont);        
	            g.setColor(255);
	            String name = TextTable.instance.get("mgGameWin");
	            g.drawString(name, (176 - g.getFont().stringWidth(name)) / 2, 16, Graphics.TOP | Graphics.LEFT);
	        } else
            if(gameState == 6)
	        {
            	// Each pause text is drawn twice, first black 1 px down and right, then in
            	// 16742400 on top, to form a shadow.
            	g.setFont(GameConfig.boldFont);        
            	String name = TextTable.instance.get("mgPause1");
                g.setColor(0);
                g.drawString(name, (176 - GameConfig.boldFont.stringWidth(name)) / 2 + 1, (204 - GameConfig.boldFont.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(TextTable.instance.get("mgPause4"), 3, 189, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(TextTable.instance.get("mgPause3"), 175, 189, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(16742400);
                g.drawString(name, (176 - GameConfig.boldFont.stringWidth(name)) / 2, (204 - GameConfig.boldFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(TextTable.instance.get("mgPause4"), 2, 188, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(TextTable.instance.get("mgPause3"), 174, 188, Graphics.BOTTOM | Graphics.RIGHT);
            }
			
		// The pause icon sits at the bottom-right corner of the board area, just above the bar.
		if(gameState == 1 || gameState == 3 || gameState == 4) {
            g.drawImage(PipeGame.pauseIcon, 176, 188, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The timer sits top-right with the same 1 px shadow.
        if(gameState == 1 || gameState == 7)
        {
        	g.setFont(GameConfig.boldFont);        
            g.setColor(0);
            g.drawString(timeText, 176, 1, Graphics.TOP | Graphics.RIGHT);
            g.setColor(16742400);
            g.drawString(timeText, 175, 0, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(16711680);
        if(!doubleBuffered)
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Adds the pause length to elapsedTime so the clock counts play time only; for example, after
     * a 3000 ms pause the timer resumes where it stopped.
     */
    private void resumeGame()
    {
        paused = false;
        elapsedTime += System.currentTimeMillis() - pauseStart;
    }
	
    /**
     * Loops while this thread is still gameThread. Each frame runs input, animation, flow rebuild,
     * leaks, blink and timer, in that order, so a change made this frame is traced before the
     * leaks read flowState. In phase 6 only the pacing runs, so the screen keeps its paused
     * picture.
     */
    public final void run()
    {
        Thread currentThread = Thread.currentThread();
        long frameStart;
        while(currentThread == gameThread) 
        {
            frameStart = System.currentTimeMillis();
            frameCount++;
            if(System.currentTimeMillis() - fpsWindowStart >= 1000L)
            {
                fpsWindowStart = System.currentTimeMillis();
                frameCount = 0;
            }
            if(gameState != 6)
            {
                processInput();
                advanceAnimation();
                if(needRebuild)
                {
                    needRebuild = false;
                    rebuildFlows();
                }
                // updateLeaks clears and sets animating itself, so it runs again on every frame
                // until no leak is showing.
                if(needUpdate || animating)
                {
                    needUpdate = false;
                    updateLeaks();
                }
                // Colour 0 shows for 1000 ms and colour 1 for 500 ms.
                if(blinkOn && System.currentTimeMillis() - blinkTime >= 1000L || !blinkOn && System.currentTimeMillis() - blinkTime >= 500L)
                {
                    blinkTime = System.currentTimeMillis();
                    blinkOn = !blinkOn;
                }
                if(gameState == 1 || gameState == 7)
                    timeText = formatTime(System.currentTimeMillis() - startTime - elapsedTime);
                repaint();
            }
            long frameTime;
            // Sleeps off the rest of the 150 ms frame; for example, 40 ms of work leads to a 110
            // ms sleep. Slower frames only yield.
            if((frameTime = System.currentTimeMillis() - frameStart) < 150L) {
                try
	                {
                    Thread.sleep(150L - frameTime);
	                }
                catch(InterruptedException e) { }
            } else
                Thread.yield();
        }
    }

	/**
	 * When the screen is shown again, a pause set by pauseGame without the pause box is ended. If
	 * the midlet reports itself paused while this screen is not, code -22 is passed to keyPressed.
	 */
	public final void showNotify() {
		if(paused && gameState != 6)
			resumeGame();
	    if(MainMidlet.paused && !paused)
	    	keyPressed(-22);
	}
    
    public final void hideNotify() {
    	
    }
}

/*
 * Owns every screen and switches between them. startApp shows the splash. Each show method creates
 * its screen on first use (the game and ending screens are built anew each time), prepares it, and
 * then makes it current through showScreen. Menu-style screens load the shared background first,
 * while the game and ending screens drop it. The static key helpers translate device key codes
 * into one internal code set and then into game actions, which the screens use to read input.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    public PipeGame gameScreen;
    private SplashScreen splashScreen;
    private MainMenuScreen menuScreen;
    private LevelSelectScreen levelSelectScreen;
    private ScoreScreen scoreScreen;
    private HelpScreen helpScreen;
    private AboutScreen aboutScreen;
    private LevelSelectScreen2 gameLoader;

    public static boolean paused;

    public MainMidlet() {
        // Record store names take this MIDlet's "MIDlet-Name" attribute as their prefix.
        SaveStore.recordPrefix = getAppProperty("MIDlet-Name");
        TextTable.init();
        GameConfig.active = !GameConfig.active;
        SoundManager.init();
    }

    // switches to game panel
    public final void showGame(int s) {
        BaseScreen.clearBackground();

        if (gameLoader == null) {
            gameLoader = new LevelSelectScreen2(this);
        }
        // The static index is set before loadLevel is called, and a new PipeGame is created on
        // every call.
        LevelSelectScreen2.levelIndex = s;
        gameLoader.loadLevel();
        gameScreen = new PipeGame(this);
        showScreen(gameScreen);
    }

    // switches to menu panel
    public final void showMenu() {
        BaseScreen.loadBackground();

        // first call after the splash screen: create the menu and load the tile images
        if (splashScreen != null) {
            splashScreen = null;

            if (menuScreen == null) {
                menuScreen = new MainMenuScreen(this, true);
            }
            // Runs on its own thread with the menu as the repaint target, so the menu appears at
            // once and shows the progress bar until loading ends.
            ImageCache.loadImagesAsync("/Image/16_16/", "/Image/16_16/16_16",
                    menuScreen);
        }
        showScreen(menuScreen);

    }

    private final void showScreen(BaseScreen current) {
        // onShow runs before the screen becomes current, so it can prepare state before the first
        // paint.
        current.onShow();
        Display.getDisplay(this).setCurrent(current);
    }

    // shows the level selection
    public final void showLevelSelect() {
        BaseScreen.loadBackground();

        if (levelSelectScreen == null) {
            levelSelectScreen = new LevelSelectScreen(this);
        }

        // Rebuilt every time so that newly passed levels appear.
        levelSelectScreen.refreshLevels();
        showScreen(levelSelectScreen);
    }

    // shows the best times
    public final void showScores() {
        BaseScreen.loadBackground();
        if (scoreScreen == null) {
            scoreScreen = new ScoreScreen(this);
        }

        scoreScreen.restart();
        showScreen(scoreScreen);
    }

    public final void showHelp() {
        BaseScreen.loadBackground();

        if (helpScreen == null) {
            // The text area starts 2 pixels from the left just below the title, is 174 wide, and
            // reaches down to bottomY.
            helpScreen = new HelpScreen(this, 2, GameConfig.titleRowHeight,
                    174, GameConfig.bottomY
                    - GameConfig.titleRowHeight);
        }
        helpScreen.startTimer();
        showScreen(helpScreen);
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void showAbout() {
        BaseScreen.loadBackground();

        if (aboutScreen == null) {
            aboutScreen = new AboutScreen(this, 2, GameConfig.titleRowHeight,
                    174, GameConfig.bottomY
                    - GameConfig.titleRowHeight);
        }
        aboutScreen.startTimer();
        showScreen(aboutScreen);
    }

    public final void showEnding() {
        BaseScreen.clearBackground();

        EndingScreen endingScreen = new EndingScreen(this);
        showScreen(endingScreen);
    }

    public final void pauseApp() {
        // Stays set here, so a later startApp does not replay the splash unless paused is cleared.
        paused = true;

        // The game is left alone once it has ended or while it is in state 6.
        if (!PipeGame.ended && PipeGame.gameState != 6) {
            PipeGame.pauseGame();
        }
    }

    public final void startApp() {
        // Only when paused is false: builds the splash, applies the saved sound setting, shows the
        // splash and starts its sequence.
        if (!paused) {
            splashScreen = new SplashScreen(this);
            SoundManager.setEnabled(SoundManager.loadSetting(), false);

            Display.getDisplay(this).setCurrent(splashScreen);
            splashScreen.startSequence();
        }

    }

    public static int minisoyoKeyConvert(final int c) {
        // Example: a raw -3 becomes -2, which minisoyoGameAction maps to LEFT. A raw -6 becomes
        // -21 rather than staying -6, so it is not read as DOWN; codes must be converted before
        // calling minisoyoGameAction. Codes not listed, such as digit keys, pass through
        // unchanged.
        if (c == -6) {
            return -21;
        }
        if (c == -7) {
            return -22;
        }
        if (c == -5) {
            return -20;
        }
        if (c == -1) {
            return -1;
        }
        if (c == -2) {
            return -6;
        }
        if (c == -3) {
            return -2;
        }
        if (c == -4) {
            return -5;
        }

        return c;
    }

    public static int minisoyoGameAction(final int key) {
        // Expects converted codes. Both soft key codes give 0, meaning no action, and the digits
        // 2, 8, 4, 6 and 5 mirror the directions and fire.
        if (key == -21) {
            return 0;
        }
        if (key == -22) {
            return 0;
        }
        if (key == -20 || key == '5') {
            return BaseScreen.FIRE;
        }

        if (key == -1 || key == '2') {
            return BaseScreen.UP;
        } else if (key == -6 || key == '8') {
            return BaseScreen.DOWN;
        } else if (key == -2 || key == '4') {
            return BaseScreen.LEFT;
        } else if (key == -5 || key == '6') {
            return BaseScreen.RIGHT;
        }

        else if (key == '#') {
            return BaseScreen.GAME_D;
        } else if (key == '*') {
            return BaseScreen.GAME_C;
        } else if (key == '9') {
            return BaseScreen.GAME_B;
        } else if (key == '7') {
            return BaseScreen.GAME_A;
        }
        return 0;
    }

    public static int minisoyoKeyCode(final int gameModeKey) {
        // Reverses minisoyoGameAction for these nine actions and returns converted codes: DOWN
        // gives -6, which minisoyoGameAction maps back to DOWN. Any other action gives 0.
        if (gameModeKey == BaseScreen.UP) {
            return -1;
        }
        if (gameModeKey == BaseScreen.DOWN) {
            return -6;
        }
        if (gameModeKey == BaseScreen.LEFT) {
            return -2;
        }
        if (gameModeKey == BaseScreen.RIGHT) {
            return -5;
        }
        if (gameModeKey == BaseScreen.FIRE) {
            return -20;
        }

        if (gameModeKey == BaseScreen.GAME_A) {
            return '7';
        }
        if (gameModeKey == BaseScreen.GAME_B) {
            return '9';
        }
        if (gameModeKey == BaseScreen.GAME_C) {
            return '*';
        }
        if (gameModeKey == BaseScreen.GAME_D) {
            return '#';
        }

        return 0;
    }
}

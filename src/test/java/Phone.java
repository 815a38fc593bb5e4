/*
 * Boots the built suite inside MicroEmulator's headless phone with record stores held in memory,
 * and gives tests a way into it. The start, relaunch and menu helpers bring the suite to a known
 * screen. key, paint and walk drive the shown Displayable by calling its keyPressed, keyReleased
 * and paint directly on the test thread. Fields and methods are reached by reflection, with the
 * suite's classes looked up in the MIDlet's own class loader, so private and static state can be
 * read and set. All waiting goes through waitFor, and midlet is shared by every test in the JVM.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** Runs the built suite in MicroEmulator's headless phone and reaches into it the way the phone does. */
final class Phone {
    /**
     * Negative codes for the arrows, select and soft keys. Digits, * and # are passed as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The running MainMidlet; its class loader holds the suite's classes. */
    static MIDlet midlet;

    /** Starts the suite once in this JVM, or again from the launcher after an Exit. */
    static MIDlet start() throws Exception {
        if (midlet == null) {
            // The jad path comes from the "jad" system property, and the memory store means saved
            // data lives only as long as this JVM.
            Headless.main(new String[] {"--rms", "memory", System.getProperty("jad")});
            // Waits until both a current MIDlet and a shown screen exist before keeping the
            // MIDlet.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && current() != null);
            midlet = MIDletBridge.getCurrentMIDlet();
        } else if (atLauncher()) {
            relaunch();
        }
        return midlet;
    }

    /** The phone's Exit path: the MIDlet ends and MicroEmulator's launcher is shown. */
    static boolean atLauncher() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** Starts the suite again from MicroEmulator's launcher, as a user does after Exit. */
    static MIDlet relaunch() throws Exception {
        if (!atLauncher()) {
            // A running suite is always ended first, so relaunch gives a fresh start.
            midlet.notifyDestroyed();
            waitFor(Phone::atLauncher);
        }
        Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        // SELECT on the launcher's menuList starts its selected entry, the suite.
        launcher.commandAction(List.SELECT_COMMAND, (Displayable) get(launcher, "menuList"));
        waitFor(() -> !atLauncher() && current() != null && screen().equals("SplashScreen"));
        // The relaunched suite is a new MIDlet object, so objects taken from the old one are
        // stale.
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** A fresh start of the suite: the first in this JVM, or a new one from the launcher. */
    static void fresh() throws Exception {
        if (midlet == null) {
            start();
        } else {
            relaunch();
        }
    }

    /** A fresh start of the suite, through the splash and the title ('5'), to the loaded main menu. */
    static Object menu() throws Exception {
        fresh();
        // Waits for the splash to be ready, because a 5 pressed earlier is ignored.
        waitFor(() -> (Boolean) get(current(), "ready"));
        key('5');
        waitFor(Phone::menuLoaded);
        return current();
    }

    /** The main menu is shown and ImageCache has cut the last tile of its sheet. */
    static boolean menuLoaded() throws Exception {
        // The menu is loaded only when ImageCache is not loading and already holds this sheet
        // tile.
        return screen().equals("MainMenuScreen") && !(Boolean) get("ImageCache", "loading")
                && ((java.util.Hashtable<?, ?>) get("ImageCache", "imageCache")).containsKey("/Image/16_16/g02_2.png");
    }

    /** A fresh start to the main menu with the store holding exactly this many passed levels. */
    static void menuWithPassed(int levels) throws Exception {
        menu();
        // The stores are cleared once the menu is up, and the count is then written through
        // SaveStore.
        clearStores();
        call("SaveStore", "setPassedLevel", (byte) levels);
    }

    /** Presses a key on the shown game and waits for the new PipeGame that it opens. */
    static void keyOpensALevel(int key) throws Exception {
        final Object before = current();
        key(key);
        // current() != before makes sure a new PipeGame instance is shown, not the one the key was
        // pressed on.
        waitFor(() -> current() != before && screen().equals("PipeGame"));
    }

    /** Picks item n (1 to 7) of the main menu with the arrows and select. */
    static void choose(int n) throws Exception {
        Object menu = current();
        // Presses DOWN until the selection is n - 1, so n counts from 1.
        while ((Integer) get(menu, "selected") != n - 1) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** Opens level index i through MainMidlet.showGame and waits for its first frame. */
    static void load(int i) throws Exception {
        final Object before = current();
        // Calls showGame directly and skips the menus.
        call(midlet, "showGame", i);
        // A new PipeGame with needRebuild cleared is taken as its first built frame.
        waitFor(() -> current() != before && screen().equals("PipeGame") && !(Boolean) pg("needRebuild"));
    }

    /** Opens level index i and dismisses its intro box, which starts the clock. */
    static void play(int i) throws Exception {
        load(i);
        // SELECT dismisses the intro box.
        key(SELECT);
    }

    static Object pg(String name) throws Exception {
        // Reads PipeGame's static fields, which describe the game opened most recently.
        return get("PipeGame", name);
    }

    /** Presses each key in play and waits until the game has taken it from its queue. */
    static void walk(int... keys) throws Exception {
        for (int k : keys) {
            key(k);
            // Waits for keyQueue to empty, so the next key comes only after this move has been
            // taken.
            waitFor(() -> ((java.util.Vector<?>) pg("keyQueue")).isEmpty());
        }
    }

    static int[] player() throws Exception {
        // Returns row, then column, the order the board arrays use.
        return new int[] {(Integer) pg("playerRow"), (Integer) pg("playerCol")};
    }

    static byte cell(String board, int row, int col) throws Exception {
        return ((byte[][]) pg(board))[row][col];
    }

    /** Deletes the passed-level and best-time stores, closing every open of them first. */
    static void clearStores() throws Exception {
        // listRecordStores returns null when no store exists, which the loop guard allows for.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].endsWith("Passed") || names[i].endsWith("Time")) {
                RecordStore store = RecordStore.openRecordStore(names[i], false);
                try {
                    // Each open counts once, and MIDP deletes only a fully closed store. Closing
                    // until RecordStoreNotOpenException therefore undoes this open and every open
                    // the game holds.
                    while (true) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreNotOpenException closed) {
                    RecordStore.deleteRecordStore(names[i]);
                }
            }
        }
    }

    static Displayable current() {
        // Uses the display of the current MIDlet, which is the launcher after an Exit.
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static String screen() {
        // The full class name, which the tests compare with bare names, so the suite's classes sit
        // in no package.
        return current().getClass().getName();
    }

    static Class<?> type(String name) throws Exception {
        // Loads through the MIDlet's class loader and runs static initialisers.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(Class<?> c, String name) throws Exception {
        // Walks up the superclasses so inherited private fields are found, and the first match
        // wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static Object get(String className, String name) throws Exception {
        // A static field, read with a null target.
        return field(type(className), name).get(null);
    }

    static void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call, invoked with a null receiver.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Takes the first declared method with this name and argument count, without
                // comparing parameter types.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // invoke unboxes arguments such as Integer into int parameters.
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String className, String name, Object... args) throws Exception {
        return call(type(className), name, args);
    }

    /** One press and release of a phone key on the screen that is shown. */
    static void key(int code) throws Exception {
        Displayable d = current();
        // Calls the handlers directly on the test thread rather than through the emulator's event
        // queue.
        call(d, "keyPressed", code);
        call(d, "keyReleased", code);
    }

    /** Draws the shown screen into a 176x204 picture, as the phone would. */
    static void paint() throws Exception {
        Image image = Image.createImage(176, 204);
        // Paints into a 176x204 image, and any error in paint is raised here as an exception.
        call(current(), "paint", image.getGraphics());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 30 seconds, and the failure message names the screen shown.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; screen " + (current() == null ? null : screen()));
            }
            Thread.sleep(20);
        }
    }

    private Phone() {
    }
}

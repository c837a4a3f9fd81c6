/*
 * Starts the game jar in MicroEmulator's headless mode inside this JVM and gives tests a handle
 * that presses keys through the emulator's DisplayAccess and reads the game's static fields. start
 * polls until a new MIDletAccess shows the game's canvas; every later read goes through that
 * canvas class, and its class loader finds the other game classes such as Stage and Globals. Input
 * is timed: press holds a key until the canvas's keyState reads 0, and waitFor polls a condition
 * every 20 ms until a deadline, then fails naming the current gameState. savedRecord reads the
 * record store through the same MIDP API.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * The game's jar started in MicroEmulator, headless and in-process, and driven through the host's
 * display by its keys, as a player drives it. The emulator loads the jar's classes afresh for
 * every start, so the game's fields are read by reflection on those classes.
 */
final class Game {
    /**
     * Key codes as the canvas receives them: negative codes for directions, fire and the soft
     * keys, and the character codes of '*', '#' and '0'.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int STAR = 42;
    static final int POUND = 35;
    static final int KEY_0 = 48;

    /**
     * The class of the displayable current at start; every static read goes through it or through
     * types its loader finds.
     */
    final Class<?> canvas;
    private final MIDletAccess midlet;

    private Game(MIDletAccess midlet) {
        this.midlet = midlet;
        this.canvas = midlet.getDisplayAccess().getCurrent().getClass();
    }

    /**
     * Starts the jar; a fresh start drops the record stores that an earlier start left.
     */
    static Game start(boolean fresh) throws Exception {
        if (fresh) {
            // The recursive delete removes the whole folder under the user's home, record stores
            // included.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }

        // The emulator's own log (class loading, threads) would bury the test output.
        Logger.removeAllAppenders();
        // The access from before the launch is kept so the loop waits for a new one rather than
        // taking the previous start's MIDlet.
        MIDletAccess before = MIDletBridge.getMIDletAccess();
        Headless.main(new String[]{"--rms", "file", System.getProperty("game.jar")});
        // The loop polls every 20 ms for at most 10 s before giving up.
        long end = System.currentTimeMillis() + 10000;

        while (System.currentTimeMillis() < end) {
            MIDletAccess access = MIDletBridge.getMIDletAccess();

            // A start counts only when the new access has a display whose current displayable is
            // the canvas, since every later read goes through that class.
            if (access != null && access != before && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() != null
                    && access.getDisplayAccess().getCurrent().getClass().getName().equals("HitmanCanvas")) {
                return new Game(access);
            }

            Thread.sleep(20);
        }

        throw new AssertionError("the game did not start");
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion; children
        // go first because a folder is deleted only once it is empty.
        File[] children = file.listFiles();

        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }

        file.delete();
    }

    /**
     * Starts afresh and chooses language row lang; returns at the main menu.
     */
    static Game atMainMenu(int lang) throws Exception {
        return atMainMenu(lang, true);
    }

    /**
     * Starts, fresh or keeping the record stores, and chooses language row lang; returns at the
     * main menu.
     */
    static Game atMainMenu(int lang, boolean fresh) throws Exception {
        Game game = start(fresh);
        // The language menu is state 4 with menu 6; lang presses of DOWN reach the row and FIRE
        // chooses it.
        game.waitFor("the language menu", () -> game.state() == 4 && game.num("menuId") == 6, 10);

        for (int i = 0; i < lang; i++) {
            game.press(DOWN);
        }

        game.press(FIRE);
        // Up to 20 s cover loading the language's bank and the splashes.
        game.waitFor("the main menu", () -> game.state() == 4 && game.num("menuId") == 0, 20);
        return game;
    }

    /**
     * From the main menu of a fresh start: new game, mission row, briefing, objectives and the HUD
     * hints, into play. Row -1 starts from the mission select, its cursor on the mission.
     */
    void playMission(int row) throws InterruptedException {
        // Row -1 skips the new-game FIRE and the help's LEFT_SOFT, so FIRE takes the mission
        // select's current row.
        if (row >= 0) {
            press(FIRE, LEFT_SOFT);
        }

        for (int i = 0; i < row; i++) {
            press(DOWN);
        }

        press(FIRE);
        waitFor("the briefing", () -> state() == 15, 10);

        // DOWN is pressed until the canvas's animTimer reads 0, and only then does LEFT_SOFT leave
        // the briefing.
        while (num("animTimer") != 0) {
            press(DOWN);
        }

        press(LEFT_SOFT);
        waitFor("the objectives", () -> state() == 17, 5);
        press(LEFT_SOFT);

        // State 12 holds the HUD hints, which need one more LEFT_SOFT; when they are not shown
        // this step is skipped.
        if (state() == 12) {
            press(LEFT_SOFT);
        }

        waitFor("play", () -> state() == 5, 5);
    }

    /**
     * Holds the direction until the player reaches (x, y) (a walk toward it) and stands there.
     */
    void walk(int key, int x, int y) throws InterruptedException {
        // Slot 0 is the player; a step already under way must end before the key is held, and the
        // arrival must end before the next command.
        waitFor("the player ready", () -> at(0, "busy") == 0, 2);
        // holdUntil fails after 10 s, so a wall in the way ends in an AssertionError instead of a
        // hang.
        holdUntil(key, "the player at " + x + "," + y, () -> at(0, "x") == x && at(0, "y") == y);
        waitFor("the step to end", () -> at(0, "busy") == 0, 2);
        // A trigger's script starts on the frame after the arrival.
        Thread.sleep(200);
    }

    /**
     * A short press of a direction: the player turns to face it and stays in his cell.
     */
    void turn(int key) throws InterruptedException {
        // Directions map to dir 0 down, 1 right, 2 up and 3 left; any other key counts as 3.
        int dir = key == DOWN ? 0 : key == RIGHT ? 1 : key == UP ? 2 : 3;
        holdUntil(key, "the turn", () -> at(0, "dir") == dir);
    }

    Object actor(int slot) {
        // actors is a static array of Stage; Array.get reads an element whatever the array's
        // component type.
        return Array.get(get(type("Stage"), "actors"), slot);
    }

    /**
     * An int or boolean field of actor slot (booleans as 0 or 1).
     */
    int at(int slot, String name) {
        return field(actor(slot), name);
    }

    static int field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(object);
            // Booleans become 1 or 0; anything else must be a Number, or the cast throws
            // ClassCastException.
            return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The map cell at (x, y).
     */
    int cell(int x, int y) {
        byte[] map = (byte[]) get("tileData");
        // Byte 0 is the map's width and cells start at index 2, row by row: with width 20, cell
        // (4, 6) is at 2 + 6 * 20 + 4 = 126. The & 0xFF reads cells as 0 to 255, so 0x82 comes
        // back as 130, not -126.
        return map[2 + y * map[0] + x] & 0xFF;
    }

    /**
     * Pause menu, items, the item with this id, chosen.
     */
    void choose(int item) throws InterruptedException {
        // LEFT_SOFT pauses and FIRE opens the item list, menu 5, whose rows are item ids.
        press(LEFT_SOFT, FIRE);

        // DOWN moves the cursor until its row holds the item; as many presses as the list has rows
        // without a match mean the item is not held.
        for (int i = 0; menu(5)[num("menuCursor")] != item; i++) {
            if (i == menu(5).length) {
                throw new AssertionError("no item " + item);
            }

            press(DOWN);
        }

        press(FIRE);
    }

    /**
     * Pauses and destroys the MIDlet as the host does when the player leaves.
     */
    void stop() throws Exception {
        // Pause then destroy, as the host does; the 300 ms give the game's threads time to act
        // before the next start.
        midlet.pauseApp();
        midlet.destroyApp(true);
        Thread.sleep(300);
    }

    DisplayAccess display() {
        return midlet.getDisplayAccess();
    }

    /**
     * Holds the key until the game takes it (its handlers clear the held keys once they act), or
     * for at most 5 s, so the game's 100 ms loop sees it even while a frame runs long (the first
     * tune's start can take seconds).
     */
    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            press(key);
        }
    }

    void press(int key) throws InterruptedException {
        DisplayAccess display = display();
        // The key goes in through DisplayAccess as if from the device; the poll ends when keyState
        // reads 0 or after 5 s.
        display.keyPressed(key);
        long end = System.currentTimeMillis() + 5000;

        do {
            Thread.sleep(20);
        } while (num("keyState") != 0 && System.currentTimeMillis() < end);

        // After release, 120 ms is more than the game's 100 ms loop, so the next press of the same
        // key counts as new.
        display.keyReleased(key);
        Thread.sleep(120);
    }

    /**
     * Holds the key until the condition holds, as a player holds a direction to walk.
     */
    void holdUntil(int key, String what, BooleanSupplier done) throws InterruptedException {
        display().keyPressed(key);

        try {
            waitFor(what, done, 10);
        } finally {
            // The finally releases the key even when the wait fails, so a held direction never
            // carries into the next step.
            display().keyReleased(key);
        }

        Thread.sleep(120);
    }

    void hold(int key, int millis) throws InterruptedException {
        // Held for a fixed time whatever happens, for checks that the player does not move, as
        // against a wall.
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(120);
    }

    void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds * 1000L is long arithmetic; the condition is tested before the deadline, so one
        // that already holds returns at once.
        long end = System.currentTimeMillis() + seconds * 1000L;

        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }

            Thread.sleep(20);
        }
    }

    Class<?> type(String name) {
        try {
            // Each start loads the jar's classes afresh, so game types must come from the loader
            // of this start's canvas.
            return canvas.getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // get(null) reads a static field; an instance field would throw NullPointerException
            // here.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String name) {
        return get(canvas, name);
    }

    int num(String name) {
        return num(canvas, name);
    }

    int num(Class<?> type, String name) {
        return ((Number) get(type, name)).intValue();
    }

    int state() {
        return num("gameState");
    }

    byte[] vars() {
        // Tests that keep this array see later values only while Globals keeps the same array in
        // vars.
        return (byte[]) get(type("Globals"), "vars");
    }

    byte[] menu(int id) {
        // menuItems is indexed by menu id; each entry lists its rows, text ids in most menus and
        // item ids in menu 5.
        return (byte[]) Array.get(get("menuItems"), id);
    }

    Object call(Class<?> type, String name, Class<?>[] params, Object... args) {
        try {
            Method method = type.getDeclaredMethod(name, params);
            method.setAccessible(true);
            // invoke(null, ...) calls a static method, and args must match params after unboxing.
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The bank text whose first byte starts the shown layout, or -1.
     */
    int shownText() {
        short[] bank = (short[]) get("textOffsets");
        short[] lines = (short[]) get("lineOffsets");

        // The first text that starts where the layout's first line starts and is not empty: with
        // offsets {0, 15, 15, 40} and a line start of 15, text 1 is empty (15 to 15), so the
        // result is 2.
        for (int i = 0; i + 1 < bank.length; i++) {
            if (bank[i] == lines[0] && bank[i + 1] > bank[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * What the screen shows now: the host's display image, which every repaint paints into.
     */
    int[] screen() {
        try {
            // The device keeps the context of the start that made it, so its display is the one
            // painted.
            Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
            context.setAccessible(true);
            // context is private in J2SEDeviceDisplay, so it is read by reflection from the
            // current device's display.
            EmulatorContext emulator = (EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay());
            J2SEMutableImage image = (J2SEMutableImage) emulator.getDisplayComponent().getDisplayImage();
            // The 176 by 220 image comes back as ARGB ints, row by row with stride 176, so pixel
            // (x, y) is at y * 176 + x.
            return ((BufferedImage) image.getImage()).getRGB(0, 0, 176, 220, null, 0, 176);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts the pixels of this colour (RGB) in a screen rectangle.
     */
    static int count(int[] screen, int rgb, int x, int y, int w, int h) {
        int n = 0;

        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // The alpha byte is masked off, so rgb is given as 0xRRGGBB; a rectangle outside
                // 176 by 220 runs the index out of range.
                n += (screen[j * 176 + i] & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }

        return n;
    }

    /**
     * The saved progress record as the game wrote it.
     */
    static byte[] savedRecord() throws Exception {
        // With false the store must already exist, or openRecordStore throws; record 1 is the
        // first record the game added, and the store is closed even when reading fails.
        RecordStore store = RecordStore.openRecordStore("hitmana_data", false);

        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}

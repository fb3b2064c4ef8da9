import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator without a display, as org.microemu.app.Headless does (its
 * MIDlet class loader, in-memory record store), presses the phone's keys and reads the game's
 * state. The game's classes are those the emulator loaded, so they are reached by name.
 */
final class GameRun {
    /**
     * The digit keys are MIDP's KEY_NUM2, 4, 5, 6 and 8 codes (the ASCII digits); the soft keys
     * have negative codes.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;

    private GameRun(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game with game.jad's properties and the extra "key: value" lines given. */
    static GameRun start(String... extraProperties) throws Exception {
        // a game an earlier test left running is ended, so games and their sound players do not
        // pile up in one JVM
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        if (running != null && MIDletBridge.getMIDletContext(running) != null) {
            running.notifyDestroyed();
        }
        // The copy ends with game.jad's text and then the extra lines, so game.jad must end in a
        // newline or the first extra line joins its last one.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("game.jad")), "UTF-8"));
        for (String line : extraProperties) {
            out.write(line + "\n");
        }
        out.close();
        Headless.main(new String[] {"--appclasspath", "target/classes", "GameMidlet",
            "--propertiesjad", jad.getPath()});
        // The MIDlet is read from the bridge after Headless.main, which started it.
        return new GameRun(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Game classes must come from the MIDlet's class loader: a class loaded by the test's own
     * loader would be a separate copy with separate statics.
     */
    Class<?> type(String name) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** A static field of a game class, private ones too. */
    Object get(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    void set(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    /** A field of the canvas object. */
    Object canvas(String field) throws Exception {
        Object canvas = get("GameCanvas", "canvasInstance");
        return field(canvas.getClass(), field).get(canvas);
    }

    Object call(String className, String method) throws Exception {
        Method m = type(className).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /**
     * getDeclaredField sees only the class's own fields, so inherited fields are found by walking
     * up to Object; the exception names the field when no class has it.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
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

    /**
     * Presses and releases a key the way the emulator's keypad does, holding it a few frames and
     * until the game has run a frame with it, which a frame late on a busy machine may not yet have.
     */
    void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The key is held at least 150 ms from here, however quickly the frame loop below ends.
        long release = System.currentTimeMillis() + 150;
        display.keyPressed(keyCode);
        // the key reaches the canvas through the display's event queue
        awaitEvents();
        // the next frame to begin reads it, and has run when one more begins or the game clears it
        Object frame = canvas("frameStartTime");
        // Ends after two frame starts, once the game has cleared inputMask, or 5 s after the
        // release time, so a stalled game cannot hang the test.
        for (int begun = 0; begun < 2 && ((Integer) get("GameCanvas", "inputMask")).intValue() != 0
                && System.currentTimeMillis() < release + 5000; Thread.sleep(5)) {
            if (!canvas("frameStartTime").equals(frame)) {
                begun++;
                frame = canvas("frameStartTime");
            }
        }
        // Math.max keeps the sleep at 0 or more when waiting already took over 150 ms;
        // Thread.sleep rejects a negative time.
        Thread.sleep(Math.max(0, release - System.currentTimeMillis()));
        display.keyReleased(keyCode);
        // The pause after the release keeps the next key from landing in the same frame.
        Thread.sleep(150);
    }

    /**
     * Waits until the display's event thread has run what is queued now (keys, hideNotify), by a
     * step queued behind it; false if it has not within 5 seconds.
     */
    boolean awaitEvents() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the countdown only after the events queued before it.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay().callSerially(done::countDown);
        return done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Presses a key once the game runs its frames again: a sound player that starts keeps it busy
     * for a while, and a key pressed meanwhile is lost.
     */
    void pressWhenIdle(int keyCode) throws Exception {
        // One 10 s deadline covers both frames; once it passes, the key is pressed anyway.
        long end = System.currentTimeMillis() + 10000;
        // Two frame starts, so that at least one whole frame has run since the call.
        for (int frames = 0; frames < 2; frames++) {
            Object start = canvas("frameStartTime");
            while (canvas("frameStartTime").equals(start) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        press(keyCode);
    }

    /** Waits until the canvas has entered the state and finished entering it. */
    void awaitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (((Integer) canvas("currentState")).intValue() == state
                    && !((Boolean) canvas("transitioning")).booleanValue()) {
                // The extra 100 ms lets the first frames of the new state run before the test goes
                // on.
                Thread.sleep(100);
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("state " + state + " not reached; at " + canvas("currentState"));
    }

    /**
     * Calls a method of a game object, or a static one when target is a Class, by name. The JDK
     * builds an accessor class after some calls of one method, which the MIDlet class loader
     * refuses, so call each method only a few times in a test; use read/write for repeated work.
     */
    Object invoke(Object target, String method, Object... args) throws Exception {
        // Only the class's own methods are searched, and the first with that name and argument
        // count is called, so overloads with equal counts are not told apart.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses a key for one or two frames, so that a key that repeats while held acts once. */
    void tap(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        // 80 ms is shorter than the 150 ms hold of press, so a repeating key acts only once.
        Thread.sleep(80);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /**
     * Starts the MIDlet again in the same emulator, as a player does after quitting it: a new
     * class loader (fresh statics), the same JAD and the same record store.
     */
    GameRun restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new GameRun(MIDletBridge.getCurrentMIDlet());
    }

    /** A field of any game object, e.g. the battle engine. */
    static Object read(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void write(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Passes the language and sound screens to the main menu. */
    GameRun toMenu() throws Exception {
        // States 1, 2 and 5 are the language list, the sound prompt and the main menu; the menu
        // gets 15 s.
        awaitState(1, 10000);
        press(FIRE);
        awaitState(2, 5000);
        press(FIRE);
        awaitState(5, 15000);
        return this;
    }

    /** Starts a story level the way the menu does: level and section set, then state 18. */
    Object battle(int level) throws Exception {
        toMenu();
        Object canvas = get("GameCanvas", "canvasInstance");
        // selectedIndex carries the level and menuSection 0 the story list, both read once state
        // 18 is entered.
        field(canvas.getClass(), "selectedIndex").set(canvas, Integer.valueOf(level));
        field(canvas.getClass(), "menuSection").set(canvas, Integer.valueOf(0));
        set("GameCanvas", "nextState", Integer.valueOf(18));
        awaitState(18, 15000);
        return get("GameCanvas", "stage");
    }

    /** Puts the soldier on a map cell (row, column) as the level loader does. */
    static void place(Object player, int row, int col) throws Exception {
        write(player, "tileRow", row);
        write(player, "tileCol", col);
        // Cells are 20 pixels, and the fixed-point fields hold 8 fraction bits; * binds tighter
        // than <<, so row 3 gives posY 60 and fixedY 60 << 8 = 15360.
        write(player, "posX", col * 20);
        write(player, "posY", row * 20);
        write(player, "fixedY", row * 20 << 8);
        write(player, "fixedX", col * 20 << 8);
    }
}

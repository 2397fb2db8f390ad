/*
 * Test helper: runs the game in MicroEmulator inside the test JVM, the way
 * org.microemu.app.Headless does it with RMS in memory, and reaches its state by reflection,
 * since the game's classes come from MicroEmulator's class loader.
 */
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Emulator {
    /** Key codes of the emulated phone. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The running MIDlet. */
    static MIDlet midlet;

    private Emulator() {
    }

    /** Starts the MIDlet unless it runs already, and waits for the language list. */
    static synchronized void start() {
        if (midlet != null && !destroyed()) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--propertiesjad", "src/main/racing.jad", "RacingMIDlet" });
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RacingMIDlet"), 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", () -> get(midlet, "canvas") != null, 10000);
    }

    /** Starts the MIDlet if needed and walks through the language list and the sound prompt (sound off) to the main menu. */
    static void mainMenu() {
        start();
        waitFor("the start to end", () -> screen() != -1 && screen() != 0, 10000);
        if (screen() == 40) {
            press(FIRE);
            waitScreen(69);
        }
        if (screen() == 69) {
            press(SOFT_RIGHT);
        }
        waitScreen(1);
    }

    /** Ends the running MIDlet the way the quit prompt does and starts a new one. */
    static void restart() {
        if (midlet != null) {
            Object canvas = canvas();
            if (!destroyed()) {
                set(canvas, "runState", (byte) 0);
                waitFor("the MIDlet to end", Emulator::destroyed, 5000);
            }
            // A loop that stops after the MIDlet ended shuts down and ends it once more, which
            // starts MicroEmulator's launcher again: let that pass before the next start.
            long end = System.currentTimeMillis() + 2000;
            while (getInt(canvas, "runState") != 0 && System.currentTimeMillis() < end) {
                sleep(10);
            }
            sleep(300);
        }
        start();
    }

    /** Bytes of a record of the game's record store. */
    static byte[] record(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("AUGT3D DEMO", false);
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Little-endian int number index of a record. */
    static int recordInt(int id, int index) {
        byte[] data = record(id);
        return data[index * 4] & 255 | (data[index * 4 + 1] & 255) << 8 | (data[index * 4 + 2] & 255) << 16 | data[index * 4 + 3] << 24;
    }

    /** An int field, or a static one when target is a Class. */
    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    /** Whether the MIDlet has called notifyDestroyed. */
    static boolean destroyed() {
        return (Boolean) get(midlet, MIDlet.class, "destroyed");
    }

    /** The game canvas. */
    static Object canvas() {
        return get(midlet, "canvas");
    }

    /** A class of the game, as MicroEmulator loaded it. */
    static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The canvas's current screen id. */
    static int screen() {
        return getInt(canvas(), "screenState");
    }

    /** Reads a field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) {
        return get(target, target instanceof Class ? (Class<?>) target : target.getClass(), name);
    }

    private static Object get(Object target, Class<?> type, String name) {
        try {
            return field(type, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a field of an object, or a static field when target is a Class. */
    static void set(Object target, String name, Object value) {
        try {
            field(target instanceof Class ? (Class<?>) target : target.getClass(), name)
                    .set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Calls the method of that name whose parameters take the arguments. */
    static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && takes(m.getParameterTypes(), args)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static boolean takes(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; ++i) {
            Class<?> t = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** Stops the game's frame loop, so the test may call into the canvas alone. */
    static void pauseLoop() {
        set(canvas(), "runState", (byte) 1);
        sleep(100);
    }

    /** Lets the frame loop run again. */
    static void resumeLoop() {
        set(canvas(), "runState", (byte) 2);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Holds a key down. */
    static void hold(int key) {
        display().keyPressed(key);
    }

    /** Lets a key go, unless the press has ended the MIDlet. */
    static void release(int key) {
        if (!destroyed()) {
            display().keyReleased(key);
        }
    }

    /** Presses and releases keys one after the other, waiting until each can be taken. */
    static void press(int... keys) {
        for (int key : keys) {
            waitFor("keys to be taken", () -> getInt(canvas().getClass(), "pauseTimer") <= 0, 2000);
            hold(key);
            sleep(60);
            release(key);
            sleep(120);
        }
    }

    /** Waits for a screen. */
    static void waitScreen(int id) {
        waitFor("screen " + id, () -> screen() == id, 10000);
    }

    /** Waits until a condition holds, failing after a time-out. */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

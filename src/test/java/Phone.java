/*
 * Runs the game's MIDlet in a windowless MicroEmulator and gives the tests static helpers around
 * it. Buttons are found by name on the emulated device and sent through the MIDlet's display
 * access. Waits poll a condition, or queue work on the display's serial queue, to sync with
 * painting. Private fields and methods are reached by reflection. The overloads without a target
 * act on the current displayable cast to SquarePuzzleCanvas, so they fail while anything else is
 * shown.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game in MicroEmulator with no window: the real MIDlet, memory record stores, the silent
 * synthesizer of stubs/. Keys go in through the emulator's display as its buttons send them.
 */
final class Phone {
    private Phone() {
    }

    static void start() {
        // With the system class loader, the canvas the emulator shows is the same
        // SquarePuzzleCanvas class that game() casts to.
        Headless.main(new String[] {"--device", "square/device.xml", "--appclassloader", "system", "GameMIDlet"});
        waitForCanvas();
    }

    /** Starts the MIDlet again in the same emulator, over the same record stores. */
    static void startAgain() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForCanvas();
    }

    private static void waitForCanvas() {
        // Checks the MIDlet access before calling display(), which dereferences it.
        waitFor("the game's canvas", () -> MIDletBridge.getMIDletAccess() != null
                && display().getCurrent() instanceof SquarePuzzleCanvas, 10000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static SquarePuzzleCanvas game() {
        return (SquarePuzzleCanvas) display().getCurrent();
    }

    /** The key code that the device's button of this name sends. */
    static int key(String button) {
        // Searches the device's buttons by name, throwing when none matches.
        for (Object b : (Vector<?>) DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(button)) {
                return ((J2SEButton) b).getKeyCode();
            }
        }
        throw new IllegalArgumentException("no button " + button);
    }

    static void press(String... buttons) {
        // Settles after each button so the next press meets the state this one produced.
        for (String button : buttons) {
            display().keyPressed(key(button));
            display().keyReleased(key(button));
            settle();
        }
    }

    static void hold(String button) {
        // Does not settle; pair it with release.
        display().keyPressed(key(button));
    }

    static void release(String button) {
        display().keyReleased(key(button));
    }

    /** Waits until the key events and a frame of the game have gone through. */
    static void settle() {
        // The first call waits for queued key events, the sleep lets a frame be drawn, and the
        // second call waits out that frame's painting.
        onEventThread(() -> { });
        sleep(120);
        onEventThread(() -> { });
    }

    /** Runs r between two events of the display, so that it sees no half-painted frame. */
    static void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Display d = display().getDisplay();
        // callSerially runs r on the display's event thread; the latch lets the caller wait up to
        // 5 s and fail instead of hanging.
        d.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("the display's event thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static int pixel(int x, int y) {
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        // Masks off alpha, so the result compares with 24-bit colour constants.
        return img.getRGB(x, y) & 0xffffff;
    }

    static Object get(String field) {
        return get(game(), field);
    }

    static Object get(Object target, String field) {
        try {
            // getDeclaredField looks only in the target's own class, not in its superclasses.
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String field) {
        return num(game(), field);
    }

    static int num(Object target, String field) {
        // Takes any Number field; intValue truncates a long.
        return ((Number) get(target, field)).intValue();
    }

    /**
     * Holds the key that moves the hand's field towards lo..hi until it gets there, then lets go,
     * again while a frame's step carries it past.
     */
    static void steer(String field, String lessKey, String moreKey, int lo, int hi) {
        // Each round holds the key towards the range until the field reaches its near edge, then
        // releases and settles. If momentum carries it past, the next round steers back. For
        // example, from 30 towards 54..86, RIGHT is held until the field is at least 54; if it
        // stops at 90, LEFT is held next until it is at most 86.
        for (int tries = 0; tries < 20; tries++) {
            int from = num(field);
            if (from >= lo && from <= hi) {
                return;
            }
            String key = from < lo ? moreKey : lessKey;
            hold(key);
            waitFor(field + " to reach " + lo + ".." + hi, () -> from < lo ? num(field) >= lo : num(field) <= hi, 20000);
            release(key);
            settle();
        }
        throw new AssertionError(field + " did not settle in " + lo + ".." + hi + ": " + num(field));
    }

    static void set(String field, Object value) {
        set(game(), field, value);
    }

    static void set(Object target, String field, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String method, Object... args) {
        // Takes the first declared method with a matching name and argument count; boxed arguments
        // are unboxed for primitive parameters by invoke.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline is checked, so one that turns true at the
        // end still passes.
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
            throw new AssertionError(e);
        }
    }
}

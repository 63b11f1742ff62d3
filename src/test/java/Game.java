import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator's headless host and reaches the MiningCanvas that it
 * shows. The MIDlet's classes come from the emulator's class loader, so fields and methods are
 * reached by name; keys and calls run on the display's event thread, between the game's ticks.
 */
public final class Game {
    public final MIDlet midlet;
    public final Object canvas;

    private Game(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the packaged MIDlet with a record store kept in memory. */
    public static Game start(String... extraArgs) throws Exception {
        return startFrom("file:target/MGTiki.jar", "memory", extraArgs);
    }

    /** Starts the MIDlet from a jar or JAD, with the "memory" or "file" record store. */
    public static Game startFrom(String url, String rms, String... extraArgs) throws Exception {
        final String[] args = new String[extraArgs.length + 3];
        args[0] = "--rms";
        args[1] = rms;
        System.arraycopy(extraArgs, 0, args, 2, extraArgs.length);
        args[args.length - 1] = url;
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(() -> Headless.main(args), "host");
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            boolean ours = m != null && m != previous && m.getClass().getName().equals("MGTiki");
            Object display = ours ? m.getClass().getField("display").get(m) : null;
            if (display != null) {
                Object current = ((Display) display).getCurrent();
                if (current != null && current.getClass().getName().equals("MiningCanvas")) {
                    return new Game(m, current);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("MGTiki did not show its canvas");
    }

    /** Starts the MIDlet, skips the loading screen and the title and waits for the main menu. */
    public static Game atMainMenu(String... extraArgs) throws Exception {
        Game g = start(extraArgs);
        g.await("state", 0, 8000);
        g.press(-5);
        g.await("state", 3, 2000);
        return g;
    }

    /**
     * Plays shots until the hole ends in the score table: fire leaves the tee, fire twice shoots,
     * fire fast-forwards a rolling ball, brings a lost ball back and starts a player's turn, and
     * the hole-in-one screen is dismissed.
     */
    public void playOut() throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (i("state") != 26 && System.currentTimeMillis() < end) {
            if (i("state") == 30) {
                press(-6);
            } else if (i("state") == 24 && ",1,2,3,8,10,20,50,".contains("," + i("ballState") + ",")) {
                press(-5);
            } else {
                Thread.sleep(50);
            }
        }
        await("state", 26, 1000);
    }

    /** From the tee (ball state 1): fire to stand, fire for the power meter, fire to shoot. */
    public void shotFromTee() throws Exception {
        press(-5);
        press(-5);
        Thread.sleep(200);
        press(-5);
    }

    /** Picks the menu row that shows the given string (or, in the hole list, hole) id. */
    public void choose(int id) throws Exception {
        int[][] items = (int[][]) get("menuItems");
        int row = 0;
        while (items[row][0] != id) {
            row++;
        }
        while (i("menuSel") < row) {
            press(-2);
        }
        press(-6);
    }

    /** In play, quits to the main menu through the pause menu (after a lost ball or turn box). */
    public void quitToMenu() throws Exception {
        if (i("ballState") == 8 || i("ballState") == 10) {
            press(-5);
        }
        press(-6);
        choose(32);
        press(-6);
    }

    /** From the main menu or from play: play, then notice 23, then the mode menu. */
    public void modeMenu() throws Exception {
        if (i("state") == 24) {
            quitToMenu();
        }
        await("state", 3, 3000);
        choose(2);
        await("state", 21, 2000);
        press(-6);
    }

    /** From the main menu or from play, opens a practice hole through the menus. */
    public void practice(int hole) throws Exception {
        if (i("state") == 26) {
            // After a practice hole the same hole comes again.
            press(-6);
            await("state", 24, 2000);
        }
        modeMenu();
        choose(18);
        choose(hole < 9 ? 99 : 100);
        choose(hole);
        await("state", 28, 2000);
        press(-6);
        await("state", 24, 2000);
    }

    /** Sets fields of the canvas together on the event thread, between two frames. */
    public void setAll(Object... namesAndValues) throws Exception {
        setAndCall(null, namesAndValues);
    }

    /** Sets fields, then calls a method of the canvas (if named), within one event. */
    public void setAndCall(String method, Object... namesAndValues) throws Exception {
        setCallAndRead(method, null, namesAndValues);
    }

    /** As setAndCall, and returns the named int field as the call left it, in the same event. */
    public int setCallAndRead(final String method, final String read, final Object... namesAndValues) throws Exception {
        final Exception[] error = new Exception[1];
        final int[] value = new int[1];
        onEventThread(() -> {
            try {
                for (int k = 0; k < namesAndValues.length; k += 2) {
                    set((String) namesAndValues[k], namesAndValues[k + 1]);
                }
                if (method != null) {
                    canvas.getClass().getMethod(method).invoke(canvas);
                }
                if (read != null) {
                    value[0] = i(read);
                }
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        return value[0];
    }

    /** Puts the ball at pixel (x, y) rolling with the given speed in 16.16 pixels per step. */
    public void roll(int x, int y, int velX, int velY) throws Exception {
        setAll("ballX", x << 16, "ballY", y << 16, "velX", velX, "velY", velY, "timer", 0, "ballState", 20);
    }

    public Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    public int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public boolean b(String name) throws Exception {
        return (Boolean) get(name);
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    public Object getStatic(String cls, String name) throws Exception {
        Field f = canvas.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private Field field(String name) throws Exception {
        return field(canvas.getClass(), name);
    }

    /** The named field, declared in the class or a superclass, made accessible. */
    public static Field field(Class<?> cls, String name) throws Exception {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of the canvas (or a superclass) on the display's event thread. */
    public Object call(final String name, final Object... args) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        onEventThread(() -> {
            try {
                for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                            m.setAccessible(true);
                            result[0] = m.invoke(canvas, args);
                            return;
                        }
                    }
                }
                throw new NoSuchMethodException(name);
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        return result[0];
    }

    /**
     * The host ends the MIDlet. It runs between two ticks: the tick after it tears the MIDlet down
     * again, and two teardowns at once race in MicroEmulator's closing of the media players. So it
     * waits for the first tick, which runs on the MIDlet's own thread, to end.
     */
    public void destroy() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Thread first;
        while ((first = (Thread) getStatic("MGTiki", "gameThread")) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (first != null) {
            first.join(5000);
        }
        final Exception[] error = new Exception[1];
        onEventThread(() -> {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
    }

    public Display display() throws Exception {
        return (Display) midlet.getClass().getField("display").get(midlet);
    }

    public void onEventThread(Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread did not run the call");
        }
    }

    /**
     * Presses and releases a key. Outside play the canvas drops presses less than 200 ms apart, so
     * there the press comes 250 ms after the previous one.
     */
    public void press(int key) throws Exception {
        if (i("state") != 24) {
            Thread.sleep(250);
        }
        call("keyPressed", key);
        // keyReleased only acts in play; after the last key of a run the MIDlet may be gone.
        if (i("state") == 24) {
            call("keyReleased", key);
        }
    }

    /** Holds a key for the given time before releasing it. */
    public void hold(int key, long ms) throws Exception {
        call("keyPressed", key);
        Thread.sleep(ms);
        call("keyReleased", key);
    }

    /** Waits until the named int field reaches the value. */
    public void await(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (i(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + i(name) + ", expected " + value);
            }
            Thread.sleep(10);
        }
    }

    public String string(int id) throws Exception {
        byte[] s = ((byte[][]) getStatic("MiningCanvas", "strings"))[id];
        int n = 0;
        while (s[n] != 0) {
            n++;
        }
        return new String(s, 0, n, "ISO-8859-1");
    }
}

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

    /** Starts the MIDlet from the jar (or JAD) with a record store kept in memory. */
    public static Game start(String... extraArgs) throws Exception {
        final String[] args = new String[extraArgs.length + 3];
        args[0] = "--rms";
        args[1] = "memory";
        System.arraycopy(extraArgs, 0, args, 2, extraArgs.length);
        args[args.length - 1] = "file:target/MGTiki.jar";
        Thread host = new Thread(() -> Headless.main(args), "host");
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null) {
                Object current = Display.getDisplay(m).getCurrent();
                if (current != null && current.getClass().getName().equals("MiningCanvas")) {
                    return new Game(m, current);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("MGTiki did not show its canvas");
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
        for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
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

    public void onEventThread(Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        ((Display) midlet.getClass().getField("display").get(midlet)).callSerially(() -> {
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

    /** Presses and releases a key, 250 ms after the previous press, as a player would. */
    public void press(int key) throws Exception {
        Thread.sleep(250);
        call("keyPressed", key);
        // keyReleased only acts in play; after the last key of a run the MIDlet may be gone.
        if (i("state") == 24) {
            call("keyReleased", key);
        }
    }

    /** Holds a key for the given time before releasing it. */
    public void hold(int key, long ms) throws Exception {
        Thread.sleep(250);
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

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.sun.net.httpserver.HttpServer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real app once per JVM on MicroEmulator's headless device, with the reply files of
 * stubs/server served on loopback (and a server error for the code "broken"), and drives it as a
 * user would.
 */
final class Emulator {
    /**
     * Set once per JVM; start hands back this MIDlet on every later call.
     */
    static MIDlet midlet;
    static String lookupUrl;
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    static synchronized MIDlet start() throws Exception {
        if (midlet != null) {
            return midlet;
        }
        // Port 0 takes a free port; lookupUrl is built from the port given.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is looked up under stubs/server.
            Path file = Paths.get("stubs/server", exchange.getRequestURI().getPath());
            // A file named slow delays the reply by one second.
            if (file.endsWith("slow")) {
                sleep(1000);
            }
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A path ending in broken gives 500 whether or not a file exists. A missing or empty
            // file gives 404, so an empty reply cannot be served.
            int status = file.endsWith("broken") ? 500 : body.length > 0 ? 200 : 404;
            // A length of -1 sends no body; the body written after it is then empty.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        lookupUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        Path jad = Paths.get("target/test.jad");
        // The app's jad names localhost:8000; the copy in target points the app at this server
        // instead.
        Files.write(jad, new String(Files.readAllBytes(Paths.get("myscanner.jad")))
                .replace("http://localhost:8000/", lookupUrl).getBytes());
        PrintStream out = System.out;
        // Every byte still reaches the console and is also kept, under the lock, for output and
        // awaitOutput.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (output) {
                    output.write(b);
                }
            }
        }, true));
        System.setProperty("camera.image", "");
        Headless.main(new String[] {"--propertiesjad", jad.toString(), "--rms", "memory", "myScanner"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Returns only once the camera screen is shown.
        await("CameraCanvas", Displayable.class);
        return midlet;
    }

    /** What the app and its stand-ins printed so far. */
    static String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to ten seconds for the app or a stand-in to print the text. */
    static void awaitOutput(String text) {
        // 200 tries of 50 ms is the ten seconds.
        for (int i = 0; i < 200 && !output().contains(text); i++) {
            sleep(50);
        }
        assertTrue(text + " not printed", output().contains(text));
    }

    /** The current screen, once the display has run what was queued before. */
    static Displayable current() throws Exception {
        Display display = Display.getDisplay(midlet);
        CountDownLatch latch = new CountDownLatch(1);
        // callSerially runs after what the display had queued. The wait is capped at five seconds
        // and its result is not checked, so a stuck display still returns the current screen.
        display.callSerially(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
        return display.getCurrent();
    }

    /** Waits up to ten seconds for a screen of the given type. */
    static <T> T await(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown, but " + current());
    }

    static <T> T await(String className, Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            // Matched by name, as the app's classes come from the MIDlet's class loader.
            if (d != null && d.getClass().getName().equals(className)) {
                return type.cast(d);
            }
            sleep(50);
        }
        throw new AssertionError("no " + className + " shown, but " + current());
    }

    /** The command with this label on the current screen. */
    static Command find(String label) throws Exception {
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(current())) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    /** Presses the command with this label on the current screen. */
    static void command(String label) throws Exception {
        Command c = find(label);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, current());
    }

    static void key(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        // Waits for the display to handle the key before returning.
        current();
    }

    /** Calls a method of the running MIDlet. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : midlet.getClass().getDeclaredMethods()) {
            // Takes the first declared method with this name and argument count. Inherited methods
            // are not searched, and overloads with the same count are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(midlet, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** A static field of an app class, as loaded by the MIDlet's class loader. */
    static Field field(String className, String name) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Points the camera stand-in at this picture. */
    static void camera(BufferedImage picture) throws Exception {
        // The target folder must exist; the file goes at JVM exit.
        File file = File.createTempFile("camera", ".png", new File("target"));
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        System.setProperty("camera.image", file.getPath());
    }

    /** Back to the camera screen, as the app's Back does. */
    static void home() throws Exception {
        assertNotNull(start());
        call("showCamera");
        await("CameraCanvas", Displayable.class);
    }
}

/*
 * Calls the static format and loadLocale of the app's Messages by reflection through the emulated
 * MIDlet's class loader. The French bundles are written before the first test and deleted after
 * the last, and each test ends by loading the default bundle, because Messages and the emulator
 * are shared by every test in the JVM.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Messages as the app loads it inside MicroEmulator, whose MIDlet class loader reads resources
 * only beside the app's classes: the French bundles are put there for these tests.
 */
public class MessagesTest {
    static final Path french = Paths.get("target/classes/messages_fr.properties");
    static final Path canadian = Paths.get("target/classes/messages_fr_CA.properties");

    @BeforeClass
    public static void bundles() throws Exception {
        Files.write(french, "greeting=Bonjour\n".getBytes());
        Files.write(canadian, "greeting=Salut du Canada\n".getBytes());
    }

    @AfterClass
    public static void removeBundles() throws Exception {
        Files.delete(french);
        Files.delete(canadian);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // getMethod finds only public methods; the null receiver works because both methods are
        // static.
        Method method = Emulator.start().getClass().getClassLoader().loadClass("Messages").getMethod(name, types);
        return method.invoke(null, args);
    }

    static String format(String key, Object... args) throws Exception {
        // The arguments go in as one Object[] so they fill the varargs parameter.
        return (String) call("format", new Class<?>[] {String.class, Object[].class}, key, args);
    }

    static boolean load(String locale) throws Exception {
        return (Boolean) call("loadLocale", new Class<?>[] {String.class}, locale);
    }

    @After
    public void defaultBundle() throws Exception {
        load(null);
    }

    @Test
    public void argumentsFillTheirPlaces() throws Exception {
        assertEquals("The camera could not take a picture on phone.", format("apperror07", "phone"));
        // With no argument given, its place is filled with ???.
        assertEquals("The camera could not take a picture on ???.", format("apperror07"));
    }

    @Test
    public void missingKeyGivesQuestionMarks() throws Exception {
        assertEquals("???", format("no.such.key"));
    }

    @Test
    public void localeFallsBackToLanguageThenDefault() throws Exception {
        load("fr-CA");
        assertEquals("Salut du Canada", format("greeting"));
        // No fr_CA-style bundle exists for fr-BE, so it falls back to the language bundle; de-DE
        // has none at all and gets the default bundle, which has no greeting but does have
        // okcmdString.
        load("fr-BE");
        assertEquals("Bonjour", format("greeting"));
        load("de-DE");
        assertEquals("???", format("greeting"));
        assertEquals("OK", format("okcmdString"));
    }
}

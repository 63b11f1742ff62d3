/*
 * Checks which string file the MIDlet loads, from the manifest's or JAD's Force-Locale or else
 * from the JVM's default locale. jar() copies the packaged jar, adds the German string file from
 * the test resources, and optionally sets Force-Locale in the manifest. Each run starts the copy
 * in the headless host and destroys it at once. It then reads LocaleResources.locale and string 0
 * through the MIDlet's class loader.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class LanguageTest {

    /** The packaged jar with the test's German string file, and Force-Locale in its manifest if given. */
    private static File jar(String forceLocale) throws Exception {
        // A temporary file, so each run gets a fresh jar.
        File out = File.createTempFile("MGTiki", ".jar");
        try (JarFile in = new JarFile("target/MGTiki.jar")) {
            Manifest manifest = in.getManifest();
            if (forceLocale != null) {
                manifest.getMainAttributes().put(new Attributes.Name("Force-Locale"), forceLocale);
            }
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(out), manifest)) {
                for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    // META-INF entries are skipped because the JarOutputStream constructor already
                    // writes the edited manifest, and copying the old one would duplicate that
                    // entry.
                    if (!entry.getName().startsWith("META-INF/")) {
                        copy(in.getInputStream(entry), jar, entry.getName());
                    }
                }
                copy(LanguageTest.class.getResourceAsStream("/de_base.str"), jar, "de_base.str");
            }
        }
        return out;
    }

    /**
     * Each entry's input stream is closed once copied.
     */
    private static void copy(InputStream in, JarOutputStream jar, String name) throws Exception {
        jar.putNextEntry(new JarEntry(name));
        in.transferTo(jar);
        in.close();
        jar.closeEntry();
    }

    private static Game start(String url) throws Exception {
        Game g = Game.startFrom(url, "memory");
        // The MIDlet is destroyed before the next start, and the 500 ms pause lets teardown
        // finish; static fields stay readable through its class loader.
        g.destroy();
        Thread.sleep(500);
        return g;
    }

    @Test
    public void forceLocaleOrTheDeviceLocalePicksTheStringFile() throws Exception {
        // The device's locale, with and without a string file of its language.
        Locale.setDefault(Locale.GERMANY);
        Game g = start(jar(null).toURI().toString());
        assertEquals("de", g.getStatic("LocaleResources", "locale"));
        assertEquals("Hauptmenu", g.string(0));
        Locale.setDefault(Locale.ITALY);
        g = start(jar(null).toURI().toString());
        assertEquals("it", g.getStatic("LocaleResources", "locale"));
        assertEquals("Main menu", g.string(0));
        Locale.setDefault(Locale.JAPAN);
        g = start(jar(null).toURI().toString());
        assertEquals("en", g.getStatic("LocaleResources", "locale"));
        assertEquals("Main menu", g.string(0));
        // Force-Locale in the manifest, or in the JAD, comes before the device's locale.
        g = start(jar("de-DE").toURI().toString());
        assertEquals("de", g.getStatic("LocaleResources", "locale"));
        assertEquals("Hauptmenu", g.string(0));
        // The JAD points at a jar without Force-Locale and carries Force-Locale: de itself.
        File jad = File.createTempFile("MGTiki", ".jad");
        String jar = jar(null).toURI().toString();
        Files.write(jad.toPath(), ("MIDlet-1: MGTiki, , MGTiki\nMIDlet-Name: MGTiki\nMIDlet-Vendor: MGTiki\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: " + jar + "\nForce-Locale: de\n").getBytes("ISO-8859-1"));
        g = start(jad.toURI().toString());
        assertEquals("de", g.getStatic("LocaleResources", "locale"));
        assertEquals("Hauptmenu", g.string(0));
    }
}

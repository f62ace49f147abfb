import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The language bundles and the images, as the program loads them from the class path. */
public class BundlesTest {

    /** Switches the language as LoadTask and SettingsMenu do; index 6 is the main list's first entry. */
    @Test
    public void switchesLanguage() throws Exception {
        // The first bundle loaded, as at a start in German, sets the locale too.
        Field loaded = Strings.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        Strings.loadBundle("/de.loc");
        assertEquals("de", Strings.languageCode);
        assertEquals(',', Strings.decimalSeparator);
        Strings.loadBundle("/en.loc");
        assertEquals("Send fax", Strings.getString(6));
        // Format 0 with "3" filled in.
        assertEquals("New status for 3 job(s).", Strings.formatString(0, "3"));
        Strings.loadBundle("/de.loc");
        assertEquals("Fax senden", Strings.getString(6));
        assertEquals("Neuer Status für 3 Auftrag/Aufträge.", Strings.formatString(0, "3"));
        // A bundle loaded over another one also sets the locale from its end block.
        assertEquals("de", Strings.languageCode);
        Strings.loadBundle("/en.loc");
        assertEquals("Send fax", Strings.getString(6));
        assertEquals("en", Strings.languageCode);
    }

    /** Every image that the code names is on the class path and decodes as a MIDP image. */
    @Test
    public void loadsEveryImage() throws Exception {
        Emulator.device();
        // Only quoted literals of the form "/name.png" are found; \w+ leaves out names with a
        // dash, a dot or a subfolder.
        Pattern png = Pattern.compile("\"(/\\w+\\.png)\"");
        Set<String> names = new TreeSet<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("src/main/java"), "*.java")) {
            for (Path file : files) {
                Matcher m = png.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    names.add(m.group(1));
                }
            }
        }
        // Guards against a pattern that matches nothing, which would let the loop pass with no
        // images.
        assertTrue(names.size() > 0);
        for (String name : names) {
            // createImage throws if the resource is missing or not a decodable image, which fails
            // the test.
            assertNotNull(name, Image.createImage(BundlesTest.class.getResourceAsStream(name)));
        }
    }
}

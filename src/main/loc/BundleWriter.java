import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Build tool, not part of the MIDlet: writes each <lang>.txt of a folder as the binary <lang>.loc
 * that Strings.readBundle reads. The build runs it with
 *     java src/main/loc/BundleWriter.java src/main/loc <classes folder>
 */
public class BundleWriter {

    public static void main(String[] args) throws IOException {
        Path out = Files.createDirectories(Paths.get(args[1]));
        try (DirectoryStream<Path> sources = Files.newDirectoryStream(Paths.get(args[0]), "*.txt")) {
            for (Path source : sources) {
                // de.txt is written as de.loc in the output folder, which the program then loads
                // as "/de.loc".
                String name = source.getFileName().toString().replace(".txt", ".loc");
                try (OutputStream file = Files.newOutputStream(out.resolve(name))) {
                    write(Files.readAllLines(source, StandardCharsets.UTF_8), new DataOutputStream(file));
                }
            }
        }
    }

    static void write(List<String> lines, DataOutputStream out) throws IOException {
        TreeMap<Integer, String> strings = new TreeMap<>();
        List<String[]> formats = new ArrayList<>();
        String[] locale = null;
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so "@format\tx\t" yields three fields.
            String[] f = line.split("\t", -1);
            if (f[0].equals("@format")) {
                // A format line with one field after the tag gets an empty second value.
                formats.add(new String[] { f[1], f.length > 2 ? f[2] : "" });
            } else if (f[0].equals("@locale")) {
                // The last @locale line wins; it needs at least eleven fields, read by index
                // below.
                locale = f;
            } else {
                // A later line for the same index replaces the earlier text.
                strings.put(Integer.valueOf(f[0]), f[1]);
            }
        }
        // Strings by index; unused indices are empty.
        int count = strings.isEmpty() ? 0 : strings.lastKey() + 1;
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            // writeUTF prefixes a two-byte length, so each encoded string must stay under 64 KiB
            // or it throws UTFDataFormatException.
            out.writeUTF(strings.getOrDefault(i, ""));
        }
        out.writeInt(formats.size());
        for (String[] pair : formats) {
            out.writeUTF(pair[0]);
            out.writeUTF(pair[1]);
        }
        // No plural entries.
        out.writeInt(0);
        // Locale block: code, name, seven characters, unknown text, then an empty partner language.
        out.writeUTF(locale[1]);
        out.writeUTF(locale[2]);
        for (int i = 3; i < 10; i++) {
            // Only the first character of fields 3 to 9 is kept, as a two-byte char.
            out.writeChar(locale[i].charAt(0));
        }
        out.writeUTF(locale[10]);
        out.writeUTF("");
    }
}

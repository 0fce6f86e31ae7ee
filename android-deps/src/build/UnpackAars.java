/*
 * Turns a folder of AAR archives into plain classes on a class folder. For each archive, in sorted
 * path order, main copies the entries of its inner classes.jar into the class folder through
 * unzip. It also reads the package attribute of the manifest and, if the archive has an R.txt,
 * writes an R source built by rClass under that package's folder. All R sources are then compiled
 * together by the system Java compiler into the same class folder. The static nextId counter is
 * shared by every rClass call, so ids never repeat across archives.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Puts each AAR's classes.jar into the class folder and compiles one R class per AAR from its
 * R.txt, every id a distinct value in the app range (View.setTag refuses others).
 * Arguments: AAR folder, class folder, folder for the R sources.
 */
public class UnpackAars {
    /**
     * Next id to hand out, counted up over all archives: the first entry gets 0x7f000001, the next
     * 0x7f000002, and so on.
     */
    private static int nextId = 0x7f000001;

    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        Path sources = Paths.get(args[2]);
        List<String> rFiles = new ArrayList<>();
        try (Stream<Path> aars = Files.list(Paths.get(args[0]))) {
            // Files.list gives no order; sorting makes every run hand out the same ids to the same
            // entries.
            for (Path aar : (Iterable<Path>) aars.sorted()::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry classesJar = zip.getEntry("classes.jar");
                    if (classesJar != null) {
                        unzip(zip.getInputStream(classesJar), classes);
                    }
                    ZipEntry rTxt = zip.getEntry("R.txt");
                    String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
                    // Only the first package="..." in the manifest text is used; without one, no R
                    // class is written for that archive.
                    Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (rTxt != null && pkg.find()) {
                        String text = new String(zip.getInputStream(rTxt).readAllBytes(), StandardCharsets.UTF_8);
                        // A package a.b.c is written to a/b/c/R.java under the source folder.
                        Path file = sources.resolve(pkg.group(1).replace('.', '/')).resolve("R.java");
                        Files.createDirectories(file.getParent());
                        Files.writeString(file, rClass(pkg.group(1), text));
                        rFiles.add(file.toString());
                    }
                }
            }
        }
        if (!rFiles.isEmpty()) {
            List<String> javacArgs = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
            javacArgs.addAll(rFiles);
            // run returns 0 on success; null streams leave input and messages on the standard
            // streams, and any other result stops the build.
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(new String[0])) != 0) {
                throw new IllegalStateException("R classes did not compile");
            }
        }
    }

    private static void unzip(InputStream jar, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Names are resolved and normalized first, so a name with ".." segments is judged
                // by where it really lands.
                Path target = into.resolve(entry.getName()).normalize();
                // Entries landing outside the class folder are skipped, and so are directory
                // entries, because each file's parent folders are created as needed.
                if (!target.startsWith(into) || entry.isDirectory()) continue;
                Files.createDirectories(target.getParent());
                // Copies only the current entry, since the stream ends at the entry's end; a class
                // of the same name from an earlier archive is replaced.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** R.txt lines read "int type name value" or "int[] styleable name { values }". */
    private static String rClass(String pkg, String text) {
        StringBuilder out = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        String type = null;
        for (String line : text.split("\n")) {
            // A limit of 4 keeps an array value such as "{ 0x7f010000, 0x7f010001 }" whole in
            // words[3] despite its spaces; blank or short lines are skipped.
            String[] words = line.trim().split(" ", 4);
            if (words.length < 4) continue;
            // Lines of one type are expected next to each other: each change of type closes the
            // open nested class and opens one for the new type.
            if (!words[1].equals(type)) {
                if (type != null) out.append("}\n");
                type = words[1];
                out.append("public static final class ").append(type).append(" {\n");
            }
            String value;
            if (words[0].equals("int[]")) {
                // Counts elements by commas: "{ a, b }" gives 2 and fresh ids {n,n+1}; "{ }"
                // strips to empty and gives 0 and "{}", where splitting alone would count 1.
                int count = words[3].replaceAll("[{} ]", "").isEmpty() ? 0 : words[3].split(",").length;
                StringBuilder ids = new StringBuilder("{");
                for (int i = 0; i < count; i++) ids.append(i == 0 ? "" : ",").append(nextId++);
                value = ids.append("}").toString();
            } else {
                // Plain styleable ints keep their written value, as they are positions within a
                // styleable array; every other int gets a fresh id.
                value = type.equals("styleable") ? words[3] : String.valueOf(nextId++);
            }
            out.append("public static ").append(words[0]).append(' ').append(words[2]).append(" = ").append(value).append(";\n");
        }
        if (type != null) out.append("}\n");
        return out.append("}\n").toString();
    }
}

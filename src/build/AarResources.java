/*
 * Reads two lists of AAR paths, unpacks each AAR into target/aar/<index>, extracts its jars into
 * target/classes or target/test-classes, and gathers the res folders, assets and R.txt files of
 * runtime AARs only. One aapt run then links the app's and these resources into resources.ap_,
 * writes the app's R sources and a combined R.txt of linked ids. After that, each library package
 * gets an R.java whose fields take their ids from that combined R.txt, so aapt must succeed before
 * the second loop reads it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (generate-sources): unpacks the AARs that Maven resolved, links the app's and their
 * resources with aapt into target/resources.ap_, and writes the R classes of the app's two packages
 * and of every library package. Arguments: the project folder and the framework-res.apk to link
 * against.
 */
public class AarResources {
    public static void main(String[] args) throws Exception {
        // args[0] is the project folder; every unpacked AAR and the merged assets live under
        // target/aar.
        Path base = Path.of(args[0]), target = base.resolve("target"), work = target.resolve("aar");
        Path assets = work.resolve("assets"), gen = target.resolve("generated-sources/r");
        // Runtime AARs come first, so an index below runtime.size() marks a runtime AAR; a test
        // AAR that is also on the runtime list is skipped and counts as runtime.
        List<String> runtime = classpath(target.resolve("aars-runtime.txt"));
        List<String> all = new ArrayList<>(runtime);
        for (String aar : classpath(target.resolve("aars-test.txt"))) if (!all.contains(aar)) all.add(aar);

        // The app's own res folder is the first -S; each runtime library's res folder is appended
        // after it in the loop.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--no-version-vectors", "-M", base + "/src/main/AndroidManifest.xml", "-S", base + "/src/main/res"));
        // The app's assets are copied before any library's, and copyTree keeps files that already
        // exist, so an app asset wins over a library asset with the same path.
        copyTree(base.resolve("src/main/assets"), assets);
        // Keyed by manifest package in first-seen order; AARs that share a package add their R.txt
        // files to one list and get one merged R class.
        Map<String, List<Path>> libraries = new LinkedHashMap<>();
        for (int i = 0; i < all.size(); i++) {
            // Each AAR gets a folder named by its index, e.g. the third AAR unpacks into
            // target/aar/2.
            Path dir = work.resolve(Integer.toString(i));
            unzip(Path.of(all.get(i)), dir);
            // With three runtime AARs, indexes 0 to 2 go into classes and index 3 and up into
            // test-classes.
            Path classes = target.resolve(i < runtime.size() ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.forEach(jars::add); }
            // The exists check covers AARs without a classes.jar.
            for (Path jar : jars) if (Files.exists(jar)) unzip(jar, classes);
            // Test-only AARs contribute classes but no resources, assets or R class.
            if (i >= runtime.size()) continue;
            if (Files.isDirectory(dir.resolve("res"))) {
                // The unpacked copy is rewritten in place before aapt reads it.
                rewriteForAapt1(dir.resolve("res"));
                aapt.addAll(List.of("-S", dir.resolve("res").toString()));
            }
            copyTree(dir.resolve("assets"), assets);
            // Takes the first package="..." attribute in the manifest text; without a match or
            // without R.txt the library gets no R class.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find() && Files.exists(dir.resolve("R.txt")))
                libraries.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(dir.resolve("R.txt"));
        }
        // Created even when neither the app nor any AAR has assets, so the -A folder exists.
        Files.createDirectories(assets);
        Files.createDirectories(gen);
        // -m makes package folders under -J, and --output-text-symbols writes target/R.txt, which
        // the loop below reads.
        aapt.addAll(List.of("-A", assets.toString(), "-I", args[1], "-m", "-J", gen.toString(),
                "--extra-packages", "in.web2droid.callforwarding", "--output-text-symbols", target.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log; a nonzero exit stops the build before
        // any library R is written.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Each library's R holds the symbols of its own R.txt, with the ids that the link gave them.
        Map<String, String> linked = new LinkedHashMap<>();
        // Maps "type name" to the full linked line; a later line with the same key replaces an
        // earlier one.
        for (String line : Files.readAllLines(target.resolve("R.txt"))) linked.put(key(line), line);
        for (Map.Entry<String, List<Path>> library : libraries.entrySet()) {
            // TreeMap orders the nested classes by resource type name, e.g. anim before attr.
            Map<String, List<String>> byType = new TreeMap<>();
            for (Path rTxt : library.getValue())
                for (String line : Files.readAllLines(rTxt)) {
                    // A symbol absent from the linked table gives "", which splits into one field
                    // and is skipped; otherwise f holds value type, resource type, name and value.
                    String[] f = linked.getOrDefault(key(line), "").split(" ", 4);
                    if (f.length < 4) continue;
                    // "int id title 0x7f080001" becomes "public static int title = 0x7f080001;" in
                    // class id, and a "{ 0x1, 0x2 }" value becomes "new int[] { 0x1, 0x2 }".
                    String field = "        public static " + f[0] + " " + f[2] + " = "
                            + f[3].replace("{", "new int[] {") + ";";
                    List<String> fields = byType.computeIfAbsent(f[1], k -> new ArrayList<>());
                    // Drops repeats when several R.txt files of one package list the same symbol.
                    if (!fields.contains(field)) fields.add(field);
                }
            StringBuilder java = new StringBuilder("package " + library.getKey() + ";\n\npublic final class R {\n");
            byType.forEach((type, fields) -> java.append("    public static final class ").append(type)
                    .append(" {\n").append(String.join("\n", fields)).append("\n    }\n"));
            // Dots become folders, e.g. package a.b is written to gen/a/b/R.java.
            Path file = gen.resolve(library.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
    }

    /** "int id title 0x7f..." gives "id title". */
    private static String key(String line) {
        // The limit of 4 keeps a value that contains spaces, such as an int[] list, whole in the
        // last field.
        String[] f = line.split(" ", 4);
        // Blank or short lines get the key "", which the lookup treats as not linked.
        return f.length < 4 ? "" : f[1] + " " + f[2];
    }

    private static List<String> classpath(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        // A missing list file gives an empty list; the text is trimmed, split on the platform path
        // separator, and empty entries are dropped.
        if (Files.exists(file))
            for (String entry : Files.readString(file).trim().split(java.io.File.pathSeparator))
                if (!entry.isEmpty()) list.add(entry);
        return list;
    }

    /** aapt 1 does not know a few forms that newer AARs use; the copies are rewritten to older ones. */
    private static void rewriteForAapt1(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            // Only XML resource files are read and possibly rewritten.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                String text = Files.readString(file);
                // id elements become item elements of type id, and the two regexes remove format
                // from attr declarations of android: attributes, whether format comes after or
                // before the name.
                String fixed = text.replace("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>")
                        .replaceAll("(<attr[^>]*name=\"android:[^\"]*\"[^>]*?)\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("(<attr[^>]*?)\\s+format=\"[^\"]*\"([^>]*name=\"android:)", "$1$2");
                // Outside values folders, such as layouts, references to @id/ become @+id/, so the
                // id is declared where it is used.
                if (!file.getParent().getFileName().toString().startsWith("values"))
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                // Files are written only when a rewrite changed them.
                if (!fixed.equals(text)) Files.writeString(file, fixed);
            }
        }
    }

    /** Copies the files of from into to, keeping those that to already has. */
    private static void copyTree(Path from, Path to) throws IOException {
        // A missing source folder copies nothing.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The relative path goes through a string so it resolves under the target folder.
                Path copy = to.resolve(from.relativize(file).toString());
                // The first copy of a path wins; later sources never overwrite it.
                if (Files.exists(copy)) continue;
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy);
            }
        }
    }

    /** Unzips all but module and signature metadata, which would change how the classes load. */
    private static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // Directory entries are skipped because parent folders are created for each file.
                if (e.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class")) continue;
                Path out = to.resolve(name).normalize();
                // normalize plus startsWith skips entries whose names, for example with "../",
                // would land outside the target folder.
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // REPLACE_EXISTING lets a later jar overwrite a class of the same name, unlike
                // copyTree, where the first file wins.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

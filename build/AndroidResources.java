/*
 * Turns library archives and the app's own res into the R classes, resources.ap_ and test config
 * that an Android build needs. main does the work in a fixed order. Main-scope archives are
 * unpacked first and collect package names and res directories. Test-scope archives only add
 * classes. rewriteLibraryResources then edits the copied XML, and a single aapt call reads all res
 * directories. The static fields base and target are set at the start of main and read by unpack,
 * so nothing else can run before main.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step that stands in for the Android Gradle plugin: run by Maven (exec-maven-plugin) as
 * `java build/AndroidResources.java <project dir> <framework-res.apk>`.
 * - installs Debian's aapt and android-framework-res when they are missing;
 * - unpacks the classes of every library AAR (target/aars, target/aars-test) onto the class path;
 * - copies the libraries' resources, rewritten where aapt v1 rejects them as shipped;
 * - runs aapt once: R.java for the app and every library package, and target/resources.ap_;
 * - writes Robolectric's com/android/tools/test_config.properties.
 */
public class AndroidResources {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path frameworkRes = Paths.get(args[1]);
        // The install runs if either the aapt binary or the framework apk is absent. A failing
        // shell exit stops the build through the exception that run throws.
        if (!Files.exists(Paths.get("/usr/bin/aapt")) || !Files.exists(frameworkRes)) {
            run(List.of("sh", "-c", "apt-get update -qq && apt-get install -y -qq aapt android-framework-res"));
        }
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // Holds the main archives' file names, so the test loop skips any archive already unpacked
        // into classes. For example, an archive present in both aars and aars-test is handled only
        // once.
        Set<String> mainAars = new HashSet<>();
        for (Path aar : list(target.resolve("aars"))) {
            mainAars.add(aar.getFileName().toString());
            unpack(aar, target.resolve("classes"), packages, resDirs);
        }
        for (Path aar : list(target.resolve("aars-test"))) {
            if (!mainAars.contains(aar.getFileName().toString())) {
                // Test-only archives get throwaway lists: their res and packages never reach aapt,
                // and only their classes land in test-classes.
                unpack(aar, target.resolve("test-classes"), new ArrayList<>(), new ArrayList<>());
            }
        }
        // This must come after every unpack and before aapt, because aapt reads the rewritten
        // copies.
        rewriteLibraryResources(resDirs);

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m with -J writes the R sources into gen. The app's own res is the first -S, ahead of
        // every library directory.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes.toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Library res directories are added in the sorted archive order that list() produced.
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // The packages are colon-joined, so aapt writes an R class under each library package too;
        // packages a.b and c.d become "a.b:c.d". The empty check keeps the flag from being passed
        // with no value.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        run(cmd);

        // Both paths point at files that already exist, the manifest and the resources.ap_ that
        // run(cmd) just wrote, so this step must follow aapt.
        Path config = target.resolve("generated-test-resources/robolectric/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.evtelio.digifarm\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory yields an empty list, so a project with no test libraries still gets
        // through. Sorting gives a stable order from run to run.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Classes go into classesDir; res is copied to target/aar-res/NAME/res once; the package joins R when R.txt lists anything. */
    static void unpack(Path aar, Path classesDir, List<String> packages, List<Path> resDirs) throws IOException {
        // The .aar suffix is stripped, so "foo-1.0.aar" unpacks to aar-res/foo-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path out = target.resolve("aar-res").resolve(name);
        // There is one stamp per classes directory, for example ".unpacked-classes". Once it
        // exists, jar and res extraction are skipped. The manifest and R.txt are still read, so
        // packages and resDirs fill up on every run.
        Path stamp = out.resolve(".unpacked-" + classesDir.getFileName());
        String pkg = null;
        boolean hasR = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    // The first package attribute found wins. With no match, pkg stays null and
                    // the archive never joins --extra-packages.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    // A blank R.txt marks an archive without resource symbols, so no R class is
                    // generated for its package.
                    hasR = !read(zip, e).isBlank();
                } else if (!Files.exists(stamp) && (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) {
                    extractJar(zip.getInputStream(e), classesDir);
                } else if (!Files.exists(stamp) && n.startsWith("res/") && !e.isDirectory()) {
                    // The entry name keeps its res/ prefix, so files land in out/res, the
                    // directory registered below.
                    Path dest = out.resolve(n);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        // The directory is created before the stamp, so an archive with no res/ entries still gets
        // stamped.
        Files.createDirectories(out);
        if (!Files.exists(stamp)) Files.createFile(stamp);
        if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
        if (hasR && pkg != null) packages.add(pkg);
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void extractJar(InputStream jar, Path dir) throws IOException {
        // The inner jar is read as a stream straight out of the archive. Files.copy takes only the
        // current entry, because getNextEntry bounds the stream to it.
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // META-INF is skipped so no jar's manifest or signature files land among the classes.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path dest = dir.resolve(e.getName());
            Files.createDirectories(dest.getParent());
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Matches a trailing API qualifier: "values-v31" and "values-night-v31" both give 31.
     */
    static final Pattern QUALIFIED_API = Pattern.compile(".*-v(\\d+)$");

    /** Rewrites the copies so that aapt v1 with the API 29 framework accepts them; the libraries' code stays as shipped. */
    static void rewriteLibraryResources(List<Path> resDirs) throws IOException {
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> xml = new ArrayList<>();
        for (Path res : resDirs) {
            try (Stream<Path> s = Files.list(res)) {
                for (Path dir : s.collect(Collectors.toList())) {
                    Matcher api = QUALIFIED_API.matcher(dir.getFileName().toString());
                    // Directories qualified above API 29, such as values-v31, are deleted
                    // outright; values-v29 stays. Only direct children of res are checked, and XML
                    // files are collected one level down.
                    if (api.matches() && Integer.parseInt(api.group(1)) > 29) { deleteTree(dir); continue; }
                    try (Stream<Path> f = Files.list(dir)) { f.filter(p -> p.toString().endsWith(".xml")).forEach(xml::add); }
                }
            }
        }
        // Every macro from every library goes into one map before any file changes, so a reference
        // can resolve to a macro another library defines. For a duplicate name, the last file read
        // wins.
        for (Path p : xml) {
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path p : xml) {
            String t = Files.readString(p), o = t;
            String dir = p.getParent().getFileName().toString();
            if (dir.startsWith("values")) {
                // Macro definitions are removed first. Then `<id name="x"/>` becomes an id item, a
                // dimen like "50%" becomes a fraction item, and format is dropped from android:
                // attr references.
                t = macro.matcher(t).replaceAll("");
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                t = t.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
                t = t.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                        .replaceAll("<attr name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"");
                // Style items setting android:lStar are dropped along with their leading
                // whitespace, since android:lStar is no longer declared under that name.
                t = t.replaceAll("\\s*<item name=\"android:lStar\">[^<]*</item>", "");
            }
            // In layouts, an @id reference becomes @+id, so an id that nothing declares is created
            // rather than failing the link.
            if (dir.startsWith("layout")) t = t.replace("\"@id/", "\"@+id/");
            t = t.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            // Up to five passes let a macro whose value is itself a @macro reference resolve.
            // Unknown names stay as written, and quoteReplacement keeps any $ or \ in a value
            // literal.
            for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
                m.appendTail(sb);
                t = sb.toString();
            }
            t = systemColors(t);
            // Only changed files are written back.
            if (!t.equals(o)) Files.writeString(p, t);
        }
    }

    /** API 31 dynamic colours (@android:color/system_*) map to Material's static tonal palettes. */
    static String systemColors(String t) {
        Map<String, String> palette = Map.of("accent1", "primary", "accent2", "secondary", "accent3", "tertiary",
                "neutral1", "neutral", "neutral2", "neutral_variant");
        Matcher m = Pattern.compile("@android:color/system_(accent1|accent2|accent3|neutral1|neutral2)_(\\d+)").matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Integer division maps a shade to a tone. system_accent1_600 gives 100 - 60 = 40, so
            // it becomes m3_ref_palette_primary40; neutral2_10 gives neutral_variant99.
            int tone = 100 - Integer.parseInt(m.group(2)) / 10;
            m.appendReplacement(sb, "@color/m3_ref_palette_" + palette.get(m.group(1)) + tone);
        }
        m.appendTail(sb);
        // Any system colour outside the five families becomes a fixed mid grey.
        return sb.toString().replaceAll("@android:color/system_[a-z0-9_]+", "#FF808080");
    }

    static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The message names only the first two words, such as "failed: aapt package". The tool's
        // own output has already reached the console through inheritIO.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }
}

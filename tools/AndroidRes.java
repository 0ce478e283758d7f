import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android build steps Maven has no plugin for. Run with the JDK's source launcher:
 *
 * <pre>
 * java tools/AndroidRes.java unpack AAR_FILES_DIR UNPACK_DIR CLASSES_DIR [FRAMEWORK_API]
 *     Unzips every *.aar of AAR_FILES_DIR into UNPACK_DIR/&lt;name&gt;/ (maven-dependency-plugin has no
 *     'aar' unarchiver), rewrites the aapt2-only syntax of its res/ for aapt v1, and extracts its
 *     classes.jar and libs/*.jar into CLASSES_DIR. With FRAMEWORK_API (the API level of the
 *     framework that 'link' gets as -I, e.g. 29 for Debian's framework-res.apk), res folders for
 *     newer APIs (-v30 and up for 29) are dropped and android:lStar (API 31) in styleables is
 *     replaced by a local attribute of the same R field name, since aapt can't resolve them.
 *
 * java tools/AndroidRes.java link MANIFEST APP_RES UNPACK_DIR GEN_JAVA_DIR OUT_APK FRAMEWORK [ASSETS [ALIASES]]
 *     Runs aapt (v1, or $AAPT) over the app's res/ and every unpacked AAR's res/ (-S each, app first,
 *     --auto-add-overlay) against FRAMEWORK (-I): OUT_APK (resources.arsc, binary XML, manifest) for
 *     Robolectric, the app's R.java, and an R.java for every AAR package with the symbols of that AAR's
 *     R.txt (ANDROIDRES_EXTRA_PACKAGES=true: aapt's --extra-packages instead, each R with every symbol).
 *     Writes R.txt and aapt-command.txt next to GEN_JAVA_DIR; does nothing when the APK is up to date.
 *     ALIASES: colon-separated packages that get a copy of the app's R (the code imports it under them).
 * </pre>
 */
public class AndroidRes {

  public static void main(String[] args) throws Exception {
    if (args.length >= 4 && args[0].equals("unpack")) {
      unpack(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]),
          args.length > 4 && !args[4].isBlank() ? Integer.parseInt(args[4].trim()) : Integer.MAX_VALUE);
    } else if (args.length >= 7 && args[0].equals("link")) {
      link(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), Path.of(args[4]), Path.of(args[5]),
          Path.of(args[6]), args.length > 7 && !args[7].isBlank() ? Path.of(args[7]) : null);
      if (args.length > 8) writeAppRAliases(Path.of(args[1]), Path.of(args[4]), args[8]);
    } else {
      System.err.println("usage: AndroidRes unpack AAR_FILES_DIR UNPACK_DIR CLASSES_DIR [FRAMEWORK_API]\n"
          + "       AndroidRes link MANIFEST APP_RES UNPACK_DIR GEN_JAVA_DIR OUT_APK FRAMEWORK [ASSETS]");
      System.exit(2);
    }
  }

  // ---------------------------------------------------------------- unpack

  static void unpack(Path aarFiles, Path unpackDir, Path classesDir, int frameworkApi) throws IOException {
    Files.createDirectories(unpackDir);
    Files.createDirectories(classesDir);
    if (!Files.isDirectory(aarFiles)) return;
    List<Path> aars;
    try (Stream<Path> s = Files.list(aarFiles)) {
      aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    int fresh = 0;
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dest = unpackDir.resolve(name);
      Path stamp = dest.resolve(".unpacked");
      String stampText = aar + " framework-api=" + frameworkApi;
      if (Files.exists(stamp) && Files.readString(stamp).equals(stampText)
          && !Files.getLastModifiedTime(aar).toInstant().isAfter(Files.getLastModifiedTime(stamp).toInstant())) {
        continue;
      }
      deleteTree(dest);
      unzip(Files.newInputStream(aar), dest, n -> true);
      dropNewerApiFolders(dest.resolve("res"), frameworkApi);
      fixResForAaptV1(dest.resolve("res"), frameworkApi);
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dest.resolve("classes.jar"))) jars.add(dest.resolve("classes.jar"));
      if (Files.isDirectory(dest.resolve("libs"))) {
        try (Stream<Path> s = Files.list(dest.resolve("libs"))) {
          s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
      }
      for (Path jar : jars) {
        unzip(Files.newInputStream(jar), classesDir, AndroidRes::isClassPathEntry);
      }
      Files.writeString(stamp, stampText);
      fresh++;
    }
    System.out.println("AndroidRes: " + aars.size() + " AARs in " + unpackDir + " (" + fresh + " unpacked now)");
  }

  static boolean isClassPathEntry(String n) {
    return !(n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
        || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)"));
  }

  static void unzip(InputStream in, Path dest, java.util.function.Predicate<String> accept) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(in)) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        String n = e.getName();
        if (!accept.test(n)) continue;
        Path out = dest.resolve(n).toAbsolutePath().normalize();
        if (!out.startsWith(dest.toAbsolutePath().normalize())) throw new IOException("bad zip entry " + n);
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }

  // ------------------------------------------------- aapt2-only syntax -> aapt v1

  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
  static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b.*?</declare-styleable>)", Pattern.DOTALL);
  // in a styleable, <attr name="android:foo" format="..."/> (or with <enum>/<flag> children) is taken by
  // aapt v1 as a second definition of the framework attribute: keep only the reference
  static final Pattern ANDROID_ATTR_BLOCK =
      Pattern.compile("<attr\\b([^>]*\\bname=\"android:[^\"]+\"[^>]*[^/])>.*?</attr>", Pattern.DOTALL);
  static final Pattern ANDROID_ATTR_TAG = Pattern.compile("<attr\\b([^>]*\\bname=\"android:[^\"]+\"[^>]*?)\\s*/>");
  static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");

  static final Pattern API_QUALIFIER = Pattern.compile("-v(\\d+)(-|$)");

  /** res/values-v31 etc. when the framework given to aapt is older: they name framework symbols it lacks. */
  static void dropNewerApiFolders(Path res, int frameworkApi) throws IOException {
    if (!Files.isDirectory(res) || frameworkApi == Integer.MAX_VALUE) return;
    List<Path> dirs;
    try (Stream<Path> s = Files.list(res)) {
      dirs = s.filter(Files::isDirectory).collect(Collectors.toList());
    }
    for (Path d : dirs) {
      Matcher m = API_QUALIFIER.matcher(d.getFileName().toString());
      if (m.find() && Integer.parseInt(m.group(1)) > frameworkApi) deleteTree(d);
    }
  }

  // framework attributes newer than API 29 that AndroidX styleables name (R field <Styleable>_android_<attr>)
  static final Map<String, Integer> NEWER_FRAMEWORK_ATTRS = Map.of("lStar", 31);

  /** Rewrites the aapt2-only syntax found in current AARs so that aapt v1 accepts it. */
  static void fixResForAaptV1(Path res, int frameworkApi) throws IOException {
    if (!Files.isDirectory(res)) return;
    List<Path> xmls;
    try (Stream<Path> s = Files.walk(res)) {
      xmls = s.filter(p -> p.toString().endsWith(".xml"))
          .filter(p -> !p.getParent().getFileName().toString().startsWith("raw")) // raw files are data
          .sorted().collect(Collectors.toList());
    }
    Map<String, String> macros = new LinkedHashMap<>();
    Map<Path, String> texts = new LinkedHashMap<>();
    for (Path x : xmls) {
      String t;
      try {
        t = Files.readString(x, StandardCharsets.UTF_8);
      } catch (CharacterCodingException notUtf8) {
        continue;
      }
      String o = t;
      if (x.getParent().getFileName().toString().startsWith("values")) {
        // <id name="x"/> -> <item type="id" name="x"/>
        t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
        // <dimen name="x">30%</dimen>: aapt v1 says "Fraction types not allowed"
        t = FRACTION_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // <macro name="m">value</macro>: remember, drop; references are inlined below
        Matcher m = MACRO.matcher(t);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
        t = MACRO.matcher(t).replaceAll("");
        // <attr format="dimension" name="android:translationX"/> in a styleable -> no format
        Matcher s = STYLEABLE.matcher(t);
        StringBuilder sb = new StringBuilder();
        while (s.find()) {
          String block = ANDROID_ATTR_BLOCK.matcher(s.group(1)).replaceAll("<attr$1/>");
          block = ANDROID_ATTR_TAG.matcher(block)
              .replaceAll(r -> Matcher.quoteReplacement("<attr" + FORMAT.matcher(r.group(1)).replaceAll("") + "/>"));
          s.appendReplacement(sb, Matcher.quoteReplacement(block));
        }
        s.appendTail(sb);
        t = sb.toString();
        // <attr name="android:lStar"/> in a styleable, framework older than 31: a local attr "android_lStar"
        // keeps the R field name (R.styleable.X_android_lStar) that the library's classes read
        for (Map.Entry<String, Integer> a : NEWER_FRAMEWORK_ATTRS.entrySet()) {
          String ref = "<attr name=\"android:" + a.getKey() + "\"/>";
          if (frameworkApi < a.getValue() && t.contains(ref)) {
            t = t.replace(ref, "<attr name=\"android_" + a.getKey() + "\"/>")
                .replace("</resources>", "    <attr name=\"android_" + a.getKey() + "\" format=\"float\"/>\n</resources>");
          }
        }
      } else {
        // aapt v1 wants the first use of an id in a file to be @+id (aapt2 resolves forward references)
        t = t.replace("\"@id/", "\"@+id/");
      }
      texts.put(x, t);
      if (!t.equals(o)) Files.writeString(x, t, StandardCharsets.UTF_8);
    }
    if (macros.isEmpty()) return;
    for (Map.Entry<Path, String> e : texts.entrySet()) {
      String t = e.getValue();
      String o = t;
      for (int depth = 0; depth < 5 && MACRO_REF.matcher(t).find(); depth++) {
        t = MACRO_REF.matcher(t).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
      }
      if (!t.equals(o)) Files.writeString(e.getKey(), t, StandardCharsets.UTF_8);
    }
  }

  // ---------------------------------------------------------------- link

  static final Pattern PACKAGE = Pattern.compile("<manifest\\b[^>]*?\\bpackage=\"([^\"]+)\"", Pattern.DOTALL);

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = PACKAGE.matcher(Files.readString(manifest, StandardCharsets.UTF_8));
    return m.find() ? m.group(1) : null;
  }

  static boolean nonEmptyDir(Path d) throws IOException {
    if (!Files.isDirectory(d)) return false;
    try (Stream<Path> s = Files.list(d)) {
      return s.findAny().isPresent();
    }
  }

  static void link(Path manifest, Path appRes, Path unpackDir, Path gen, Path apk, Path framework, Path assets)
      throws IOException, InterruptedException {
    String aapt = System.getenv().getOrDefault("AAPT", "aapt");
    if (!Files.exists(framework)) {
      throw new IOException(framework + " not found (apt-get install aapt android-framework-res)");
    }
    Path outDir = gen.getParent();
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", manifest.toString(), "-I", framework.toString(), "-J", gen.toString(),
        "-F", apk.toString(), "--output-text-symbols", outDir.toString()));
    // with several -S the leftmost wins: the app's own res/ first
    if (nonEmptyDir(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
    if (assets != null && nonEmptyDir(assets)) cmd.addAll(List.of("-A", assets.toString()));
    String appPackage = manifestPackage(manifest);
    TreeSet<String> packages = new TreeSet<>();
    List<Path> libs;
    try (Stream<Path> s = Files.list(unpackDir)) {
      libs = s.filter(d -> Files.exists(d.resolve("AndroidManifest.xml"))).sorted().collect(Collectors.toList());
    }
    for (Path d : libs) {
      if (nonEmptyDir(d.resolve("res"))) cmd.addAll(List.of("-S", d.resolve("res").toString()));
      if (nonEmptyDir(d.resolve("assets"))) cmd.addAll(List.of("-A", d.resolve("assets").toString()));
      // every library package gets its own R class: AAR classes.jar files carry none
      String p = manifestPackage(d.resolve("AndroidManifest.xml"));
      if (p != null && !p.equals(appPackage)) packages.add(p);
    }
    // Library R classes: by default written from each AAR's R.txt with the ids aapt gave (what AGP does);
    // ANDROIDRES_EXTRA_PACKAGES=true makes aapt write them instead (--extra-packages), each with every
    // symbol of the app: ~20x more R source for the set of AARs here.
    boolean aaptWritesLibraryR = Boolean.parseBoolean(System.getenv().getOrDefault("ANDROIDRES_EXTRA_PACKAGES", "false"));
    if (aaptWritesLibraryR && !packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));

    // up to date: same command, and the APK is newer than every input
    Path cmdFile = outDir.resolve("aapt-command.txt");
    String cmdText = String.join(" ", cmd) + "\n";
    if (Files.exists(apk) && Files.exists(cmdFile) && Files.readString(cmdFile).equals(cmdText)) {
      long apkTime = Files.getLastModifiedTime(apk).toMillis();
      List<Path> inputs = new ArrayList<>(List.of(manifest, framework));
      for (Path d : libs) inputs.add(d.resolve(".unpacked"));
      for (Path tree : new Path[] {appRes, assets}) {
        if (tree != null && Files.isDirectory(tree)) {
          try (Stream<Path> s = Files.walk(tree)) {
            s.forEach(inputs::add);
          }
        }
      }
      boolean fresh = true;
      for (Path in : inputs) {
        if (Files.exists(in) && Files.getLastModifiedTime(in).toMillis() >= apkTime) {
          fresh = false;
          break;
        }
      }
      if (fresh) {
        System.out.println("AndroidRes: resources up to date: " + apk);
        return;
      }
    }

    deleteTree(gen);
    Files.deleteIfExists(apk);
    Files.createDirectories(gen);
    Files.createDirectories(apk.toAbsolutePath().getParent());
    Files.writeString(cmdFile, cmdText);
    Process p;
    try {
      p = new ProcessBuilder(cmd).inheritIO().start();
    } catch (IOException e) {
      throw new IOException("cannot run " + aapt + " (apt-get install aapt android-framework-res): " + e.getMessage(), e);
    }
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println("AndroidRes: aapt failed (exit " + rc + "); command in " + outDir.resolve("aapt-command.txt"));
      System.exit(rc);
    }
    if (!aaptWritesLibraryR) writeLibraryRClasses(outDir.resolve("R.txt"), libs, appPackage, gen);
    System.out.println("AndroidRes: linked " + appPackage + " + " + packages.size() + " library packages -> " + apk);
  }

  /** R.java for each AAR package: the symbols of the AAR's R.txt, with the values of the app's R.txt. */
  static void writeLibraryRClasses(Path appRTxt, List<Path> libs, String appPackage, Path gen) throws IOException {
    Map<String, String[]> app = new LinkedHashMap<>(); // "type name" -> {javaType, value}
    for (String line : Files.readAllLines(appRTxt)) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) app.put(f[1] + " " + f[2], new String[] {f[0], f[3]});
    }
    Map<String, TreeSet<String>> symbolsByPackage = new LinkedHashMap<>();
    for (Path d : libs) {
      String pkg = manifestPackage(d.resolve("AndroidManifest.xml"));
      if (pkg == null || pkg.equals(appPackage)) continue;
      TreeSet<String> symbols = symbolsByPackage.computeIfAbsent(pkg, k -> new TreeSet<>());
      Path rTxt = d.resolve("R.txt");
      if (!Files.exists(rTxt)) continue;
      for (String line : Files.readAllLines(rTxt)) {
        String[] f = line.split(" ", 4);
        if (f.length >= 3) symbols.add(f[1] + " " + f[2]);
      }
    }
    int missing = 0;
    for (Map.Entry<String, TreeSet<String>> e : symbolsByPackage.entrySet()) {
      Map<String, StringBuilder> classes = new java.util.TreeMap<>();
      for (String sym : e.getValue()) {
        String[] v = app.get(sym);
        if (v == null) { // e.g. a resource only in a res folder dropped for an older framework
          missing++;
          continue;
        }
        String[] tn = sym.split(" ");
        classes.computeIfAbsent(tn[0], k -> new StringBuilder())
            .append("    public static final ").append(v[0]).append(' ').append(tn[1]).append(" = ")
            .append(v[1]).append(";\n");
      }
      StringBuilder src = new StringBuilder("/* generated by tools/AndroidRes.java from the AAR's R.txt */\n")
          .append("package ").append(e.getKey()).append(";\n\npublic final class R {\n  private R() {}\n");
      for (Map.Entry<String, StringBuilder> c : classes.entrySet()) {
        src.append("  public static final class ").append(c.getKey()).append(" {\n    private ").append(c.getKey())
            .append("() {}\n").append(c.getValue()).append("  }\n");
      }
      src.append("}\n");
      Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, src.toString());
    }
    if (missing > 0) System.out.println("AndroidRes: " + missing + " library R.txt symbols are not in the linked resources (left out)");
  }

  /** A copy of the app's R.java in each alias package. */
  static void writeAppRAliases(Path manifest, Path gen, String aliases) throws IOException {
    String appPackage = manifestPackage(manifest);
    String r = Files.readString(gen.resolve(appPackage.replace('.', '/')).resolve("R.java"));
    for (String alias : aliases.split(":")) {
      if (alias.isBlank() || alias.equals(appPackage)) continue;
      Path out = gen.resolve(alias.replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, r.replaceFirst("package " + Pattern.quote(appPackage) + ";", "package " + alias + ";"));
    }
  }
}

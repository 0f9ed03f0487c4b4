package org.galmeren.cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds build leftovers of the migration tool: dependencies, plugins and settings the
 * migration replaces with Galmeren.
 */
final class ImportLeftovers {

  /** One leftover line in a build file, with what to do about it. */
  record Leftover(String file, int line, String what, String action) {

    @Override
    public String toString() {
      // Build files may hold control characters; keep them from reaching the terminal.
      return printable(file) + ":" + line + ": " + printable(what) + ": " + action;
    }

    private static String printable(String text) {
      return UNPRINTABLE.matcher(text).replaceAll("?");
    }
  }

  /** The kinds of build files this looks at, from each file's name. */
  private enum Kind {
    /** Maven build file. */
    POM,
    /** Gradle build script. */
    GRADLE,
    /** Gradle version catalog. */
    TOML,
    /** Spring Boot / Quarkus settings file. */
    PROPERTIES,
    /** Spring Boot / Quarkus settings file. */
    YAML,
  }

  /** A build file found in the project. */
  private record Found(Path file, Kind kind) {}

  /** A nesting level of the YAML file currently being read. */
  private record Level(int indent, String key) {}

  /**
   * Folders that usually hold generated compiled code, not the project's own.
   */
  private static final Set<String> OUTPUT_FOLDERS =
      Set.of("target", "build", "out", "bin", "dist", "node_modules");

  /** Names of the files that mark a real build. */
  private static final List<String> BUILD_FILES = List.of("pom.xml", "build.gradle", "build.gradle.kts");

  /** How deep the search looks for build files. */
  private static final int MAX_DEPTH = 8;

  /**
   * Characters that must never be printed: control characters and the Unicode
   * format range (which hides RTL overrides and other visually misleading text).
   */
  private static final Pattern UNPRINTABLE = Pattern.compile("[\\p{Cc}\\p{Cf}]");

  /**
   * What a Gradle group or artifact name looks like.
   */
  private static final Pattern COORDINATE_PART = Pattern.compile("[a-z0-9][a-z0-9_.\\-]*");

  /**
   * Gradle plugin ids that only the migration tool uses, so they can be flagged even
   * as bare ids.
   */
  private static final Set<String> PLUGIN_IDS =
      Set.of("org.flywaydb.flyway", "org.liquibase.gradle");

  /**
   * Longest build-file line that is read, in characters.
   */
  private static final int MAX_LINE = 10_000;

  /**
   * Largest build file that is read, in bytes.
   */
  private static final long MAX_SIZE = 2_000_000L;

  /**
   * The group id of a dependency, plugin or the enclosing pom.
   */
  private static final Pattern GROUP_ID = Pattern.compile("<groupId>\\s*([^<\\s]+)\\s*</groupId>");

  /**
   * The artifact id of a dependency or plugin.
   */
  private static final Pattern ARTIFACT_ID = Pattern.compile("<artifactId>\\s*([^<\\s]+)\\s*</artifactId>");

  /**
   * A YAML line that names a setting.
   */
  private static final Pattern YAML_KEY =
      Pattern.compile("^(\\s*)([A-Za-z0-9_.%\\-\"']+)\\s*:(?:\\s+(.*))?$");

  /**
   * A bare Gradle name: a tool's configuration block or a catalog library.
   */
  private static final Pattern NAME_TOKEN = Pattern.compile("[A-Za-z0-9_.:\\-]+");

  /**
   * The last word of the text before a quoted string.
   */
  private static final Pattern LAST_WORD = Pattern.compile("([A-Za-z][A-Za-z0-9]*)\\z");

  /** Words that put a coordinate into a Gradle dependencies or plugins block. */
  private static final Set<String> DEPENDENCY_WORDS = Set.of(
      "implementation", "api", "compileOnly", "runtimeOnly", "compile", "runtime",
      "classpath", "annotationProcessor", "kapt", "developmentOnly", "platform",
      "enforcedPlatform", "id", "plugin");

  private ImportLeftovers() {}

  /**
   * Find the tool's leftovers under {@code root} by reading the build files; nothing
   * is fetched and no project code is run.
   *
   * @param root the project directory
   * @param tool the migration tool to name, like {@code flyway} or {@code liquibase}
   * @return the leftovers, in file path order and top to bottom
   */
  static List<Leftover> find(final Path root, final String tool) throws IOException {
    final List<Found> files = new ArrayList<>();
    final Path realRoot = root.toRealPath();
    // Without FOLLOW_LINKS a symbolic link reaches visitFile with its own attributes, so it is not
    // a regular file and is never read.
    Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), MAX_DEPTH, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attributes) {
        final String name = name(dir);
        // Dot folders and build output are skipped; an output-named folder that holds
        // a build file of its own is a module and is read. A link that leads outside
        // the project is not followed.
        final boolean skip = !dir.equals(root)
            && (name.startsWith(".")
            || (OUTPUT_FOLDERS.contains(name)
            && BUILD_FILES.stream().noneMatch(file -> Files.isRegularFile(dir.resolve(file))))
            || !insideProject(dir));
        return skip
            ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
      }

      /** Whether a folder lies inside the project rather than through an outside link. */
      private boolean insideProject(final Path dir) {
        try {
          final Path real = dir.toRealPath();
          // A folder whose real path is the root itself leads back to it and is skipped, which
          // keeps the walk from looping; the root is exempt through the dir.equals(root) check.
          return real.startsWith(realRoot) && !real.equals(realRoot);
        } catch (final IOException e) {
          return false;
        }
      }

      @Override
      public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes) {
        // Only regular files: a pipe or device under a build file's name would block the read.
        final Kind kind = kind(name(file));
        // Files larger than MAX_SIZE are left out without notice.
        if (attributes.isRegularFile() && kind != null && attributes.size() <= MAX_SIZE) {
          files.add(new Found(file, kind));
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(final Path file, final IOException e) {
        // The default visitor rethrows; continuing keeps one unreadable entry from ending the
        // whole search.
        return FileVisitResult.CONTINUE;
      }
    });
    files.sort(Comparator.comparing(Found::file));

    final List<Leftover> found = new ArrayList<>();
    for (final Found each : files) {
      // Shown paths use forward slashes on every platform.
      final String shown = root.relativize(each.file()).toString().replace('\\', '/');
      final String text;
      try {
        // Invalid UTF-8 makes readString throw MalformedInputException, an IOException, so such a
        // file is skipped too.
        text = Files.readString(each.file(), StandardCharsets.UTF_8);
      } catch (final IOException e) {
        // A file that cannot be read is skipped.
        continue;
      }
      switch (each.kind()) {
        case POM -> scanPom(shown, text, tool, found);
        case GRADLE -> scanBuildScript(shown, text.lines().toList(), tool, "//", found);
        case TOML -> scanBuildScript(shown, text.lines().toList(), tool, "#", found);
        case PROPERTIES -> scanProperties(shown, text.lines().toList(), tool, found);
        case YAML -> scanYaml(shown, text.lines().toList(), tool, found);
        default -> {
        }
      }
    }
    return found;
  }

  private static String name(final Path path) {
    final Path name = path.getFileName();
    // A root such as / has no file name; the empty name matches no kind and no skip rule.
    return name == null ? "" : name.toString();
  }

  /**
   * @return what kind of build file the name is, or null when it is not one to read
   */
  private static Kind kind(final String name) {
    if (name.equals("pom.xml")) {
      return Kind.POM;
    }
    if (name.equals("build.gradle") || name.equals("build.gradle.kts")) {
      return Kind.GRADLE;
    }
    if (name.endsWith(".versions.toml")) {
      return Kind.TOML;
    }
    // This covers profile files such as application-dev.yml.
    if (name.startsWith("application")) {
      if (name.endsWith(".properties")) {
        return Kind.PROPERTIES;
      }
      if (name.endsWith(".yml") || name.endsWith(".yaml")) {
        return Kind.YAML;
      }
    }
    return null;
  }

  /**
   * Report pom dependencies and plugins that name the migration tool.
   */
  private static void scanPom(final String file, final String text,
      final String tool, final List<Leftover> found) {
    // Comments are blanked rather than removed, so offsets and line numbers stay.
    final String pom = blank(text, "<!--", "-->", true);
    // Blanking keeps length and newlines, so offsets in the blanked pom fall on the same lines as
    // in the file.
    final int[] lineStarts = lineStarts(pom);

    // Group ids of the project itself: the property references, the parent's group
    // and the project's own. An artifact in one of them is the project's, not the
    // migration tool's.
    final Set<String> ownGroups = new HashSet<>(Set.of("${project.groupId}", "${groupId}"));
    // The parent's groupId is recorded and then the parent block is blanked, so it is not taken
    // for the project's own group below.
    String outside = pom;
    final int parentStart = pom.indexOf("<parent>");
    final int parentEnd = parentStart < 0 ? -1 : pom.indexOf("</parent>", parentStart);
    if (parentEnd >= 0) {
      final Matcher group = GROUP_ID.matcher(pom.substring(parentStart, parentEnd));
      if (group.find()) {
        ownGroups.add(group.group(1));
      }
      outside = blank(pom, "<parent>", "</parent>", false);
    }
    // With none of these blocks present this is the text length, so the first groupId anywhere
    // counts as the project's own.
    final int firstBlock = firstIndex(outside,
        "<dependencies>", "<dependencyManagement>", "<build>", "<profiles>");
    final Matcher projectGroup = GROUP_ID.matcher(outside);
    // Only a groupId before the first block is the project's; later ones belong to dependencies or
    // plugins.
    if (projectGroup.find() && projectGroup.start() < firstBlock) {
      ownGroups.add(projectGroup.group(1));
    }

    final List<Leftover> inPom = new ArrayList<>();
    // Exclusions name artifacts that are kept out, not ones in use.
    scanBlocks(file, pom, lineStarts, "dependency", List.of("exclusions"),
        tool, ownGroups, inPom);
    // A plugin's nested dependencies, configuration and executions are not the plugin itself.
    scanBlocks(file, pom, lineStarts, "plugin",
        List.of("dependencies", "configuration", "executions"),
        tool, ownGroups, inPom);
    // Dependencies and plugins come from two passes; sorting by line within this file restores
    // top-to-bottom order without touching earlier files.
    inPom.sort(Comparator.comparingInt(Leftover::line));
    found.addAll(inPom);
  }

  /** Report a pom's blocks whose artifact carries the migration tool's name. */
  private static void scanBlocks(final String file, final String pom, final int[] lineStarts,
      final String element, final List<String> inner, final String tool,
      final Set<String> ownGroups, final List<Leftover> found) {
    // The closing > keeps <plugin> from matching <plugins> and <dependency> from matching
    // <dependencies>; a tag with attributes is not matched.
    final String open = "<" + element + ">";
    final String close = "</" + element + ">";
    for (int from = 0; ; ) {
      final int start = pom.indexOf(open, from);
      final int end = start < 0 ? -1 : pom.indexOf(close, start + open.length());
      if (end < 0) {
        return;
      }
      from = end + close.length();
      String body = pom.substring(start + open.length(), end);
      for (final String name : inner) {
        body = blank(body, "<" + name + ">", "</" + name + ">", false);
      }
      final Matcher artifact = ARTIFACT_ID.matcher(body);
      // The artifact id is lowercased before the search, so the tool name must be lowercase to
      // match.
      if (artifact.find() && lower(artifact.group(1)).contains(tool)) {
        // An artifact in one of the project's own groups is not the tool's.
        final Matcher group = GROUP_ID.matcher(body);
        // A block without a groupId is reported.
        if (!group.find() || !ownGroups.contains(group.group(1))) {
          // The body starts right after the opening tag and blanking keeps offsets, so this is the
          // artifact's offset in the whole pom.
          final int line = lineOf(lineStarts, start + open.length() + artifact.start());
          found.add(new Leftover(file, line, element + " " + artifact.group(1),
              "remove it"));
        }
      }
    }
  }

  /** Replace everything between paired markers with spaces (not newlines), so line numbers hold. */
  private static String blank(final String text, final String open, final String close,
      final boolean toEnd) {
    // A copy is made only on the first match; with no marker the text comes back unchanged.
    StringBuilder result = null;
    for (int from = 0; ; ) {
      final int start = text.indexOf(open, from);
      if (start < 0) {
        break;
      }
      final int end = text.indexOf(close, start + open.length());
      // Without toEnd an unclosed marker is left alone; with toEnd, as for an open comment,
      // everything from it to the end is blanked.
      if (end < 0 && !toEnd) {
        break;
      }
      final int stop = end < 0 ? text.length() : end + close.length();
      if (result == null) {
        result = new StringBuilder(text);
      }
      for (int i = start; i < stop; i++) {
        if (text.charAt(i) != '\n') {
          result.setCharAt(i, ' ');
        }
      }
      if (end < 0) {
        break;
      }
      from = stop;
    }
    return result == null ? text : result.toString();
  }

  private static int firstIndex(final String text, final String... needles) {
    int first = text.length();
    for (final String needle : needles) {
      final int at = text.indexOf(needle);
      if (at >= 0 && at < first) {
        first = at;
      }
    }
    return first;
  }

  /**
   * @return the offset of the first character of each line
   */
  private static int[] lineStarts(final String text) {
    final List<Integer> starts = new ArrayList<>(List.of(0));
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        starts.add(i + 1);
      }
    }
    return starts.stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * @return the 1-based line a character offset points at
   */
  private static int lineOf(final int[] lineStarts, final int offset) {
    final int index = Arrays.binarySearch(lineStarts, offset);
    return index >= 0 ? index + 1 : -index - 1;
  }

  /**
   * Report the lines of a Gradle script or version catalog that name the migration tool.
   *
   * <p>Lines inside block comments are skipped, multi-line strings are blanked, very
   * long lines and lines with a {@code project(} reference are ignored. On a line the
   * tool is named either through a coordinate or plugin id in a string, or bare as a
   * configuration block or a catalog library.
   */
  private static void scanBuildScript(
      final String file, final List<String> lines, final String tool,
      final String comment, final List<Leftover> found) {
    boolean inBlockComment = false;
    // Slashy strings exist only in Groovy scripts.
    final boolean groovy = file.endsWith(".gradle");
    // The delimiter of a multi-line string still open from an earlier line.
    final StringBuilder openString = new StringBuilder();
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      if (inBlockComment) {
        final int end = line.indexOf("*/");
        if (end < 0) {
          continue;
        }
        line = line.substring(end + 2);
        inBlockComment = false;
      }
      // Version catalogs have no block comments.
      if (!comment.equals("#")) {
        int start = line.indexOf("/*");
        // A marker inside a quoted string, as in '**/*.class', opens no comment.
        while (start >= 0 && quoted(line, start)) {
          start = line.indexOf("/*", start + 1);
        }
        if (start >= 0) {
          final int end = line.indexOf("*/", start + 2);
          inBlockComment = end < 0;
          line = line.substring(0, start) + (end < 0 ? "" : line.substring(end + 2));
        }
      }
      if (line.length() > MAX_LINE) {
        continue;
      }
      // openString carries across lines, so a string opened here blanks the following lines until
      // it closes.
      line = blankLongStrings(line, groovy, comment, openString);
      // A project(...) reference is the project's own module.
      if (line.contains("project(")) {
        continue;
      }
      final String name = toolName(line, comment, tool);
      if (name != null) {
        found.add(new Leftover(file, i + 1, name, "remove it"));
      }
    }
  }

  /** Whether a single- or double-quoted string is open at the offset. */
  private static boolean quoted(final String line, final int offset) {
    char open = 0;
    for (int i = 0; i < offset; i++) {
      final char ch = line.charAt(i);
      if (open == 0 && (ch == '"' || ch == '\'')) {
        open = ch;
      } else if (ch == open) {
        open = 0;
      }
    }
    return open != 0;
  }

  /**
   * Blank out triple-quoted and Groovy slashy strings, which may run over several
   * lines, so their contents never reach the scan; the blanking keeps columns.
   *
   * @param openString the delimiter still open from the line above, a triple-quoted
   *                   run or a Groovy slashy one; emptied when it closes
   */
  private static String blankLongStrings(final String line, final boolean groovy,
      final String comment, final StringBuilder openString) {
    final StringBuilder result = new StringBuilder(line.length());
    int i = 0;
    while (i < line.length()) {
      if (openString.length() > 0) {
        final int end = closing(line, i, openString.toString());
        final int stop = end < 0 ? line.length() : end + openString.length();
        // Spaces keep the columns; with no closing delimiter the rest of the line is blanked and
        // the string stays open into the next line.
        result.append(" ".repeat(stop - i));
        if (end >= 0) {
          openString.setLength(0);
        }
        i = stop;
        continue;
      }
      if (line.startsWith(comment, i)) {
        // The comment is kept for toolName to stop at.
        result.append(line, i, line.length());
        break;
      }
      final char ch = line.charAt(i);
      // Triple quotes are checked before single ones; otherwise """ would read as an empty string
      // followed by an open quote.
      if (line.startsWith("\"\"\"", i) || line.startsWith("'''", i)) {
        openString.append(line, i, i + 3);
        result.append("   ");
        i += 3;
        continue;
      }
      if (ch == '"' || ch == '\'') {
        final int end = line.indexOf(ch, i + 1);
        final int stop = end < 0 ? line.length() : end + 1;
        result.append(line, i, stop);
        i = stop;
        continue;
      }
      // Groovy slashy and dollar-slashy strings; a slash starts one only where a
      // value may begin, elsewhere it is division.
      if (groovy && line.startsWith("$/", i)) {
        // A dollar-slashy string opens with $/ and closes with /$, so the closing delimiter is
        // what is stored.
        openString.append("/$");
        result.append("  ");
        i += 2;
        continue;
      }
      // startsValue reads the already blanked text left of the slash. In x = a / b that text ends
      // in a, so the slash divides; in def p = /flyway/ it ends in =, so a slashy string opens.
      if (groovy && ch == '/' && !line.startsWith("/*", i) && startsValue(result.toString())) {
        openString.append('/');
        result.append(' ');
        i++;
        continue;
      }
      result.append(ch);
      i++;
    }
    return result.toString();
  }

  /** The offset of a closing delimiter in the line, or -1; an escaped slash does not close. */
  private static int closing(final String line, final int from, final String delimiter) {
    int end = line.indexOf(delimiter, from);
    if (delimiter.equals("/")) {
      // A slash right after a backslash is escaped, so the search moves to the next slash; only
      // the plain slashy delimiter is checked this way.
      while (end > 0 && line.charAt(end - 1) == '\\') {
        end = line.indexOf(delimiter, end + 1);
      }
    }
    return end;
  }

  /** Whether a slash that follows this text starts a slashy string rather than dividing. */
  private static boolean startsValue(final String before) {
    final String text = before.stripTrailing();
    // After one of these characters or the word return an expression begins, so a slash there
    // opens a string.
    return text.isEmpty() || "=(,:[?!{~".indexOf(text.charAt(text.length() - 1)) >= 0
        || endsWithWord(text, "return");
  }

  /** Whether the text ends with the word as a whole word. */
  private static boolean endsWithWord(final String text, final String word) {
    // With word return, xreturn does not count, since a letter comes right before it.
    return text.endsWith(word)
        && (text.length() == word.length()
        || !Character.isLetterOrDigit(text.charAt(text.length() - word.length() - 1)));
  }

  /**
   * Read a line's plain code and quoted strings in order and look for the tool's name.
   *
   * @return the text that names the tool, or null
   */
  private static String toolName(final String line, final String comment,
      final String tool) {
    final StringBuilder unquoted = new StringBuilder();
    for (int i = 0; i < line.length(); ) {
      final char ch = line.charAt(i);
      if (line.startsWith(comment, i)) {
        // A comment stops everything after it: nothing there is a statement.
        break;
      }
      if (ch == '"' || ch == '\'') {
        final int end = line.indexOf(ch, i + 1);
        final String quoted = end < 0 ? line.substring(i + 1) : line.substring(i + 1, end);
        // The plain text before a string is checked first, with the rest of the line appended so a
        // following { or = can be seen.
        final String flushed = unquotedName(unquoted.toString(), tool, line.substring(i));
        if (flushed != null) {
          return flushed;
        }
        // The plain text before the string tells coordinate whether it is a dependency
        // declaration.
        final String before = unquoted.toString();
        unquoted.setLength(0);
        final String coordinate = coordinate(quoted, tool, before);
        if (coordinate != null) {
          return coordinate;
        }
        // An unclosed quote runs to the end of the line, so nothing follows it.
        if (end < 0) {
          return null;
        }
        i = end + 1;
      } else {
        unquoted.append(ch);
        i++;
      }
    }
    return unquotedName(unquoted.toString(), tool, "");
  }

  /** A bare name of the tool: a tool block, a tool configuration, a catalog entry or accessor. */
  private static String unquotedName(final String text, final String tool, final String rest) {
    final Matcher token = NAME_TOKEN.matcher(text);
    while (token.find()) {
      final String name = token.group();
      final String after = text.substring(token.end()) + rest;
      final String low = lower(name);
      final boolean block = low.equals(tool) && after.stripLeading().startsWith("{");
      // For tool flyway, flywayMigration counts as a configuration and flywaydb does not: the next
      // letter must be uppercase.
      final boolean configuration = low.startsWith(tool) && name.length() > tool.length()
          && Character.isUpperCase(name.charAt(tool.length()));
      // A catalog entry looks like flyway-core = ...; an accessor like libs.flyway.core, matched
      // on a whole dotted segment.
      final boolean catalogEntry = low.startsWith(tool + "-") && after.stripLeading().startsWith("=");
      final boolean accessor = low.startsWith("libs.") && List.of(low.split("\\.")).contains(tool);
      if (block || configuration || catalogEntry || accessor) {
        return name;
      }
    }
    return null;
  }

  /** The tool's plugin id or group:artifact coordinate in a quoted string, or null. */
  private static String coordinate(final String quoted, final String tool, final String before) {
    // The limit of 3 leaves any version in the third part, so "org.flywaydb:flyway-core:9.0" gives
    // group org.flywaydb and artifact flyway-core.
    final String[] parts = quoted.split(":", 3);
    if (parts.length == 1) {
      // A string with no colon can only be a plugin id, and only the listed ids count.
      return PLUGIN_IDS.contains(quoted) && quoted.contains(tool) ? quoted : null;
    }
    final String group = parts[0];
    final String artifact = parts[1];
    // The group must hold a dot and both parts must be lowercase coordinate words, so a location
    // such as "classpath:db/migration" is not a coordinate.
    if (!group.contains(".")
        || !COORDINATE_PART.matcher(group).matches()
        || !COORDINATE_PART.matcher(artifact).matches()) {
      return null;
    }
    // Only an artifact named after the tool, as a whole dash-separated word, counts.
    final boolean named = artifact.startsWith(tool + "-") || artifact.endsWith("-" + tool)
        || artifact.contains("-" + tool + "-") || artifact.equals(tool);
    if (!named) {
      return null;
    }
    // Outside a dependency declaration the coordinate is still reported, under a generic label.
    return isDependency(before) ? group + ":" + artifact : tool + " coordinate";
  }

  /** Whether the text before a coordinate makes it a dependency declaration or a catalog module entry. */
  private static boolean isDependency(final String before) {
    String text = before.stripTrailing();
    // A library's version catalog entry: { module = "group:artifact", ... }.
    if (text.endsWith("=")) {
      final String name = text.substring(0, text.length() - 1).stripTrailing();
      return endsWithWord(name, "module");
    }
    // Kotlin's implementation("...") leaves a ( before the string; Groovy's implementation "..."
    // does not.
    if (text.endsWith("(")) {
      text = text.substring(0, text.length() - 1).stripTrailing();
    }
    final Matcher word = LAST_WORD.matcher(text);
    return word.find() && isConfiguration(word.group(1));
  }

  /** Whether the word is a dependencies block's configuration name. */
  private static boolean isConfiguration(final String word) {
    // The suffixes cover source-set configurations such as testImplementation or
    // integrationTestRuntimeOnly.
    return DEPENDENCY_WORDS.contains(word)
        || word.endsWith("Implementation") || word.endsWith("Api")
        || word.endsWith("CompileOnly") || word.endsWith("RuntimeOnly")
        || word.endsWith("Runtime") || word.endsWith("AnnotationProcessor");
  }

  /**
   * Report properties keys that are the migration tool's. Comments and the
   * continuation lines of a value are skipped.
   */
  private static void scanProperties(
      final String file, final List<String> lines, final String tool, final List<Leftover> found) {
    boolean continued = false;
    for (int i = 0; i < lines.size(); i++) {
      final String line = lines.get(i).strip();
      final boolean continuation = continued;
      int backslashes = 0;
      // Trailing backslashes pair up as escaped backslashes; only an odd count leaves one to
      // continue the line, so a=b\ continues and a=b\\ does not.
      while (backslashes < line.length()
          && line.charAt(line.length() - 1 - backslashes) == '\\') {
        backslashes++;
      }
      final boolean comment = line.startsWith("#") || line.startsWith("!");
      // An odd number of trailing backslashes continues the line; a comment line does not.
      continued = backslashes % 2 != 0 && (continuation || !comment);
      if (!continuation && !line.isEmpty() && !comment) {
        int end = 0;
        while (end < line.length() && line.charAt(end) != '=' && line.charAt(end) != ':'
            && !Character.isWhitespace(line.charAt(end))) {
          end++;
        }
        addSetting(file, i + 1, line.substring(0, end), tool, found);
      }
    }
  }

  /**
   * Report a YAML file's keys that are the migration tool's, reading its indentation;
   * a key whose value is a list is reported on its own line.
   */
  private static void scanYaml(
      final String file, final List<String> lines, final String tool, final List<Leftover> found) {
    // The keys above the line read, the indentation of a block scalar being skipped,
    // and the key whose list may follow it.
    final Deque<Level> levels = new ArrayDeque<>();
    int blockIndent = -1;
    String pendingKey = null;
    int pendingLine = 0;
    for (int i = 0; i < lines.size(); i++) {
      final String line = lines.get(i);
      // A --- line starts a new YAML document, so nesting, block and pending state start over.
      if (line.startsWith("---")) {
        levels.clear();
        blockIndent = -1;
        pendingKey = null;
        continue;
      }
      final String trimmed = line.strip();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) {
        continue;
      }
      final int indent = line.length() - line.stripLeading().length();
      // Lines deeper than a block scalar's key are its text, not keys.
      if (blockIndent >= 0 && indent > blockIndent) {
        continue;
      }
      blockIndent = -1;
      // Only a list starting on the very next content line makes the pending key a setting.
      if (pendingKey != null && trimmed.startsWith("-")) {
        // The key's value is a list: the key itself is the setting.
        addSetting(file, pendingLine, pendingKey, tool, found);
      }
      pendingKey = null;
      final Matcher matcher = YAML_KEY.matcher(line);
      // List items are not keys; a key inside a list item is not read.
      if (trimmed.startsWith("-") || !matcher.matches()) {
        continue;
      }
      while (!levels.isEmpty() && levels.peekLast().indent() >= indent) {
        levels.removeLast();
      }
      final String key = matcher.group(2).replace("\"", "").replace("'", "");
      final List<String> path = new ArrayList<>(levels.stream().map(Level::key).toList());
      path.add(key);
      // For spring:, flyway: and url: nested in turn, the path is spring.flyway.url.
      final String full = String.join(".", path);
      final String value = matcher.group(3) == null ? "" : matcher.group(3).strip();
      // A key with no value opens a mapping or a list; it is reported only if a list follows,
      // otherwise its nested keys are.
      if (value.isEmpty() || value.startsWith("#")) {
        levels.addLast(new Level(indent, key));
        pendingKey = full;
        pendingLine = i + 1;
      } else {
        if (value.startsWith("|") || value.startsWith(">")) {
          blockIndent = indent;
        }
        addSetting(file, i + 1, full, tool, found);
      }
    }
  }

  /**
   * Report a settings key in the Spring Boot or Quarkus tool namespace, or the tool's
   * own, with whether to remove or move it.
   */
  private static void addSetting(final String file, final int line, final String key,
      final String tool, final List<Leftover> found) {
    String name = key;
    // A profile prefix such as %dev. is dropped.
    if (name.startsWith("%") && name.indexOf('.') > 0) {
      name = name.substring(name.indexOf('.') + 1);
    }
    // The namespaced prefixes are tried before the bare tool name and the first match returns, so
    // a key gives at most one leftover.
    for (final String prefix : List.of("spring." + tool, "quarkus." + tool, tool)) {
      // The prefix matches case-insensitively and only as whole dotted segments, so flywayx.url
      // does not match flyway.
      final boolean matches = name.regionMatches(true, 0, prefix, 0, prefix.length())
          && (name.length() == prefix.length() || name.charAt(prefix.length()) == '.');
      if (matches) {
        final String rest = name.length() == prefix.length()
            ? "" : name.substring(prefix.length() + 1).replace("\"", "");
        found.add(new Leftover(file, line, key, action(prefix, rest, tool)));
        return;
      }
    }
  }

  /** What to do with a tool setting: the Galmeren key to use instead, or remove it. */
  private static String action(final String prefix, final String rest, final String tool) {
    // The limit -1 keeps trailing empty parts, so a key ending in a dot has more than one part and
    // is to be removed. For flyway.datasources.main.url the rest is datasources.main.url, which
    // gives database main and galmeren.databases.main.url.
    List<String> parts = new ArrayList<>(List.of(rest.split("\\.", -1)));
    // A named database: tool.datasources.<name>. or quarkus.tool.<name>.
    String database = null;
    if (prefix.equals(tool) && parts.size() > 2
        && lower(parts.get(0)).equals("datasources")) {
      database = parts.get(1);
      parts = parts.subList(2, parts.size());
    } else if (prefix.startsWith("quarkus.") && parts.size() > 1
        && !lower(parts.get(0)).equals("placeholders")) {
      // For quarkus.flyway.users.locations the first part, users, names the database; placeholders
      // is a setting group, not a database.
      database = parts.get(0);
      parts = parts.subList(1, parts.size());
    }
    // The default database maps to the top-level settings.
    if (database != null && lower(database).equals("default")) {
      database = null;
    }
    final String base = database == null ? "galmeren." : "galmeren.databases." + database + ".";
    if (parts.size() == 2 && lower(parts.get(0)).equals("placeholders")) {
      return "use " + base + "placeholders." + parts.get(1) + " instead";
    }
    // Anything deeper, or an empty rest such as the bare key spring.flyway, is to be removed.
    if (parts.size() != 1) {
      return "remove it";
    }
    final String replacement = switch (lower(parts.get(0))) {
      case "url", "jdbc-url" -> "url";
      case "user", "username" -> "user";
      case "password" -> "password";
      case "locations" -> "locations";
      case "schemas", "default-schema", "default-schema-name" -> "schemas";
      default -> null;
    };
    return replacement == null ? "remove it" : "use " + base + replacement + " instead";
  }

  private static String lower(final String text) {
    // Locale.ROOT keeps the lowercasing the same whatever the default locale.
    return text.toLowerCase(Locale.ROOT);
  }
}

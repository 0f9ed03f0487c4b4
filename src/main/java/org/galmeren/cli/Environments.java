package org.galmeren.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galmeren.plugin.ProjectDatabaseConfig;

/**
 * The named environments from the configuration — {@code galmeren.environments.<name>.*}
 * (top level) or {@code galmeren.databases.<db>.environments.<name>.*} for a named database,
 * keys like {@code galmeren.environments.staging.url}.
 */
final class Environments {

  /** One environment: its name, connection settings and its env value (the name unless set). */
  record Environment(String name, String url, String user, String password, String env) {}

  private Environments() {}

  /**
   * The chosen environments, or those the configuration lists, in the order given; otherwise
   * all configured ones in alphabetical order.
   */
  static List<Environment> of(Project project, String chosen) throws Exception {
    Map<String, String> config = ProjectDatabaseConfig.settings(project.resources());
    String prefix = project.database() == null
        ? "galmeren.environments."
        : "galmeren.databases." + project.database() + ".environments.";
    Map<String, String> found = configured(config, prefix);
    // Without --env, the list comes from the prefix minus its dot, e.g. a galmeren.environments key
    // holding "staging,prod".
    String list = Project.blank(chosen)
        ? ProjectDatabaseConfig.keySetting(config, prefix.substring(0, prefix.length() - 1))
        : chosen;
    List<String> names = new ArrayList<>();
    if (Project.blank(list)) {
      // No list: every configured environment, in the alphabetical order configured() returns.
      names.addAll(found.values());
    } else {
      // Entries are trimmed, and empty and repeated ones are dropped, keeping the first order:
      // "staging, prod,,staging" gives [staging, prod].
      for (String name : list.split(",")) {
        String trimmed = name.trim();
        if (!trimmed.isEmpty() && !names.contains(trimmed)) names.add(trimmed);
      }
    }
    if (names.isEmpty()) {
      throw new UsageException(ErrorCode.NO_ENVIRONMENTS, "No environments are configured.",
          "Give each one a URL, for example " + prefix + "staging.url in the application config "
              + "or " + ProjectDatabaseConfig.environmentVariable(prefix + "staging.url")
              + " in the environment.");
    }
    List<Environment> environments = new ArrayList<>();
    for (String name : names) environments.add(load(project, config, prefix, name, found));
    return environments;
  }

  /** The configured environment names, sorted, keyed by their environment-variable form. */
  static Map<String, String> configured(Map<String, String> config, String prefix) {
    // The map is keyed by the environment-variable form, so a name seen in the config and as a
    // variable collapses to one entry.
    Map<String, String> names = new HashMap<>();
    List<String> keys = new ArrayList<>(config.keySet());
    // System properties count as configuration keys too.
    keys.addAll(System.getProperties().stringPropertyNames());
    for (String key : keys) {
      if (key.startsWith(prefix)) {
        String rest = key.substring(prefix.length());
        int dot = rest.indexOf('.');
        // The name is the segment up to the next dot: galmeren.environments.staging.url gives
        // "staging". A key ending right after the prefix yields "", which checked() rejects,
        // failing the whole command.
        String name = dot < 0 ? rest : rest.substring(0, dot);
        names.put(ProjectDatabaseConfig.environmentVariable(checked(name)), name);
      }
    }
    // Environment variables name an environment by their URL variable.
    String variablePrefix = ProjectDatabaseConfig.environmentVariable(prefix);
    for (String variable : System.getenv().keySet()) {
      // The length test demands a non-empty name between the prefix and _URL.
      if (variable.startsWith(variablePrefix) && variable.endsWith("_URL")
          && variable.length() > variablePrefix.length() + "_URL".length()) {
        // The variable does not keep the name's case.
        String spelled = variable.substring(variablePrefix.length(), variable.length() - "_URL".length());
        // putIfAbsent keeps a spelling found in config or properties over the lowercased variable
        // form.
        names.putIfAbsent(spelled, spelled.toLowerCase(Locale.ROOT));
      }
    }
    Map<String, String> sorted = new LinkedHashMap<>();
    // The map is re-keyed in name order; LinkedHashMap keeps that order for the callers.
    names.values().stream().sorted().forEach(name -> sorted.put(ProjectDatabaseConfig.environmentVariable(name), name));
    return sorted;
  }

  private static Environment load(Project project, Map<String, String> config, String prefix,
                                  String name, Map<String, String> found) throws Exception {
    checked(name);
    String key = prefix + name + ".";
    String url = ProjectDatabaseConfig.keySetting(config, key + "url");
    if (Project.blank(url)) {
      throw new UsageException(ErrorCode.NO_ENVIRONMENTS,
          "No URL found for environment '" + name + "'.",
          found.isEmpty()
              ? "Set " + key + "url or " + ProjectDatabaseConfig.environmentVariable(key + "url") + "."
              : "Configured: " + String.join(", ", found.values()) + ".");
    }
    // A password file is read only when no password is set.
    String password = ProjectDatabaseConfig.keySetting(config, key + "password");
    String passwordFile = ProjectDatabaseConfig.keySetting(config, key + "password-file");
    if (Project.blank(password) && !Project.blank(passwordFile)) {
      try {
        // Trailing line breaks are stripped, as a mounted secret often ends with one.
        password = Files.readString(Path.of(passwordFile.trim()))
            .replaceAll("\\R+$", "");
      } catch (IOException | InvalidPathException e) {
        throw new UsageException("Could not read the file that " + key + "password-file names ("
            + passwordFile.trim() + ").",
            "Check the path; a mounted secret must be readable by this user.");
      }
    }
    // The env value defaults to the environment name and is trimmed when set.
    String env = ProjectDatabaseConfig.keySetting(config, key + "env");
    // The URL is trimmed, and a relative database path in it is resolved against the project root.
    return new Environment(name, Project.resolveRelativeDatabasePath(url.trim(), project.root()),
        ProjectDatabaseConfig.keySetting(config, key + "user"), password,
        Project.blank(env) ? name : env.trim());
  }

  // The name becomes part of configuration keys and environment variable names.
  private static String checked(String name) {
    // matches() tests the whole name, and "+" rejects an empty one.
    if (!name.matches("[A-Za-z0-9_-]+")) {
      throw new UsageException("Environment name '" + name
          + "': use letters, digits, '-' and '_', as in galmeren.environments.staging.url.", null);
    }
    return name;
  }
}

package org.galmeren.dialect;

import java.util.regex.Pattern;

/** Renders names for scripts, quoting them when they are not plain. */
final class ScriptNames {
  /** An identifier safe to leave unquoted (Unicode letter or underscore, then word characters). */
  static final Pattern PLAIN = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_$]*");

  /** The same, for vendors that fold an unquoted name to lowercase. */
  static final Pattern PLAIN_LOWER = Pattern.compile("[\\p{Ll}_][\\p{Ll}\\p{N}_$]*");

  private ScriptNames() {}

  /**
   * Leave a name bare when it is plain, quote it otherwise, doubling any quote inside it so the
   * identifier is always closed.
   */
  static String schema(String name, Pattern plain, char quote) {
    // A name matching plain stays bare. With PLAIN_LOWER any uppercase letter forces quoting, so
    // the case survives folding. E.g. Sales becomes "Sales", and a"b becomes "a""b".
    if (plain.matcher(name).matches()) {
      return name;
    }
    String doubled = name.replace(String.valueOf(quote), String.valueOf(quote) + quote);
    return quote + doubled + quote;
  }
}

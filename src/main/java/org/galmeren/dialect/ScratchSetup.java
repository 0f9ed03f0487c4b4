package org.galmeren.dialect;

import java.util.Arrays;
import java.util.List;

/**
 * How a vendor's database is run from scratch: in memory, as a file, or in a container started from
 * {@link #image}.
 */
public class ScratchSetup {
  /** How a database runs from scratch. */
  public enum Kind {
    /** A process-local, in-memory database. */
    MEMORY,
    /** A database created as a file. */
    FILE,
    /** Runs inside a container started from {@link #image}. */
    CONTAINER
  }

  private final Kind kind;
  private final String image;
  private final int port;
  private final String url;
  private final String user;
  private final String password;
  private final int startupSeconds;
  private final List<String> environment;

  /** A vendor that runs from scratch in a container. */
  public ScratchSetup(String image, int port, String url, String user, String password, int startupSeconds,
      String... environment) {
    // Container setups are the only ones built through this public constructor.
    this(Kind.CONTAINER, image, port, url, user, password, startupSeconds, environment);
  }

  private ScratchSetup(Kind kind, String image, int port, String url, String user, String password,
      int startupSeconds, String... environment) {
    this.kind = kind;
    this.image = image;
    this.port = port;
    this.url = url;
    this.user = user;
    this.password = password;
    this.startupSeconds = startupSeconds;
    // The varargs are copied, so later changes to the caller's array are not seen. List.copyOf
    // throws on a null entry.
    this.environment = List.copyOf(Arrays.asList(environment));
  }

  /** An in-memory database reached via {@code url}. */
  public static ScratchSetup inMemory(String url, String user, String password) {
    // Memory and file setups have no image, port 0 and no startup wait.
    return new ScratchSetup(Kind.MEMORY, null, 0, url, user, password, 0);
  }

  /** A database created as a file, reached via {@code url}. */
  public static ScratchSetup inFile(String url, String user, String password) {
    return new ScratchSetup(Kind.FILE, null, 0, url, user, password, 0);
  }

  public Kind kind() {
    return kind;
  }

  public String image() {
    return image;
  }

  public int port() {
    return port;
  }

  public String user() {
    return user;
  }

  public String password() {
    return password;
  }

  public int startupSeconds() {
    return startupSeconds;
  }

  public List<String> environment() {
    return environment;
  }

  /** The JDBC URL for the scratch database; the default ignores {@code image}. */
  public String url(String image) {
    // Overrides can pick a URL per image. Here every image shares the one URL.
    return url;
  }

  /** An extra command for the scratch database; none by default. */
  public List<String> command() {
    return List.of();
  }

  /** A command run once against a freshly started scratch container; none by default. */
  public List<String> prepareCommand(String containerId, String jdbcUrl) {
    return List.of();
  }

  /** Whether this vendor can name images for several versions via {@link #versionImage}. */
  public boolean hasVersionImages() {
    return false;
  }

  /** The image for {@code major[.minor]}, or {@code null} when there is none. */
  public String versionImage(int major, int minor) {
    return null;
  }
}

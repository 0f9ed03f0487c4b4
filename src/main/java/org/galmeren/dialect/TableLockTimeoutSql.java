package org.galmeren.dialect;

import java.sql.SQLException;
import java.time.Duration;

/**
 * How a dialect caps the wait for a table lock: the statements that read, set and restore the lock
 * timeout, and the test for the exception that means it expired.
 */
public interface TableLockTimeoutSql {
  /** Reads the current timeout. */
  String read();

  /** Sets the timeout. */
  String set(Duration timeout);

  /** Restores a timeout read by {@link #read}. */
  String restore(String previous);

  /** Whether the failure means the timeout expired. */
  boolean isTimeout(SQLException failure);
}

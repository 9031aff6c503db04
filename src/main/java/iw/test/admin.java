package iw.test;

import ch.qos.logback.classic.Level;

/**
 * Administration of the IwTest package.
 */
public final class admin {
  
  /**
   * Gets the current time in milliseconds since 1970.
   */
  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }
  
  /**
   * Logs a text with the admin logger.
   */
  public static void log(final Level level, final String text) {
    // Logs under iw.test.admin, so the iw.test level applies unless this logger has its own.
    logging.log("iw.test.admin", level, text);
  }
  
  /**
   * Called when the update check mode in the settings has changed. No update checker runs in this
   * package, so the new mode is only logged.
   */
  static void updateCheckChanged() {
    // Reads the stored value, so call this only after saving.
    log(Level.INFO, "Update check changed to: " + config.getSettings().getProperty("ui.update.check"));
  }
}

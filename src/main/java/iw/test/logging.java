package iw.test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.util.ResourceBundle;

import org.slf4j.LoggerFactory;

/**
 * Logging and messages of the IwTest package.
 */
public final class logging {
  
  /**
   * Message texts by key, from iw/test/messages.properties.
   */
  private static final ResourceBundle messages = ResourceBundle.getBundle("iw.test.messages");
  
  /**
   * Gets the message text for a key.
   */
  public static String message(final String key) {
    // An unknown key throws MissingResourceException. The bundle is loaded once, when the class is
    // initialized, so a missing messages file makes every use of this class fail.
    return messages.getString(key);
  }
  
  /**
   * Sets the level of the iw.test loggers.
   */
  public static void setLevel(final String level) {
    ((Logger)LoggerFactory.getLogger("iw.test")).setLevel(Level.toLevel(level));
  }
  
  /**
   * Logs a text with the named logger at the given level.
   */
  public static void log(final String loggerName, final Level level, final String text) {
    ((Logger)LoggerFactory.getLogger(loggerName)).log(null, logging.class.getName(), Level.toLocationAwareLoggerInteger(level), text, null, null);
  }
}

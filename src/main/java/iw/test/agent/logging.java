package iw.test.agent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import org.slf4j.LoggerFactory;

/**
 * Logging services of the IwTest agent.
 */
public final class logging {
  
  /**
   * Sets the level of the logger named in the pipeline.
   */
  public final static void setLevel(IData pipeline) {
    // A missing or unknown level name becomes DEBUG through Level.toLevel rather than failing.
    IDataMap map = new IDataMap(pipeline);
    ((Logger)LoggerFactory.getLogger(map.getAsNonEmptyString("logger"))).setLevel(Level.toLevel(map.getAsNonEmptyString("level")));
  }
}

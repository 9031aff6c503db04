package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * Settings of the IwTest agent: the keys that iw.test.config passes on and does not keep itself.
 */
public final class config {
  
  /**
   * The agent's settings file.
   */
  private static final File CONFIG_FILE = new File("config/iw-test-agent.cnf");
  
  /**
   * The keys kept by the agent.
   */
  private static final String[] KEYS = {
    "logger.retention.days",
    "execute.coverage.enabled",
    "record.storage.location",
    "record.services.use.service.signature",
    "record.stubs.use.service.signature",
    "record.sample.interval.ms"
  };
  
  public final static void get(IData pipeline) {
    IDataMap map = new IDataMap(pipeline);
    Properties settings = loadConfig();
    // Every key in the file goes to the pipeline, not only KEYS; nothing is put when the file is
    // missing.
    for(String key : settings.stringPropertyNames()) {
      map.put(key, settings.getProperty(key));
    }
  }
  
  @SneakyThrows
  public final static void set(IData pipeline) {
    IDataMap map = new IDataMap(pipeline);
    Properties settings = loadConfig();
    // Only KEYS are read from the pipeline; other keys already in the file are kept as loaded.
    for(String key : KEYS) {
      String value = map.getAsNonEmptyString(key);
      if(value != null) {
        settings.put(key, value);
      }
    }
    // A write failure is rethrown unchecked by @SneakyThrows, so $success is then never set.
    try(OutputStream os = new FileOutputStream(CONFIG_FILE)) {
      settings.store(os, null);
    }
    map.put("$success", "true");
  }
  
  /**
   * Loads the agent's settings, none if the file does not exist yet.
   */
  @SneakyThrows
  private static Properties loadConfig() {
    Properties settings = new Properties();
    if(CONFIG_FILE.exists()) {
      try(InputStream is = new FileInputStream(CONFIG_FILE)) {
        settings.load(is);
      }
    }
    return settings;
  }
}

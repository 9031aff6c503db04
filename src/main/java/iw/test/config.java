/*
 * Keeps the package settings in one static Properties object, loaded from config/iw-test.cnf when
 * the class is first used and filled with defaults for any missing key. get copies every setting
 * into the service pipeline and then adds the agent's configuration. set checks pipeline values,
 * stores the accepted ones, saves the file and forwards the pipeline to the agent only if nothing
 * failed. Package-level helpers change single keys such as environments, UI aliases and the latest
 * version, and save after each change. Every path reads and writes the same shared object, so a
 * change made by one is seen by all later calls.
 */
package iw.test;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import iw.test.util.pub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

public final class config {


  /**
   * Shared by every static method here and filled in place by loadConfig and applyDefaults, never
   * replaced, so callers that keep the object returned by getSettings see later changes.
   */
  private static Properties settings = new Properties();
  
  static {
    // Runs once when the class is loaded, so the helper methods below can rely on the file having
    // been read before their first use.
    loadConfig();
  }
  
  public final static void get(IData pipeline) {
    
    IDataMap map = new IDataMap(pipeline);
    
    // Through getSettings, so an empty object is reloaded and defaults are filled before copying;
    // this local name hides the static field.
    Properties settings = getSettings();
    Enumeration<Object> settingKeys = settings.keys();
    String key = null;
    while(settingKeys.hasMoreElements()) {
      key = (String)settingKeys.nextElement();
      map.put(key, settings.getProperty(key));
    }
    
    // The agent's configuration is fetched by a separate service into a fresh IData and merged
    // into the caller's pipeline after the local settings have been written there.
    IData agentData = IDataFactory.create();
    pub.invoke("iw.test.agent.config:get", agentData);
    IDataUtil.merge(agentData, pipeline);
    
  }
  
  public final static void set(IData pipeline) {
    
    //reload settings if empty
    if(settings.size() == 0) {
      // A failed earlier load leaves the object empty; reloading here keeps values from the file
      // that this call does not set.
      loadConfig();
    }
    //get pipeline values
    IDataMap map = new IDataMap(pipeline);
    // Keys read with an empty default come back as an empty string when absent, while keys without
    // a default come back as null, which the null checks below treat as invalid.
    String testFileSuffix        = map.getAsNonEmptyString("generate.test.package.suffix","");
    String testFileLocation      = map.getAsNonEmptyString("generate.test.package.folder");
    String testServiceSuffix     = map.getAsNonEmptyString("generate.test.suite.service.suffix","");
    String testServiceInfix      = map.getAsNonEmptyString("generate.test.suite.service.infix","");
    String expandFileAssertions  = map.getAsNonEmptyString("execute.expand.file.assertions");
    String ignoreDatatypes       = map.getAsNonEmptyString("assertion.datatype.ignore");
    String uiDistributedEnabled  = map.getAsNonEmptyString("ui.distributed.enabled");
    String updateCheck           = map.getAsNonEmptyString("ui.update.check");
    String loggerLevel           = map.getAsNonEmptyString("logger.level");
    String loggerRetentionDays   = map.getAsNonEmptyString("logger.retention.days");
    String codeCoverageEnabled   = map.getAsNonEmptyString("execute.coverage.enabled");
    String recordStorageLocation = map.getAsNonEmptyString("record.storage.location");
    String recServicesWithSig    = map.getAsNonEmptyString("record.services.use.service.signature");
    String recStubsWithSig       = map.getAsNonEmptyString("record.stubs.use.service.signature");
    String recSampleInterval     = map.getAsNonEmptyString("record.sample.interval.ms");
    
    // This is cleared by any invalid value or a failed save. While it stays "true" the settings are
    // forwarded to the agent; otherwise a failure message is returned.
    String success = "true";
    StringBuffer msg = new StringBuffer();
    //test suite service naming
    if(testServiceInfix.equals("") && testServiceSuffix.equals("")) {
      success = "false";
      // The separator is added only after an earlier message, so the returned text has one message
      // per line with no leading blank line.
      if(msg.length() > 0) {
        msg.append("\n");
      }
      msg.append(String.format(logging.message("co5"), "generate.test.suite.service.infix","generate.test.suite.service.suffix"));
    } else {
      settings.put("generate.test.suite.service.infix", testServiceInfix);
      settings.put("generate.test.suite.service.suffix", testServiceSuffix);
    }
    //test file suffix is allowed to be empty
    settings.put("generate.test.package.suffix", testFileSuffix);
    //test root folder
    if(testFileLocation != null) {
      settings.put("generate.test.package.folder", testFileLocation);
    } else {
      success = "false";
      if(msg.length() > 0) {
        msg.append("\n");
      }
      msg.append(String.format(logging.message("co6"), "generate.test.package.folder"));
    }
    //execute with file assertions
    if(expandFileAssertions != null && ("true".equals(expandFileAssertions) || "false".equals(expandFileAssertions))) {
      settings.put("execute.expand.file.assertions", expandFileAssertions);
    } else {
      success = "false";
      if(msg.length() > 0) {
        msg.append("\n");
      }
      msg.append(String.format(logging.message("co7"), "execute.expand.file.assertions"));
    }
    //ignore data types
    if(ignoreDatatypes != null && ("true".equals(ignoreDatatypes) || "false".equals(ignoreDatatypes))) {
      settings.put("assertion.datatype.ignore", ignoreDatatypes);
    } else {
      success = "false";
      if(msg.length() > 0) {
        msg.append("\n");
      }
      msg.append(String.format(logging.message("co7"), "assertion.datatype.ignore"));
    }
    //distributed UI
    if(uiDistributedEnabled != null && ("true".equals(uiDistributedEnabled) || "false".equals(uiDistributedEnabled))) {
      settings.put("ui.distributed.enabled", uiDistributedEnabled);
    } else {
      success = "false";
      if(msg.length() > 0) {
        msg.append("\n");
      }
      msg.append(String.format(logging.message("co7"), "ui.distributed.enabled"));
    }
    //check for updates
    if(updateCheck != null && ("off".equals(updateCheck) || "check".equals(updateCheck) || "update".equals(updateCheck))) {
      // The change hook runs only when the value really differs from the stored one, so saving an
      // unchanged form does not trigger it.
      if(!updateCheck.equals(settings.getProperty("ui.update.check"))) {
        settings.put("ui.update.check", updateCheck);
        admin.updateCheckChanged();
      }
    } else {
      success = "false";
      if(msg.length() > 0) {
        msg.append("\n");
      }
      msg.append(String.format(logging.message("co8"), "ui.update.check"));
    }
    
    //logger level
    if(loggerLevel == null || (!(  loggerLevel.equals("trace") 
                                || loggerLevel.equals("debug") 
                                || loggerLevel.equals("info") 
                                || loggerLevel.equals("warn") 
                                || loggerLevel.equals("error") 
                                || loggerLevel.equals("off")))) {
      // An unknown or missing level does not fail the call; it falls back to "info" instead.
      loggerLevel = "info";
    }
    // Written back into the pipeline so the effective level is returned to the caller and passed
    // on to the agent in place of the rejected value.
    map.put("logger.level", loggerLevel);
    //set log level
    logging.setLevel(loggerLevel);
    //set level of agent loggers
    IDataMap logMap = new IDataMap();
    logMap.put("level", loggerLevel);
    logMap.put("logger", "iw.test");
    // The agent's loggers are set through a service call, so the local logger and the agent end up
    // at the same level.
    pub.invoke("iw.test.agent.logging:setLevel", logMap.getIData());
    
    //apply variable settings
    settings.put("logger.level", loggerLevel);
    
    
    //code coverage - requires a flow release providing FlowMapForEach
    if("true".equals(codeCoverageEnabled) || "false".equals(codeCoverageEnabled)) {
      // Values other than "true" or "false" are ignored here without any message.
      try {
        // Coverage is stored only if this class can be loaded. Otherwise a note is appended
        // without clearing success.
        Class.forName("com.wm.lang.flow.FlowMapForEach");
        settings.put("execute.coverage.enabled", codeCoverageEnabled);
      } catch (ClassNotFoundException ce) {
        msg.append("Code coverage not supported: IS version too old");
      } 
    }
    
    // Settings are saved even when some values were rejected. Values that passed validation are
    // persisted either way; a failed save is a failure too.
    if(!saveConfig()) {
      success = "false";
      if(msg.length() > 0) {
        msg.append("\n");
      }
      msg.append("Could not save config");
    }
    
    // On success no $success or $message is put into the pipeline; those keys appear only when
    // something failed, and in that case the agent is not called.
    if("true".equals(success)) {
      //pass settings on to the agent
      pub.invoke("iw.test.agent.config:set", pipeline);
    } else {
      map.put("$success", success);
      map.put("$message", msg.toString());
    }
  }
  
  /**
   * Sets the latest identified IwTest version.
   * 
   * @param version 
   * @param url
   */
  static void setLatestVersion(String version, String url) {
    // The stored check date is dropped along with the new values, so it is absent after every
    // version update.
    settings.put("latest.version", version);
    settings.put("latest.url", url);
    settings.remove("latest.check-date");
    saveConfig();
  }
  
  /**
   * Adds an environment to the config file.
   * @param alias
   * @param hostname
   */
  static void setEnvironment(final String alias, final String hostname) {
    // Each environment is stored under a prefixed key, for example alias "dev" becomes
    // "environment.dev".
    settings.put("environment."+alias, hostname);
    saveConfig();
  }
  
  /**
   * Removes an environment configuration from this package's configuration destination. 
   * @param alias
   */
  static void removeEnvironment(final String alias) {
    settings.remove("environment."+alias);
    saveConfig();
  }
  
  /**
   * Gets the configured environment for an alias.
   * @param alias
   */
  static String getEnvironment(final String alias) {
    // Returns null for an alias that was never set or was removed.
    return settings.getProperty("environment."+alias);
  }
  
  /**
   * Sets the UI resource aliases and saves the configuration.
   */
  static void setResourceAliases(final String aliases) {
    settings.put("ui.resource.aliases", aliases);
    saveConfig();
  }
  
  /**
   * Saves the current settings object to the config file for this package. 
   * @return false if the config file could not be written
   */
  private static boolean saveConfig() {
    OutputStream os = null; 
    try {
      // The path is relative, so it resolves against the server's working directory, the same path
      // loadConfig reads.
      os = new FileOutputStream("config/iw-test.cnf");
      // The second argument is written as a comment line at the top of the file; store with an
      // OutputStream writes ISO 8859-1 and escapes other characters.
      settings.store(os, "utf-8");
      os.close();
      
      Set<String> keys = settings.stringPropertyNames();
      for(String key : keys) {
        logging.log("iw.test.config", Level.DEBUG, String.format(logging.message("co2"), key, settings.getProperty(key)));
      }
      logging.log("iw.test.config", Level.INFO, logging.message("co3"));
      return true;
    } catch(Exception e) {
      logging.log("iw.test.config", Level.ERROR, "Could not save config: "+e.getClass().getName()+": "+e.getMessage());
      // Only the first frames are logged: the check runs after logging, so indices 0 to 4, five
      // frames in all, are written before the loop stops.
      StackTraceElement[] ste = e.getStackTrace();
      for(int i = 0; i < ste.length; i++) {
        logging.log("iw.test.config", Level.ERROR, ste[i].toString());
        if(i > 3) break;
      }
      return false;
    } finally {
      if(os != null) {
        try {
          os.close();
        } catch (IOException e) {
          //ignore
        }
      }
    }
  }
  
  /**
   * Returns the configuration settings.
   */
  public static Properties getSettings() {
    // An empty object means an earlier load found nothing or failed, so the file is read again
    // before defaults are added.
    if(settings.size() == 0) {
      loadConfig();
    }
    // Defaults are filled on every call, not just after loading, so keys removed elsewhere come
    // back with their default values.
    applyDefaults();
    return settings;
  }
  
  /**
   * Loads configuration settings. 
   */
  private static void loadConfig() {
    File f = new File("config/iw-test.cnf");
    //load existing configs
    if(f.exists()) {
      Properties props = new Properties();
      InputStream is = null;
      try {
        is = new FileInputStream(f);
        props.load(is);
        is.close();
        //copy to settings object
        Set<String> keys = props.stringPropertyNames();
        // Loaded keys are copied over the existing ones rather than replacing the object, so keys
        // absent from the file keep any value already held in memory.
        for(String key : keys) {
          settings.put(key, props.getProperty(key));
        }
        
        //cleanup
        settings.remove("ui.update.check.enabled");
        settings.remove("logger.retention.days");
        settings.remove("execute.coverage.enabled");
        settings.remove("record.storage.location");
        settings.remove("record.services.use.service.signature");
        settings.remove("record.stubs.use.service.signature");
        settings.remove("record.sample.interval.ms");
        settings.remove("latest.check-date");
        
        logging.log("iw.test.config", Level.DEBUG, logging.message("co4"));
      } catch(Exception e) {
        logging.log("iw.test.config", Level.ERROR, String.format(logging.message("co14"), e.getMessage()));
        // On a read error the object may hold none or only some of the file's keys; defaults fill
        // the rest so later readers still find every known key.
        applyDefaults();
        logging.log("iw.test.config", Level.INFO, logging.message("co1"));
      } finally {
        if(is != null) {
          try {
            is.close();
          } catch (IOException e) {
            //ignore
          }
        }
      }
    } else {
      applyDefaults();
      logging.log("iw.test.config", Level.INFO, logging.message("co1"));
    }
  }
  
  /**
   * Fills all missing configuration parameters with their
   * default values.
   * 
   */
  private static void applyDefaults(){
    // Only missing keys are filled; a key present with an empty value keeps it, which is how
    // ui.resource.aliases defaults to an empty string.
    if(!settings.containsKey("generate.test.package.suffix")) {
      settings.put("generate.test.package.suffix", "_Test");
    }
    if(!settings.containsKey("generate.test.package.folder")) {
      settings.put("generate.test.package.folder", "testfiles");
    }
    if(!settings.containsKey("generate.test.suite.service.suffix")) {
      settings.put("generate.test.suite.service.suffix", "_ts");
    }
    if(!settings.containsKey("generate.test.suite.service.infix")) {
      settings.put("generate.test.suite.service.infix", "_test");
    }
    if(!settings.containsKey("execute.expand.file.assertions")) {
      settings.put("execute.expand.file.assertions", "true");
    }
    if(!settings.containsKey("assertion.datatype.ignore")) {
      settings.put("assertion.datatype.ignore", "false");
    }
    if(!settings.containsKey("ui.resource.aliases")) {
      settings.put("ui.resource.aliases", "");
    }
    if(!settings.containsKey("ui.distributed.enabled")) {
      settings.put("ui.distributed.enabled", "false");
    }
    if(!settings.containsKey("ui.update.check")) {
      settings.put("ui.update.check", "update");
    }
    if(!settings.containsKey("logger.level")) {
      settings.put("logger.level", "info");
    }
  }
  

  
  
}

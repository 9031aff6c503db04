/*
 * Exercises the package's settings services through a pipeline: what get returns, what set saves
 * or refuses, the logger level set applies, and the setters for environments, latest version and
 * aliases. The tests share one settings file and the iw.test logger level. The first test must see
 * only defaults, so it carries Order(1), and tests without an Order run after it.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;

/**
 * Runs in the repo root as the server's working directory, from an empty config/, and leaves it empty.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigTest {

  /**
   * Runs before and after the class, so each run starts with no saved settings and leaves none
   * behind. mkdirs comes first so that set can create its files under config.
   */
  @BeforeAll
  @AfterAll
  static void freshStart() {
    new File("config").mkdirs();
    new File("config/iw-test.cnf").delete();
    new File("config/iw-test-agent.cnf").delete();
  }

  /**
   * Puts the alternating key and value arguments into a new pipeline, so an odd count throws. Any
   * name other than get runs set. The pipeline is returned because the services write outputs such
   * as $success and $message into it.
   */
  private static IData call(String service, String... keyValues) {
    IData pipeline = IDataFactory.create();
    for(int i = 0; i < keyValues.length; i += 2) {
      pipeline.put(keyValues[i], keyValues[i + 1]);
    }
    if(service.equals("get")) {
      config.get(pipeline);
    } else {
      config.set(pipeline);
    }
    return pipeline;
  }

  /**
   * Every value here is expected to be accepted. logger.retention.days is one of the agent's keys,
   * not one of the package's.
   */
  private static IData validSet(String loggerLevel) {
    return call("set", "generate.test.package.folder", "tests", "generate.test.suite.service.infix", "_t",
        "execute.expand.file.assertions", "false", "assertion.datatype.ignore", "true",
        "ui.distributed.enabled", "false", "ui.update.check", "off", "logger.level", loggerLevel,
        "logger.retention.days", "7");
  }

  /**
   * Reads the package settings file straight from disk and fails if set has not written it yet.
   */
  private static Properties saved() throws Exception {
    Properties props = new Properties();
    try(InputStream is = new FileInputStream("config/iw-test.cnf")) {
      props.load(is);
    }
    return props;
  }

  @Test
  @Order(1)
  void getGivesTheDefaultsThenTheAgentKeys() {
    // Map.equals ignores order, so this checks the exact set of ten default keys. No agent key
    // appears because freshStart removed the agent file, and loading a missing file yields
    // nothing.
    assertEquals(Map.of("generate.test.package.suffix", "_Test", "generate.test.package.folder", "testfiles",
        "generate.test.suite.service.suffix", "_ts", "generate.test.suite.service.infix", "_test",
        "execute.expand.file.assertions", "true", "assertion.datatype.ignore", "false",
        "ui.resource.aliases", "", "ui.distributed.enabled", "false", "ui.update.check", "update",
        "logger.level", "info"), call("get"));
    validSet("info");
    assertEquals("7", call("get").get("logger.retention.days"));
  }

  @Test
  void validSetIsSavedAndAppliesTheLoggerLevel() throws Exception {
    assertEquals("true", validSet("debug").get("$success"));
    Properties props = saved();
    assertEquals("tests", props.getProperty("generate.test.package.folder"));
    assertEquals("off", props.getProperty("ui.update.check"));
    assertEquals("debug", props.getProperty("logger.level"));
    // Agent keys are expected only in the agent's own file.
    assertFalse(props.containsKey("logger.retention.days"));
    assertEquals(Level.DEBUG, ((Logger)LoggerFactory.getLogger("iw.test")).getLevel());

    // An unrecognised level is expected to come back as info, both in the pipeline and on the
    // logger.
    assertEquals("info", validSet("loud").get("logger.level"));
    assertEquals(Level.INFO, ((Logger)LoggerFactory.getLogger("iw.test")).getLevel());
  }

  @Test
  void rejectedValuesAnswerOneLineEachAndValidOnesAreStillSaved() throws Exception {
    // Empty folder, infix and suffix, a non-boolean yes and an unknown update mode are all
    // expected to be refused.
    IDataMap out = new IDataMap(call("set", "generate.test.package.folder", "",
        "generate.test.suite.service.infix", "", "generate.test.suite.service.suffix", "",
        "execute.expand.file.assertions", "yes", "assertion.datatype.ignore", "false",
        "ui.distributed.enabled", "true", "ui.update.check", "never"));
    assertEquals("false", out.getAsNonEmptyString("$success"));
    // One line per refusal, except that infix and suffix share the co5 line, which takes both key
    // names.
    assertEquals(String.join("\n",
        String.format(logging.message("co5"), "generate.test.suite.service.infix", "generate.test.suite.service.suffix"),
        String.format(logging.message("co6"), "generate.test.package.folder"),
        String.format(logging.message("co7"), "execute.expand.file.assertions"),
        String.format(logging.message("co8"), "ui.update.check")), out.getAsNonEmptyString("$message"));
    // The one acceptable value from the same call is still written.
    assertEquals("true", saved().getProperty("ui.distributed.enabled"));
  }

  @Test
  void setFailsWhenTheSettingsFileCannotBeWritten() {
    // Replacing the file with a directory makes writing it fail. The finally block removes the
    // empty directory so that later tests and freshStart start clean.
    File file = new File("config/iw-test.cnf");
    file.delete();
    file.mkdir();
    try {
      IData out = validSet("info");
      assertEquals("false", out.get("$success"));
      assertEquals("Could not save config", out.get("$message"));
    } finally {
      file.delete();
    }
  }

  @Test
  void environmentsAreKeptInTheSettingsFile() throws Exception {
    // Environments are expected under environment.NAME keys, and removing one deletes its key from
    // the file.
    config.setEnvironment("dev", "dev-host:5555");
    assertEquals("dev-host:5555", config.getEnvironment("dev"));
    assertEquals("dev-host:5555", saved().getProperty("environment.dev"));
    config.removeEnvironment("dev");
    assertNull(config.getEnvironment("dev"));
    assertFalse(saved().containsKey("environment.dev"));
  }

  @Test
  void latestVersionAndResourceAliasesAreSaved() throws Exception {
    config.setLatestVersion("3.1", "http://localhost/iw-test-3.1.zip");
    config.setResourceAliases("ui=/ui");
    Properties props = saved();
    assertEquals("3.1", props.getProperty("latest.version"));
    assertEquals("http://localhost/iw-test-3.1.zip", props.getProperty("latest.url"));
    assertEquals("ui=/ui", props.getProperty("ui.resource.aliases"));
    assertEquals("ui=/ui", config.getSettings().getProperty("ui.resource.aliases"));
  }
}

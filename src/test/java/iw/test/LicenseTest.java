/*
 * Checks License when it is read from YAML text, from a file, from bad input, and when it is the
 * built-in default. The tests cover the fields read, the type, usability, expiry, days remaining,
 * test limit and compatibility with the installed package version.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ServiceException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseTest {

  /**
   * Only the version and the expiry vary. The product, features, signature and the numeric N field
   * stay fixed.
   */
  private static String yaml(String version, String validUntil) {
    return "IwLicense:\n  Product: IwTest\n  Version: " + version + "\n  Licensee: ACME\n"
        + "  Features:\n    - Recorder\n    - Stubber\n  Signature: 0a1b2c3d\n"
        + "  ValidUntil: " + validUntil + "\n  N: 100\n";
  }

  @Test
  void signedLicenseFromStringIsReadAndRefused() {
    License license = License.parse(yaml("2.0", "2999-01-31"));
    assertEquals("IwTest", license.getProduct());
    assertEquals("2.0", license.getVersion());
    assertEquals("ACME", license.getLicensee());
    assertArrayEquals(new String[]{"Recorder", "Stubber"}, license.getFeatures());
    assertEquals("2999-01-31", license.getExpiryDate());
    // A parsed license is expected to be permanent and unexpired, yet not usable.
    assertEquals("permanent", license.getLicenseType());
    assertFalse(license.isUsable());
    assertFalse(license.isExpired());
    assertEquals(50, license.getTestLimit());
  }

  @Test
  void licenseFromFileIsReadAndCanBeExpired(@TempDir Path dir) throws Exception {
    // An expiry in the past must give isExpired true and a negative number of days remaining.
    Path file = Files.writeString(dir.resolve("license.yaml"), yaml("2.0", "2020-01-31"));
    License license = License.parse(file.toFile());
    assertEquals("ACME", license.getLicensee());
    assertArrayEquals(new String[]{"Recorder", "Stubber"}, license.getFeatures());
    assertTrue(license.isExpired());
    assertTrue(license.getDaysRemaining() < 0);
  }

  @Test
  void missingFileAndMalformedDataEndInServiceException() {
    // Keeps the text of m8 before its first %, the part that formatting leaves unchanged. This
    // needs m8 to contain a %.
    String m8 = logging.message("m8").substring(0, logging.message("m8").indexOf('%'));
    ServiceException missing = assertThrows(ServiceException.class, () -> License.parse(new File("no/such.yaml")));
    assertTrue(missing.getMessage().startsWith(m8));
    assertTrue(missing.getMessage().contains("no/such.yaml"));
    // An unclosed flow sequence is malformed YAML and must fail with the same prefix.
    ServiceException malformed = assertThrows(ServiceException.class, () -> License.parse("IwLicense: [Product"));
    assertTrue(malformed.getMessage().startsWith(m8));
  }

  @Test
  void defaultLicenseIsTemporaryWithAllFeatures() {
    License license = License.createDefault();
    assertEquals("temporary", license.getLicenseType());
    // assertArrayEquals also checks the order of the features.
    assertArrayEquals(new String[]{"Stubber", "Async", "Recorder"}, license.getFeatures());
    assertTrue(license.isUsable());
    assertTrue(license.isVersionCompatible());
    assertEquals(50, license.getTestLimit());
    // A tolerance of 0.5 accepts 89 to 90 days, so time passing between creation and the check
    // does not fail the test.
    assertEquals(89.5, license.getDaysRemaining(), 0.5);
  }

  @Test
  void versionIsComparedWithTheInstalledMajorVersion() {
    // packages/IwTest/manifest.v3 has version 2.0
    assertTrue(License.parse(yaml("3.0", "2999-01-31")).isVersionCompatible());
    assertTrue(License.parse(yaml("2.7", "2999-01-31")).isVersionCompatible());
    assertFalse(License.parse(yaml("1.9", "2999-01-31")).isVersionCompatible());
    // A non-numeric major version is expected to give false rather than throw.
    assertFalse(License.parse(yaml("x.1", "2999-01-31")).isVersionCompatible());
  }
}

package iw.test;

import ch.qos.logback.classic.Level;

import com.wm.app.b2b.server.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.SneakyThrows;

import org.a.a.a_2;

/**
 * Representation of a wm-iw-test license.
 */
public final class License {
  /*---------------------------------------------------------------------------
    Constants
  ---------------------------------------------------------------------------*/
  
  /**
   * Number of milliseconds in 24 hours. 
   */
  private static final long MS_DAY = 86400000L;
  
  /**
   * Expiry period in days for a temporary license.
   */
  private static final long TEMPLICENSE_EXPIRY_DAYS = 90L;
  
  /**
   * Maximum number of supported test cases for a temporary license. 
   */
  private static final int TEMPLICENSE_LIMIT = 50;

  /*---------------------------------------------------------------------------
    Properties
  ---------------------------------------------------------------------------*/
  
  /*---------------------------------------------------
   * Core License Data
   */
  
  /**
   * License product identifier.
   */
  private String product;
  
  /**
   * License product version identifier. Its major version is compared
   * with the installed package version.
   */
  private String version;
  
  /**
   * Licensee name.
   */
  private String licensee; 
  
  /**
   * Array of feature identifiers.
   */
  private String[] features;
  
  /**
   * Signature data.
   */
  private String signature;

  /**
   * License expiry date in milliseconds since 1970.
   */
  private long expiry;
  
  /**
   * Human readable representation of expiry.
   */
  private String expiryDate;
  
  /*---------------------------------------------------
   * Operational Properties
   */
  
  /**
   * The verification status of a permanent license. True, 
   * if the signature is valid, otherwise false.
   */
  private boolean valid;
  
  /**
   * Maximum number of tests that can be executed with the current license
   * configuration.
   */
  private int testLimit;
  
  /**
   * The type of license. 
   * A licence of type <i>temporary</i> is an unsigned license for which the 
   * validity is calculated on run time from the expiry date. If the license 
   * is expired it will be regarded as invalid and all features will be 
   * disabled.
   * 
   * A license of type <i>permanent</i> is expected to be signed. Its 
   * signature is verified on creation.
   * 
   */
  private String licenseType;
  
  /*---------------------------------------------------------------------------
    Ctor
  ---------------------------------------------------------------------------*/
  
  /**
   * Creates a new License from existing license data.
   */
  private License(
      String product, 
      String version, 
      String licensee, 
      String[] features, 
      String signature, 
      long expiry, 
      String expiryDate
  ) {
    // The fields used in the signed data must be set before verifySignature runs at the end of
    // this constructor.
    this.product     = product;
    this.version     = version;
    this.licensee    = licensee;
    this.features    = features;
    this.signature   = signature;
    this.expiry      = expiry;
    this.expiryDate  = expiryDate;
    // Stays -1 unless verification fails, in which case verifySignature replaces it with the
    // temporary limit.
    this.testLimit   = -1;
    // Must be set before the next line, because verifySignature branches on the type and would
    // otherwise read a null type.
    this.licenseType = "permanent";
    // Verification can also change expiry and testLimit, so this call must come after those
    // assignments.
    this.valid       = verifySignature();
  }

  /**
   * Creates a new temporary license with default values.
   */
  private License() {
    product     = "IwTest";
    version     = "any";
    licensee    = "any";
    features    = new String[]{"Stubber","Async","Recorder"};
    signature   = "";
    // 90 days is 90 * 86,400,000 = 7,776,000,000 ms from now, so a new default license expires
    // about three months after creation.
    expiry      = admin.currentTimeMillis() + TEMPLICENSE_EXPIRY_DAYS*MS_DAY;
    // The date is formatted in the JVM's default time zone, so the same expiry can show a
    // different calendar day on another server.
    expiryDate  = new SimpleDateFormat("yyyy-MM-dd").format(new Date(expiry));
    testLimit   = TEMPLICENSE_LIMIT;
    licenseType = "temporary";
  }
  
  /*---------------------------------------------------------------------------
    Getters
  ---------------------------------------------------------------------------*/
  
  /**
   * Gets the product identifier
   */
  public final String getProduct() {
    return product;
  }
  
  /**
   * Gets the product version identifier.
   */
  public final String getVersion() {
    return version;
  }
  
  /**
   * Gets the licensee name. For a temporary license this
   * defaults to <i>any</i>. 
   */
  public final String getLicensee() {
    return licensee;
  }
  
  /**
   * Gets the product features. For a temporary license this 
   * defaults to all features, namely:
   * 
   * a) Stubber
   * b) Recorder
   * c) Async
   */
  public final String[] getFeatures() {
    return features;
  }
  
  /**
   * Gets the expiry date in milliseconds since 1970.
   */
  public final long getExpiry() {
    return expiry;
  }
  
  /**
   * Gets the human readable representation of
   * the license expiry date.
   */
  public final String getExpiryDate() {
    return expiryDate; 
  }
  
  /**
   * Gets the maximum number of tests that can be run with current license.
   *  
   * @return Max number of tests, e.g. 50.
   */
  public final int getTestLimit() {
    // Any failed check falls back to the temporary limit of 50. This includes an unusable license,
    // an expired one, or an incompatible major version. A verified permanent license returns its
    // stored value, which is -1 unless verification failed.
    if(!isUsable() || isExpired() || !isVersionCompatible()) {
      return TEMPLICENSE_LIMIT;
    }
    return testLimit; 
  }
  
  /**
   * Gets the license type.
   */
  public final String getLicenseType() {
    return licenseType;
  }
  
  /**
   * Gets the number of days until license expiry.
   * 
   * @return number of days remaining.
   */
  public final long getDaysRemaining() {
    // Integer division truncates toward zero, so 1.9 days left gives 1. After expiry the result
    // becomes zero or negative.
    return (expiry - System.currentTimeMillis()) / MS_DAY;
  }
  
  /**
   * Verifies that the product version in the PackageManager
   * matches with the licenses product version.
   */
  public final boolean isVersionCompatible() {
    //compare major version
    //signed license must be of equal or higher major version 
    boolean vc = true;
    // Only permanent licenses are compared, so a temporary license is always compatible.
    if(this.licenseType.equals("permanent")) {
      String currentV = (String) com.wm.app.b2b.server.PackageManager.getPackage("IwTest").getProperty("version");
      // Only the text before the first dot is kept. For example, "3.1" gives "3". A value with no
      // dot is not handled inside the try below.
      currentV = currentV.substring(0, currentV.indexOf("."));
      String licenseV = version.substring(0,version.indexOf("."));
      try {
        // The license major must be at least the installed major. A license of "3.x" passes on an
        // installed "2.5" but fails on "4.0". A non-numeric major counts as incompatible.
        vc = Integer.parseInt(licenseV) >= Integer.parseInt(currentV);
      } catch(Exception parseEx) {
        vc = false;
      }
    }
    return vc;
  }
  
  /**
   * Returns true if the license is expired, according to its expiry date.
   */
  public final boolean isExpired() {
    // A license whose expiry equals the current millisecond counts as not expired here. isUsable
    // treats that same instant as unusable.
    return (expiry < System.currentTimeMillis()) ? true : false;
  }
  
  /**
   * Determines if the license is usable.
   * 
   * A temporary license is usable until its expiry date. An expired 
   * temporary license is no longer usable and all its features are removed.
   * 
   * A permanent license is usable if its signature was verified.
   * 
   * @return true if usable 
   */
  public final boolean isUsable() {
    boolean ul = false;
    // Calling this on an expired temporary license empties its features array, so later
    // getFeatures calls return no features.
    if(this.licenseType.equals("temporary")) {
      ul = (expiry > System.currentTimeMillis()) ? true : false;
      if(!ul) {
        features = new String[0];
      }
    } else {
      // For a permanent license this is the result computed once in the constructor. It is not
      // recomputed on each call.
      ul = this.valid;
    } 
    return ul;
  }
  
  /*---------------------------------------------------------------------------
    Methods
  ---------------------------------------------------------------------------*/
  
  /**
   * Verifies this license against the certificate in the package resources.
   * If the signature is invalid, the expiry and test limit of a temporary 
   * license are applied.
   */
  private boolean verifySignature() {
    boolean verified = false;
    if(this.licenseType.equals("temporary")) {
      // When called from the constructor, licenseType is always "permanent", so this branch is
      // reached only if the method is called after construction.
      verified = (expiry > System.currentTimeMillis()) ? true : false;
      if(!verified) {
        features = new String[0];
      }
    } else {
      FileInputStream cs = null;
      try {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        cs = new FileInputStream("packages/IwTest/resources/iw-certificate.der");
        X509Certificate cert = (X509Certificate)cf.generateCertificate(cs);
        
        //construct license data
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(cert);
        // The verified bytes are product, version, licensee and the expiry text, concatenated
        // without separators. Each feature follows in array order. Reordering the features changes
        // the result.
        String signedData = product + version + licensee + expiryDate;
        
        sig.update(new String(signedData).getBytes("utf-8"));
        for(String feature : this.features) {
          sig.update(feature.getBytes("utf-8"));
        }
        
        //verify signature
        byte[] signatureBytes = new byte[256];
        for(int i = 0; i < 256; i++) {
          int b = Integer.parseInt(this.signature.substring(i*2, i*2+2), 16);
          // Each parsed byte value 0..255 is shifted down by 128 before being stored. For example,
          // "ff" gives 255 - 128 = 127.
          b = b - 128;
          signatureBytes[i] = (byte)b;
        }
        
        verified = sig.verify(signatureBytes);
        // A failed check resets expiry to 90 days from now and caps tests at 50. The license
        // therefore behaves like a temporary one while staying of type permanent.
        if(!verified) {
          expiry    = admin.currentTimeMillis() + TEMPLICENSE_EXPIRY_DAYS*MS_DAY;
          testLimit = TEMPLICENSE_LIMIT;
        }
      } catch(Exception e) {
        // On an exception, verified stays false and expiry and testLimit are left unchanged.
        admin.log(Level.ERROR, String.format(logging.message("m10"), e.getMessage()));
      } finally {
        try {
          cs.close();
        } catch (Exception e) {
          //ignore
        }
      }
    }
    return verified;
  }
  
  /*---------------------------------------------------------------------------
    Statics
  ---------------------------------------------------------------------------*/
  
  /**
   * Creates a new temporary license.
   */
  public static License createDefault() {
    return new License();
  }
  
  /**
   * Constructs a new license from license data.
   * 
   * @param input   Either a String with the raw license data, or a File with 
   *                the data located on the file system.
   *                
   * @return A License instance.
   */
  @SneakyThrows
  public static License parse(Object input) {
    //determine input buffer
    Object yamlRaw = null;
    InputStreamReader isr = null;
    License license = null;
    try {
      // Input that is neither a File nor a String leaves yamlRaw null, and the method returns a
      // default temporary license.
      if(input instanceof File) {
        //translate as file
        File f = (File)input;
        if(!f.exists()) {
          // This exception is thrown inside the try, so the catch below rethrows it wrapped in the
          // m8 message.
          throw new ServiceException(String.format(logging.message("m9"), f.getPath()));
        } else {
          isr = new InputStreamReader(new FileInputStream(f), "utf-8");
          org.a.a.a.b yparser = new org.a.a.a.b();
          yamlRaw = yparser.a(isr, null);
        }
      } else if(input instanceof String) {
        //translate as string
        admin.log(Level.DEBUG, "Parsing license as string");
        org.a.a.a.b yparser = new org.a.a.a.b();
        yamlRaw = yparser.a((String)input, null);
      }
    } catch (Exception e) {
      admin.log(Level.ERROR, String.format(logging.message("m8"), e.getClass()+": "+e.getMessage()));
      throw new ServiceException(String.format(logging.message("m8"), e.getClass()+": "+e.getMessage()));
    } finally {
      if(isr != null) {
        try{isr.close();}catch(IOException e){}
      }
    }
      
    //translate
    if(yamlRaw instanceof org.a.a.c) {
      org.a.a.c map = (org.a.a.c)yamlRaw;
      org.a.a.c iwl = (org.a.a.c)map.get("IwLicense");
      //construct license
      String product  = (String)iwl.get("Product");
      String version  = (String)iwl.get("Version");
      String licensee = (String)iwl.get("Licensee");
      a_2 tfeats = (a_2)iwl.get("Features");
      // Features keep their YAML order, which matters because the signature covers them in that
      // order.
      String[] features = new String[tfeats.size()];
      for(int i = 0; i < tfeats.size(); i++) {
        features[i] = (String)tfeats.get(i);
      }
      String signature = (String)iwl.get("Signature");
      String validUntil  = (String)iwl.get("ValidUntil");
      Object number  = iwl.get("N");
      long ms = System.currentTimeMillis();
      // ValidUntil is read as yyyy-MM-dd at midnight in the default time zone. A license is
      // therefore expired from the start of that day, not its end.
      long expiry = new SimpleDateFormat("yyyy-MM-dd").parse(validUntil).getTime();
      // The raw ValidUntil text is also passed on, because the signature is checked against this
      // text rather than the parsed value.
      license = new License(product, version, licensee, features, signature, expiry, validUntil);
      admin.log(Level.DEBUG, String.format(logging.message("m7")));
    }
    //undefined license source
    if(license == null) {
      license = new License();
    }
    return license;
  }
  
  /*---------------------------------------------------------------------------
   * Overrides
   *--------------------------------------------------------------------------*/
  
  @Override
  public final String toString() {
    StringBuffer table = new StringBuffer();
    table.append("Product: ").append(product).append("; ");
    table.append("Version: ").append(version).append("; ");
    table.append("Valid until: ").append(new Date(expiry)).append("; ");
    table.append("Licensed to: ").append(licensee).append("; ");
    table.append("Number-of-Testcases: ").append(testLimit).append("; ");
    table.append("Features: ");
    for(String feat : features) {
      table.append(feat+"; ");
    }
    // Only the first 16 characters of the signature are shown. Shorter signatures are printed in
    // full.
    table.append("Signature ").append(signature.substring(0,Math.min(16, signature.length())));
    return table.toString();
  }
  
}

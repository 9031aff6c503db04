package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import iw.test.License;
import iw.test.util.pub;

import java.io.File;

/**
 * Stand-in for the integration server: plays its part for one call.
 *
 *   SERVICE [key=value ...]   invokes the service with those inputs and prints the pipeline after it
 *   license FILE              prints the license read from FILE and its checks
 */
public final class Main {

  public static void main(String[] args) {
    new File("config").mkdirs();
    try {
      if("license".equals(args[0])) {
        License license = License.parse(new File(args[1]));
        System.out.println(license);
        System.out.println("Type: " + license.getLicenseType() + "; Usable: " + license.isUsable()
            + "; Expired: " + license.isExpired() + "; Version compatible: " + license.isVersionCompatible()
            + "; Test limit: " + license.getTestLimit() + "; Days remaining: " + license.getDaysRemaining());
        return;
      }
      IData pipeline = IDataFactory.create();
      for(int i = 1; i < args.length; i++) {
        int eq = args[i].indexOf('=');
        pipeline.put(args[i].substring(0, eq), args[i].substring(eq + 1));
      }
      pub.invoke(args[0], pipeline);
      pipeline.forEach((key, value) -> System.out.println(key + " = " + value));
    } catch(Exception e) {
      System.out.println(e.getClass().getName() + ": " + e.getMessage());
    }
  }
}

package com.wm.app.b2b.server;

/**
 * Stand-in for the integration server's package manager: packages live under packages/ in the
 * working directory.
 */
public final class PackageManager {

  public static Package getPackage(String name) {
    return new Package(name);
  }
}

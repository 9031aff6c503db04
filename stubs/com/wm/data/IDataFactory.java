package com.wm.data;

/**
 * Stand-in for the integration server's IData factory.
 */
public final class IDataFactory {

  public static IData create() {
    return new IData();
  }
}

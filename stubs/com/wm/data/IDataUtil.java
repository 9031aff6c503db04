package com.wm.data;

/**
 * Stand-in for the integration server's IData utilities.
 */
public final class IDataUtil {

  /**
   * Copies every value of from into to, replacing values of the same name.
   */
  public static void merge(IData from, IData to) {
    to.putAll(from);
  }
}

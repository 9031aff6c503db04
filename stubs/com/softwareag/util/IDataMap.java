package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * Stand-in for the integration server's IDataMap: a live view of an IData, what is put lands in it.
 */
public class IDataMap {

  private final IData data;

  public IDataMap() {
    this(IDataFactory.create());
  }

  public IDataMap(IData data) {
    this.data = data;
  }

  public void put(String key, Object value) {
    data.put(key, value);
  }

  public String getAsNonEmptyString(String key) {
    return getAsNonEmptyString(key, null);
  }

  /**
   * Gets the value as a String, or the default if it is missing or empty.
   */
  public String getAsNonEmptyString(String key, String defaultValue) {
    Object value = data.get(key);
    return (value == null || value.toString().isEmpty()) ? defaultValue : value.toString();
  }

  public IData getIData() {
    return data;
  }
}

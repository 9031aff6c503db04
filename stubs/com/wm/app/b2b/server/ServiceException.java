package com.wm.app.b2b.server;

/**
 * Stand-in for the integration server's service failure.
 */
public class ServiceException extends Exception {

  public ServiceException(String message) {
    super(message);
  }
}

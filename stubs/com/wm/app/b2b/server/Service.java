package com.wm.app.b2b.server;

import com.wm.data.IData;

import java.lang.reflect.InvocationTargetException;

/**
 * Stand-in for the integration server's service invocation: runs the Java service ifc:svc, the
 * public static svc(IData) of class ifc, in the given pipeline.
 */
public final class Service {

  public static IData doInvoke(String ifc, String svc, IData input) throws Exception {
    try {
      // Runs only a static method of class ifc, unlike the server, which looks the service up in
      // its namespace.
      Class.forName(ifc).getMethod(svc, IData.class).invoke(null, input);
    } catch(InvocationTargetException e) {
      throw (e.getCause() instanceof Exception) ? (Exception)e.getCause() : e;
    }
    return input;
  }
}

package iw.test.util;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import lombok.SneakyThrows;

/**
 * Public utilities of the IwTest package.
 */
public final class pub {
  
  /**
   * Invokes a service by its full name, folder:service, and leaves its outputs in the pipeline.
   */
  @SneakyThrows
  public static void invoke(final String service, final IData pipeline) {
    // Splits at the first colon: a.b:svc gives folder a.b and service svc.
    int sep = service.indexOf(':');
    // Outputs replace pipeline values of the same name.
    IDataUtil.merge(Service.doInvoke(service.substring(0, sep), service.substring(sep+1), pipeline), pipeline);
  }
}

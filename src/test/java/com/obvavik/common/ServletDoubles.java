package com.obvavik.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hand-made servlet request and response doubles for tests.
 */
public final class ServletDoubles {

  private ServletDoubles() {}

  /**
   * @param values "header:Name" and "param:name" give headers and parameters; any other key is the
   *               name of a getter (getRequestURI, getServerName, getScheme…) and its answer.
   */
  public static HttpServletRequest request(Map<String, String> values) {
    return proxy(HttpServletRequest.class, (p, m, a) -> switch (m.getName()) {
      case "getHeader" -> values.get("header:" + a[0]);
      case "getParameter" -> values.get("param:" + a[0]);
      default -> values.get(m.getName());
    });
  }

  /**
   * @param calls receives the arguments of each method called, by method name (the last call wins).
   */
  public static HttpServletResponse response(Map<String, Object[]> calls, boolean committed) {
    return proxy(HttpServletResponse.class, (p, m, a) -> {
      if (m.getName().equals("isCommitted")) return committed;
      calls.put(m.getName(), a != null ? a : new Object[0]);
      return null;
    });
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
  }
}

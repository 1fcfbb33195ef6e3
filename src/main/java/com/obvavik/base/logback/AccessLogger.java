package com.obvavik.base.logback;

/**
 * The access log: one entry for each request served, in the "access" log folder.
 */
public final class AccessLogger extends XLoggerAdaptor {

  private AccessLogger() {
    super("Access");
  }

  /**
   * @return the access logger, created on first use.
   */
  public static AccessLogger getInstance() {
    return Holder.INSTANCE;
  }

  /**
   * Logs the access: as an error for a 5xx status, a warning for a 4xx status, otherwise as info.
   * The error page of a request is not logged again, since the request itself was.
   */
  public static void track(AccessEvent event) {
    if (event.isErrorDispatch()) return;
    AccessLogger logger = getInstance();
    if (event.getStatus() >= 500) logger.error(event);
    else if (event.getStatus() >= 400) logger.warn(event);
    else logger.info(event);
  }

  private static final class Holder {
    private static final AccessLogger INSTANCE = new AccessLogger();
  }

}

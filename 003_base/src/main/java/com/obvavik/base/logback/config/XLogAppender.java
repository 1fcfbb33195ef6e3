package com.obvavik.base.logback.config;

import com.obvavik.base.logback.XLoggable;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

/**
 * Sends the entries of an XML module log to its file: <code>&lt;dir&gt;/&lt;name&gt;.xlog</code>,
 * rolled over each day to <code>&lt;dir&gt;/&lt;name&gt;-&lt;yyyy-MM-dd&gt;.&lt;n&gt;.xlog</code>.
 * Each entry is one line of XML written by {@link XLoggable#toXMLLog(Appendable)}; other
 * messages become comments and "silent" entries write nothing.
 */
public final class XLogAppender {

  private XLogAppender() {}

  /**
   * Attaches the file appender to the logger, once, unless logback is not the SLF4J backend. The
   * logger logs from INFO up unless the logging configuration gives it a level.
   *
   * @param logger    the logger of the module
   * @param directory the folder of the module logs
   * @param fileName  the name of the current log file, e.g. "access.xlog"
   */
  public static synchronized void attach(Logger logger, File directory, String fileName) {
    if (!(logger instanceof ch.qos.logback.classic.Logger log) || log.getAppender(fileName) != null) return;
    LoggerContext context = log.getLoggerContext();
    RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
    appender.setContext(context);
    appender.setName(fileName);
    appender.setFile(new File(directory, fileName).getPath());
    SizeAndTimeBasedRollingPolicy<ILoggingEvent> policy = new SizeAndTimeBasedRollingPolicy<>();
    policy.setContext(context);
    policy.setParent(appender);
    String base = fileName.substring(0, fileName.lastIndexOf('.'));
    policy.setFileNamePattern(new File(directory, base + "-%d{yyyy-MM-dd}.%i.xlog").getPath());
    policy.setMaxFileSize(FileSize.valueOf("100MB"));
    policy.start();
    appender.setRollingPolicy(policy);
    LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
    encoder.setContext(context);
    Layout layout = new Layout();
    layout.setContext(context);
    layout.start();
    encoder.setLayout(layout);
    encoder.start();
    appender.setEncoder(encoder);
    appender.start();
    log.addAppender(appender);
    log.setAdditive(false);
    // the module log is kept whatever the level of the console, unless its own level is set
    if (log.getLevel() == null) log.setLevel(Level.INFO);
  }

  /**
   * Writes an entry as one line of XML.
   */
  private static final class Layout extends LayoutBase<ILoggingEvent> {

    @Override
    public String doLayout(ILoggingEvent event) {
      Object[] args = event.getArgumentArray();
      StringBuilder line = new StringBuilder();
      if (args != null && args.length > 0 && args[0] instanceof XLoggable xlog) {
        try {
          xlog.toXMLLog(line);
        } catch (IOException ex) {
          line.append("<!-- ").append(ex.getClass().getSimpleName()).append(" -->");
        }
      } else if (!event.getFormattedMessage().isEmpty()) {
        line.append("<!-- ").append(event.getFormattedMessage().replace("--", "- -")).append(" -->");
      } else {
        return "";
      }
      return line.append('\n').toString();
    }
  }

}

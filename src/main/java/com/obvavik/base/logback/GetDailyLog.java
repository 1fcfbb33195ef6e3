package com.obvavik.base.logback;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Exports the entries of one day of an XML log (parameter {@code date}, today by default), for the
 * group of the request: an editor of the group, or an administrator without a group, may get it.
 */
public abstract class GetDailyLog implements Generator, SingleCheck {

  /**
   * @return the log to export.
   */
  public abstract XLoggerAdaptor getLogger();

  /**
   * @return whether the whole log may be exported without a group.
   */
  public abstract boolean allowNoGroup();

  /**
   * @return whether the entries are access events.
   */
  public abstract boolean isAccessLogs();

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    return group != null ? new EditGroupCheck(group) : new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    if (group == null && !allowNoGroup()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "A group is required");
      return;
    }
    TicketLog log = new TicketLog(getLogger(), null, group != null ? group.getId() : null, null);
    log.setAccessLogs(isAccessLogs());
    String date = req.getParameter(StandardParameters.date);
    try {
      if (date != null && !"today".equals(date)) log.setDate(date);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '" + date + "'");
      return;
    }
    XMLWriter xml = res.getXMLWriter();
    log.toXML(xml);
    xml.flush();
  }

}

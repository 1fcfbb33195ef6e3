/*
 * Serves the log entries recorded for one request ticket as XML. getPermissionCheck picks the
 * access rule: with a groupid and no admin=true, the caller needs edit rights on that group;
 * otherwise the caller needs system administration. process reads filter parameters and configures
 * a TicketLog over the access logger, then writes it to the response's XML writer. getDateTime
 * turns the from/to times into date-times on the requested day. Date or time parse failures become
 * a bad-request error, and I/O failures become a server error.
 */
package com.obvavik.layout;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Retrieve log entries for a request ticket.
 *
 */
@Requires(parameters = "ticket")
public final class GetTicketLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String groupid = req.getParameter(StandardParameters.groupid);
    // Passing admin=true forces the system admin check even when a group is given.
    if (groupid != null && !"true".equals(req.getParameter(StandardParameters.admin))) {
      try {
        return new EditURICheck(DatabaseQuery.getGroupById(req.getDatabase(), Long.parseLong(groupid)));
      } catch (QueryFailedException | NumberFormatException ex) {
        // A non-numeric groupid or a failed lookup denies access rather than falling back to the
        // admin check.
        req.getLogger(this).error("Failed to load group {}", groupid, ex);
        return new ForbiddenCheck();
      }
    } else
      return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) {
    // -1 stands for no group and is passed to TicketLog as null.
    long groupid = req.getParameter(StandardParameters.groupid, -1L);
    String ticket = req.getParameter(StandardParameters.ticket);
    String date = req.getParameter(StandardParameters.date);
    String from = req.getParameter(StandardParameters.from);
    String to = req.getParameter(StandardParameters.to);
    // Both page and pagesize default to -1, so pagination is applied only when at least one of
    // them is positive.
    long page = req.getParameter(StandardParameters.page, -1L);
    long pagesize = req.getParameter(StandardParameters.pagesize, -1L);
    boolean singleDay = req.getParameter(StandardParameters.single_day, true);
    boolean includeInfo = req.getParameter(StandardParameters.include_info, true);
    // An absent parameter splits to a single empty string, which the loop below skips; for
    // example, "WARN,,ERROR" adds only WARN and ERROR.
    String[] includeTypes = req.getParameter(StandardParameters.include_types, "").split(",");
    String permission = req.getParameter(StandardParameters.permissions, "").toLowerCase().trim();
    // An empty value gives an empty list instead of a list holding one empty string.
    List<String> permissions = permission.isEmpty() ? Collections.emptyList() : Arrays.asList(permission.split(","));
    String method = req.getParameter(StandardParameters.methods, "").toLowerCase().trim();
    List<String> methods = method.isEmpty() ? Collections.emptyList() : Arrays.asList(method.split(","));

    assert ticket != null;
    try {
      TicketLog log = new TicketLog(AccessLogger.getInstance(), ticket, groupid < 0 ? null : Long.valueOf(groupid), null);
      // by-group=true switches the log away from access logs.
      log.setAccessLogs(!req.getParameter("by-group", false));
      if (!includeInfo) {
        log.addExcludeType("INFO");
      }
      for (String type : includeTypes) {
        if (!type.isEmpty()) {
          log.addIncludeType(type);
        }
      }
      log.setMultipleDays(!singleDay);
      if (page > 0 || pagesize > 0) {
        // If only one of the two values is positive, the other is passed through as -1.
        log.setPagination((int) page, (int) pagesize);
      }
      // An absent date or "today" leaves setDate uncalled.
      if (date != null && !"today".equals(date)) {
        log.setDate(date);
      }
      // Both limits are placed on the same requested day, and a missing from or to gives a null
      // limit.
      log.setLimits(getDateTime(from, date), getDateTime(to, date));
      log.setPermissions(permissions);
      log.setMethods(methods);
      XMLWriter xml = res.getXMLWriter();
      log.toXML(xml);
      xml.flush();
    } catch (ParseException | DateTimeParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '" + date + "'");
    } catch (IOException ex) {
      req.getLogger(this).error("Unable to load log file", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }

  /**
   * Converts a time string (e.g., 13:15) and date to a LocalDateTime instance.
   *
   * <p>If not parameter is provided (<code>param</code> is <code>null</code>, null is returned.
   *
   * @param param The parameter, e.g. 13:14.
   * @param date  The date.
   *
   * @return a LocalDateTime instance according to the parameter and date.
   *
   * @throws ParseException if the date could not be parsed.
   */
  private static @Nullable LocalDateTime getDateTime(@Nullable String param, @Nullable String date) throws ParseException {
    // No time given means no limit on that side.
    if (param == null) return null;

    // parse date
    Calendar calendar = Calendar.getInstance();
    // Any value other than "today" goes to ISO8601.parseAuto, which may throw ParseException.
    calendar.setTime(date == null || "today".equals(date) ? new Date() : ISO8601.parseAuto(date));

    // Calendar months start at zero, hence the +1. For example, from=13:15 with date=today gives
    // today at 13:15. A value such as "1pm" makes LocalTime.parse throw DateTimeParseException.
    return LocalDateTime.of(
        LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)),
        LocalTime.parse(param));
  }

}

package com.obvavik.base.logback;

import java.io.IOException;
import java.time.LocalDate;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Totals for a single day, rendered as a {@code <summary>} with one wrapping
 * {@code <group>} (id {@code 0} when no group is set) holding a single
 * {@code <ticket>} row with id {@code 0} and the day's counts.
 */
final class CachedDailyTotals implements DailySummaryView {

  private final LogDaySummary summary;
  private final LocalDate date;
  private final @Nullable Long groupId;

  CachedDailyTotals(LogDaySummary summary, LocalDate date, @Nullable Long groupId) {
    this.summary = summary;
    this.date = date;
    this.groupId = groupId;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("summary", true);
    // LocalDate.toString gives ISO-8601 yyyy-MM-dd form.
    xml.attribute("date", this.date.toString());
    xml.openElement("group", true);
    // A null group is written as id 0, so it reads the same as a group whose id really is 0.
    xml.attribute("id", this.groupId != null ? this.groupId.toString() : "0");
    xml.openElement("ticket", true);
    xml.attribute("id", "0");
    xml.attribute("infos", String.valueOf(this.summary.infos()));
    xml.attribute("warnings", String.valueOf(this.summary.warnings()));
    xml.attribute("errors", String.valueOf(this.summary.errors()));
    // These closes end ticket, group, then summary; they must match the three opens above.
    xml.closeElement();
    xml.closeElement();
    xml.closeElement();
  }

  @Override
  public boolean isEmpty() {
    // Only the counts decide emptiness, not the date or group.
    return this.summary.isEmpty();
  }

}

package com.obvavik.base.logback;

import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jspecify.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lists and reads the {@code <name>-<yyyy-MM-dd>.<n>.xlog} files of an XML log folder, in which
 * each entry is an {@code <entry>} element (see {@link XLogEncoder}).
 */
final class XLogFiles {

  /**
   * By day, then by the number of the file in the day.
   */
  private static final Comparator<File> ORDER = Comparator.comparing((File f) -> day(f))
      .thenComparingLong(f -> {
        String name = f.getName();
        return Long.parseLong(name.substring(name.indexOf('.') + 1, name.lastIndexOf('.')));
      });

  private XLogFiles() {
  }

  /**
   * @param dir  the log folder
   * @param date the day, or null for every day
   * @return the log files in order
   */
  static List<File> list(File dir, @Nullable Date date) {
    File[] files = date != null ? dir.listFiles(new DailyLogFileFilter(date, ".xlog"))
        : dir.listFiles((d, name) -> name.matches("[^-]+-\\d{4}-\\d{2}-\\d{2}\\.\\d+\\.xlog"));
    List<File> list = new ArrayList<>(files != null ? Arrays.asList(files) : List.of());
    list.sort(ORDER);
    return list;
  }

  /**
   * @return the day of a log file, as yyyy-MM-dd.
   */
  static String day(File file) {
    String name = file.getName();
    return name.substring(name.indexOf('-') + 1, name.indexOf('.'));
  }

  /**
   * Reads the entries of a log file, inside an {@code <xlog>} root element.
   */
  static void parse(File file, DefaultHandler handler) throws IOException, SAXException {
    try (Reader reader = new WrappingReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), "<xlog>", "</xlog>")) {
      XMLHelpers.safeSAXParserFactory().newSAXParser().parse(new InputSource(reader), handler);
    } catch (ParserConfigurationException ex) {
      throw new SAXException(ex);
    }
  }

}

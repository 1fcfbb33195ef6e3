package com.obvavik.layout;

import com.obvavik.common.util.MD5;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * This class returns the server message as XML. The message can be set dynamically
 * using a request parameter from the URL like this:
 * <u>ps-servermessage</u> for example ../home.html?ps-servermessage=This message is a test.
 *
 */

public class ServerMessage implements XMLWritable {

  private String message = "";
  private String md5     = "";

  /**
   * There is one shared instance, so update changes the message for every reader.
   */
  private static final ServerMessage singleton = new ServerMessage();

  private ServerMessage() {}

  public static ServerMessage update(String message) {
    singleton.setMessage(message);
    return singleton;
  }

  public static ServerMessage get() {
    return singleton;
  }

  /**
   * A null message is stored as empty with no hash, so hasMessage is false and toXML writes no md5
   * attribute.
   */
  public synchronized void setMessage(@Nullable String message) {
    this.message = message != null ? message : "";
    this.md5 = message != null ? MD5.hash(message) : "";
  }

  public boolean hasMessage() {
    return !this.message.isEmpty();
  }

  public String getMessage() {
    return this.message;
  }

  public String getMd5() {
    return this.md5;
  }

  @Override
  public synchronized void toXML(XMLWriter xml) throws IOException {
    xml.openElement("server-message");
    if (!this.md5.isEmpty()) {
      xml.attribute("md5", this.md5);
    }
    xml.writeText(this.message);
    xml.closeElement();
  }

}

package com.obvavik.db.util;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A set of utilities to handle database row identified by and URI (URIs).
 */
public final class URIs {

  /**
   * Do not allow instances of this class to be created.
   */
  private URIs() {
  }

  /**
   * Checks if a specified path matches one of the ObvaVik source URL patterns.
   *
   * @param path The path to match
   *
   * @return <code>true</code> if that path is matching a ObvaVik source URL;
   *         <code>false</code> otherwise.
   */
  public static boolean matchesPSSourcePath(String path) {
    String psprefix = GlobalSettings.getSitePrefix();
    // Each pattern ends with '/', so with prefix "/ps", "/ps/ui/x" matches but "/ps/uri" alone
    // does not.
    return path.startsWith(psprefix + "/ui/") ||
        path.startsWith(psprefix + "/uri/") || path.startsWith(psprefix + "/docid/") ||
        path.startsWith(psprefix + "/service/");
  }

  /**
   * Return true if the given URI corresponds to a specific ObvaVik source URL.
   * For example: /ps/ui/id:xyz and /ps/uri/docid:xyz.
   *
   * @param uri The URI to test.
   *
   * @return true if the given URI corresponds to a specific ObvaVik source URL.
   */
  public static boolean isURLPSSource(@Nullable URI uri) {
    if (uri == null) return false;
    // Check host in database but also check path in case we don't have two hosts
    Host h = uri.getHost();
    // Only a known internal host qualifies; a URI with no host is never a source URL here.
    if (h != null && !h.isExternal()) {
      String path = uri.getPath();
      return matchesPSSourcePath(path);
    }
    return false;
  }

  /**
   * Returns whether this URI is for an external resource (typically a web link).
   *
   * @param uri The URI to test.
   *
   * @return <code>true</code> if the URI is for an external resource;
   *         <code>false</code> otherwise.
   */
  public static boolean isExternal(@Nullable URI uri) {
    if (uri == null) return false;
    Host h = uri.getHost();
    // check host in database
    if (h != null && h.isExternal()) return true;
    // otherwise check the path
    return !uri.getPath().startsWith(GlobalSettings.getSitePrefix()) || matchesPSSourcePath(uri.getPath());
  }

  /**
   * Returns the URI as a string.
   *
   * @param uri This entity's URI
   * @return the URI as a string.
   */
  public static String getURIString(URI uri) {
    Host host = uri.getHost();
    StringBuilder url = new StringBuilder();
    url.append(uri.getScheme()).append(':');
    // Add '//' except for mailto
    if (!"mailto".equals(uri.getScheme())) {
      url.append("//");
    }
    if (host != null) {
      url.append(host.getName());
    }
    // Only add the port if not default
    if (uri.getPort() != null && Rules.getDefaultPort(uri.getScheme()) != uri.getPort()) {
      url.append(':').append(uri.getPort());
    }
    // getURIPathForOutput dereferences the path, so it is only called with a non-null path.
    if (uri.getPath() != null) {
      url.append(getURIPathForOutput(uri));
    }
    return url.toString();
  }

  /**
   * Return the appropriate URI path to use based on its origpath header, if any.
   *
   * @param uri The URI in consideration.
   *
   * @return the path to use.
   */
  public static String getURIPathForOutput(URI uri) {

    // Initial heuristic: check if '?' is there at all before parsing any XLink
    if (uri.getPath().indexOf('?') == -1) {
      // Without '?' there is no need to look up an origpath in the XLink properties.
      return uri.getPath();
    }
    // Still not sure: use the XLink associated with the URI
    XLink xlink = uri.getXLink();
    if (xlink == null) {
      return uri.getPath();
    }

    // ok we need to take a look at the value of this path. But before, skip any "documentation-old"
    List<XLink> replies = new ArrayList<>(xlink.getRepliesCol());
    // Replies are checked from the last in the collection. The first one not marked
    // "Documentation-Old" supplies the properties. If all are old, the URI's own XLink is used.
    Collections.reverse(replies); // Take the most recent content
    for (XLink reply : replies) {
      if (reply.getStatus() == null || !"Documentation-Old".equals(reply.getStatus())) {
        xlink = reply;
        break;
      }
    }
    // Using the latest that is not a 'documentation-old' reply
    Map<String, List<String>> props = ObjectProperties.toMap(xlink.getProperties());
    // There is origpath: use its first value as the path
    if (props.containsKey("origpath")) {
      List<String> p = props.get("origpath");
      // Only the first origpath value is used.
      return p.isEmpty() ? uri.getPath() : p.iterator().next();
    }
    return uri.getPath();
  }


  /**
   * Check the criteria for indexing as an external URL:
   * - external
   * - not a PS source url
   * - not folder
   */
  public static boolean canBeIndexedAsURL(@Nullable URI uri) {
    // isExternal returns false for null, which short-circuits before uri.isFolder() is reached.
    return isExternal(uri) && !isURLPSSource(uri) && !uri.isFolder();
  }
}

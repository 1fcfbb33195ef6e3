/*
 * Skips the prolog at the start of XML text in a CharBuffer by advancing its position, without
 * copying. removeProlog passes an offset through a byte order mark, then an XML declaration, then
 * a DOCTYPE. Each check returns a later offset, or the same one when nothing matches. Offsets are
 * relative to the current position, as charAt is.
 */
package com.obvavik.layout.util;

import java.nio.CharBuffer;

/**
 * XML Character buffer utils
 */
public final class XMLBuffers {

  private XMLBuffers() {
    // inaccessible
  }

  /**
   * Return same buffer for reading XML source, with prolog removed if any
   *
   * @param xml         XML Character buffer with prolog
   *
   * @return same buffer, with position advanced if prolog detected.
   */
  public static CharBuffer removeProlog(CharBuffer xml) {
    // An empty buffer is returned as is, since charAt(0) below would throw.
    if (xml.isEmpty()) return xml;
    int pos = 0;
    if (xml.charAt(0) == '\uFEFF') {
      pos ++;
    }
    pos = checkXMLDeclaration(xml, pos);
    pos = checkDoctype(xml, pos);
    // With no prolog pos stays 0 and the buffer is unchanged.
    if (pos > 0) {
      // Increase current position
      xml.position(xml.position() + pos);
    }
    return xml;
  }

  private static int checkDoctype(CharBuffer xml, int start) {
    int dtLen = "<!DOCTYPE".length();
    // The search stops where "<!DOCTYPE" no longer fits, so startWithDoctype reads nine characters
    // within bounds, and it looks at most 500 characters past start.
    int upTo = Math.min(xml.length() - dtLen, start + 500);

    for (int i = start; i <= upTo; i++) {
      if (startWithDoctype(xml, i)) {
        // Each '[' raises depth, so in "<!DOCTYPE a [<!ENTITY e 'x'>]>" the inner '>' is passed
        // over and only the last one ends the scan.
        int depth = 0;
        for (int j = i + dtLen; j < xml.length(); j++) {
          char c = xml.charAt(j);
          if (c == '[') {
            depth ++;
          } else if(c =='>' && depth == 0) {
            return j + 1;
          } else if(c ==']' && depth > 0) {
            depth --;
          }
        }
      }
    }
    // When no scan finds a closing '>', the offset is returned unchanged.
    return start;
  }

  private static int checkXMLDeclaration(CharBuffer xml, int start) {
    if (startWithXMLDeclaration(xml, start)) {
      // check for matching ?>
      int len = xml.length();
      // For "<?xml?><a/>" the scan finds "?>" at 5 and returns 7.
      for (int i = start + 5; i < len - 1; i++) {
        if (xml.charAt(i) == '?' && xml.charAt(i + 1) == '>')
          return i + 2;
      }
    }
    return start;
  }

  private static boolean startWithXMLDeclaration(CharBuffer xml, int from) {
    return xml.length() >= from + 5
        && xml.charAt(from) == '<'
        && xml.charAt(from + 1) == '?'
        && (xml.charAt(from + 2) == 'x' || xml.charAt(from + 2) == 'X')
        && (xml.charAt(from + 3) == 'm' || xml.charAt(from + 3) == 'M')
        && (xml.charAt(from + 4) == 'l' || xml.charAt(from + 4) == 'L');
  }

  private static boolean startWithDoctype(CharBuffer xml, int from) {
    return xml.charAt(from) == '<'
        && xml.charAt(from + 1) == '!'
        && xml.charAt(from + 2) == 'D'
        && xml.charAt(from + 3) == 'O'
        && xml.charAt(from + 4) == 'C'
        && xml.charAt(from + 5) == 'T'
        && xml.charAt(from + 6) == 'Y'
        && xml.charAt(from + 7) == 'P'
        && xml.charAt(from + 8) == 'E';
  }

}

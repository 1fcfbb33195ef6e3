package com.obvavik.base.diff;

import java.util.List;

import org.obvavik.diffx.xml.NamespaceSet;

/**
 * The result of tracking: the tokens of the last version, each with the origin that introduced it.
 *
 * @param namespaces The namespaces of the last version
 * @param tokens     The tracked tokens, in document order
 * @param <T>        The type of origin object
 */
public record TrackedSequence<T>(NamespaceSet namespaces, List<TrackedToken<T>> tokens) {
}

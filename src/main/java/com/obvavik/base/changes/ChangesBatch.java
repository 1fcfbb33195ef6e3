package com.obvavik.base.changes;

/**
 * A set of changes made together, handed on to the listeners with each change of the set.
 *
 * <p>A change made on its own is reported with no batch ({@code null}).
 */
public final class ChangesBatch {

}

/**
 * Notifications of changes made to the data, handed on to the registered listeners.
 */
@NullMarked
package com.obvavik.base.changes;

import org.jspecify.annotations.NullMarked;

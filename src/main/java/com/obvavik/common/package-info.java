/**
 * Sets the JSpecify non-null default for this package only; subpackages like http declare their
 * own.
 */
@NullMarked
package com.obvavik.common;

import org.jspecify.annotations.NullMarked;

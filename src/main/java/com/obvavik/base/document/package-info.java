/**
 * Null-marks the document package, so unannotated type uses there count as non-null under
 * JSpecify.
 */
@NullMarked
package com.obvavik.base.document;

import org.jspecify.annotations.NullMarked;

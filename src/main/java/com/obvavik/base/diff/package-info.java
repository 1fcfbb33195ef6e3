/**
 * Tracks which version of a document introduced each of its tokens.
 */
@NullMarked
package com.obvavik.base.diff;

import org.jspecify.annotations.NullMarked;

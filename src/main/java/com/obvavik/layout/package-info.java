/**
 * Marks every type in this package as non-null unless annotated otherwise.
 */
@NullMarked
package com.obvavik.layout;

import org.jspecify.annotations.NullMarked;

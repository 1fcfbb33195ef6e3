/**
 * Types in this package are non-null unless marked as nullable.
 */
@NullMarked
package com.obvavik.base;

import org.jspecify.annotations.NullMarked;

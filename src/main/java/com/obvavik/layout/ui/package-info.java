/**
 * Types in this package are non-null unless marked as nullable.
 */
@NullMarked
package com.obvavik.layout.ui;

import org.jspecify.annotations.NullMarked;

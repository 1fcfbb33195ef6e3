/**
 * Types in this package are non-null unless marked as nullable.
 */
@NullMarked
package com.obvavik.base.security;

import org.jspecify.annotations.NullMarked;

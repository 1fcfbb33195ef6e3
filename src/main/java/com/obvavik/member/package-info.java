/**
 * Types in this package are non-null unless marked as nullable.
 */
@NullMarked
package com.obvavik.member;

import org.jspecify.annotations.NullMarked;

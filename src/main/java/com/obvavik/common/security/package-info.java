/**
 * Types in this package are non-null unless marked Nullable.
 */
@NullMarked
package com.obvavik.common.security;

import org.jspecify.annotations.NullMarked;

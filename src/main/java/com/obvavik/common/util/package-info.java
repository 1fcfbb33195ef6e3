/**
 * Types in this package are non-null unless marked Nullable.
 */
@NullMarked
package com.obvavik.common.util;

import org.jspecify.annotations.NullMarked;

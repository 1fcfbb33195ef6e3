/**
 * Makes unannotated types in this package non-null by default, following JSpecify.
 */
@NullMarked
package com.obvavik.common.net;

import org.jspecify.annotations.NullMarked;

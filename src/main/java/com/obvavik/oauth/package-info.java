/**
 * Makes unannotated types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.obvavik.oauth;

import org.jspecify.annotations.NullMarked;

/**
 * Treats every type in the OAuth core package as non-null unless marked nullable.
 */
@NullMarked
package com.obvavik.base.oauth.core;

import org.jspecify.annotations.NullMarked;

/**
 * Treats JWT package types as non-null unless they are marked nullable.
 */
@NullMarked
package com.obvavik.base.oauth.jwt;

import org.jspecify.annotations.NullMarked;

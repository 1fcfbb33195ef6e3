/**
 * Treats types of the OAuth model package as non-null unless marked nullable.
 */
@NullMarked
package com.obvavik.base.oauth.model;

import org.jspecify.annotations.NullMarked;

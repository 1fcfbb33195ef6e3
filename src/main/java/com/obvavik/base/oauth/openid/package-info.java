/**
 * Treats OpenID package types as non-null unless they are marked nullable.
 */
@NullMarked
package com.obvavik.base.oauth.openid;

import org.jspecify.annotations.NullMarked;

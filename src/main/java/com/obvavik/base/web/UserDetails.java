package com.obvavik.base.web;

import org.jspecify.annotations.Nullable;

/**
 * What the program keeps at hand about a member for each request.
 *
 * @param email the email, if any
 * @param flags the member's flags, one character each (see MemberRule)
 */
public record UserDetails(@Nullable String email, String flags) {
}

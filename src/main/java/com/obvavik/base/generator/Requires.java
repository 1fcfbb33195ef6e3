package com.obvavik.base.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * What a generator needs before it runs: the framework answers 400 without running it if a
 * required parameter is missing or empty, or if the member, group or database is missing.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  /** @return whether the request must hold a database connection. */
  boolean database() default false;

  /** @return whether the request must name a member (or be made by one). */
  boolean member() default false;

  /** @return whether the request must name a group. */
  boolean group() default false;

  /** @return the names of the parameters that must be present and not empty. */
  String[] parameters() default {};

}

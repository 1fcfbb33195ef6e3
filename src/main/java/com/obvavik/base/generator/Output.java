package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The output types a generator can produce through its universal writer (XML only by default).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Output {

  OutputType[] types() default OutputType.XML;

}

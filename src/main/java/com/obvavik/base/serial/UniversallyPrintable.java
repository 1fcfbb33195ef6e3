package com.obvavik.base.serial;

/**
 * An object that can print itself in any output format.
 */
public interface UniversallyPrintable {

  void print(OutputPrinter out);

}

/*
 * Minimal logger: printLine writes one formatted line to standard output, and tracing always
 * reports as enabled.
 */
package com.cm55.escpos;

public class Logger {

  Class<?> clazz;
  
  public static Logger forClass(Class<?>clazz) {return new Logger(clazz);}
  
  private Logger(Class<?> clazz) {this.clazz = clazz;}
  
  public boolean isTraceEnabled() {return true;}
  
  public void printLine(String format, Object... args) {
    System.out.format(format+"\n", args);
  }
  
}

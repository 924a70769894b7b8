/*
 * Finds the nearest stack frame outside this class, Thread and any classes given, to report who
 * called into them. test prints every frame of the current thread.
 */
package com.cm55.util;

public class CallerTrace {

  private static final Logger logger = LoggerFactory.getLogger(CallerTrace.class);

  public static void test() {
    System.out.println("-------");
    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
    for (int i = 0; i < elements.length; i++) {
      StackTraceElement e = elements[i];
      System.out.println("" + i + ":" + ", file:" + e.getFileName() + ", class:" + e.getClassName() + ", line:"
          + e.getLineNumber() + ", method" + e.getMethodName());
    }
  }

  public static StackTraceElement findCaller(Class<?>... calledClasses) {
    String threadClassName = Thread.class.getName();
    String thisClassName = CallerTrace.class.getName();
    String[] calledClassNames = new String[calledClasses.length];
    for (int i = 0; i < calledClasses.length; i++) {
      calledClassNames[i] = calledClasses[i].getName();
    }
    elements:
    for (StackTraceElement e: Thread.currentThread().getStackTrace()) {
      String className = e.getClassName();
      if (className.equals(threadClassName) || className.equals(thisClassName))
        continue;
      // 呼び出されたクラス自身は飛ばす
      for (String calledClassName: calledClassNames) {
        if (className.equals(calledClassName)) {
          continue elements;
        }
      }
      // Caller発見!
      return e;
    }
    return null;
  }

  public static String describeCaller(Class<?>... calledClasses) {
    StackTraceElement e = findCaller(calledClasses);
    if (e == null)
      return null;

    // Returns null when no caller frame is found.
    return "class:" + e.getClassName() + ", line:" + e.getLineNumber() + ", method:" + e.getMethodName();
  }
}

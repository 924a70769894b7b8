/*
 * Holds the one Guice injector of the process and hands out the program's services through it.
 * The bindings come from the services' own @ImplementedBy and @Singleton annotations, so the
 * injector needs no module.
 */
package com.cm55.gs;

import com.google.inject.Guice;
import com.google.inject.Injector;

public class InjectorHolder {

  private static final Injector injector = Guice.createInjector();

  /** 指定クラスのサービスを取得する */
  public static <T> T get(Class<T> clazz) {
    return injector.getInstance(clazz);
  }
}

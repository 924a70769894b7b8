/*
 * Hands out Logger instances through one process-wide Provider2 set at runtime. Until setProvider
 * is given a non-null provider, every request returns a new NullLogger, and the first such request
 * prints one warning to standard error.
 */
package com.cm55.util;

/**
 * Loggerのファクトリクラス。
 * デフォルトではNull動作のLoggerを返すが、プロバイダを設定することで
 * 任意のロガーを使うことができる。
 */
public class LoggerFactory {

  /** ロガーを供給するプロバイダ */
  public static interface Provider2 {
    Logger getLogger(Class<?> clazz);
    Logger getLogger(String name);
  }
  
  private static Provider2 provider;
  
  public static Provider2 getProvider() {
    return provider;
  }
  
  /** プロバイダを設定する */
  public static void setProvider(Provider2 newProvider) {
    provider = newProvider;
  }
  
  /** 指定クラスに対するロガーを取得する */
  public static Logger getLogger(Class<?> clazz) {
    return getLogger(clazz.getName());
  }
  
  private static boolean warned;
  
  /**
   * ロガーを取得する。
   * プロバイダが設定されていなければNull動作のロガーを返す
   */
  public static Logger getLogger(String name) {
    if (provider != null) return provider.getLogger(name);
    // warned is set once and never cleared, so later requests made without a provider stay silent
    // whatever name they pass.
    if (!warned) {
      warned = true;
      System.err.println("No CLogFactory Provider:"+name);
    }
    return new Logger.NullLogger();
  }

}

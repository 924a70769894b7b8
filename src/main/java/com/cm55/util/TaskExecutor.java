/*
 * Runs submitted tasks on one shared cached thread pool, which is created lazily on the first
 * submit.
 */
package com.cm55.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * タスクをExecutorServiceで非同期実行する場を提供します。
 */
public class TaskExecutor {

  private static final Logger log = LoggerFactory.getLogger(TaskExecutor.class);

  private static ExecutorService executor;

  public static <T> Future<T> submit(Callable<T> callable) {
    ensureExecutor();
    return executor.submit(callable);
  }

  public static Future<?> submit(Runnable runnable) {
    ensureExecutor();
    return executor.submit(runnable);
  }

  /**
   * Synchronized so that concurrent first submits create only one pool; the pool adds threads as
   * needed and is not shut down here.
   */
  private static synchronized void ensureExecutor() {
    if (executor == null) executor = Executors.newCachedThreadPool();
  }
}

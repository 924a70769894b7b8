package com.cm55.util;

import java.util.LinkedList;
import java.util.concurrent.Future;

/**
 * This is a queue class that can be used when processing of queued items takes some amount of time.
 * The method "add(...)" returns immediately and queued items are processed in another threads.
 * <p>
 * "process(...)" is invoked for each queued item in that threads. Extend it with an inner class like this:  
 * <p> 
 * <code>
 * AsyncQueue<String> q = new AsyncQueue<String>() { 
 *   protected void process(String item) { … process it … }
 * };
 * </code>
 */
public abstract class AsyncQueue<T> {
  
  private static final boolean DEBUG = false;
  
  private LinkedList<T> queue = new LinkedList<T>();
  
  private Future<?> drainTask;
  
  public synchronized void add(T e) {
    queue.add(e);
    if (drainTask != null) return;
    drainTask = TaskExecutor.submit(new Drainer());
  }
  
  protected abstract void process(T item);
    
  private class Drainer implements Runnable {
    @Override
    public void run() {
      for (;;) {
        T e;
        synchronized(AsyncQueue.this) {
          e = queue.poll();
          if (e == null) {
            drainTask = null;
            return;
          }
        }
        try {
          process(e);
        } catch (RuntimeException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

}

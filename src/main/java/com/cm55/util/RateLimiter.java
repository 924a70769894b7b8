package com.cm55.util;

/**
 * Allows an action again only after rate times its last recorded duration, capped at maxDelay
 * milliseconds; recordDuration must follow each acquired run. A 50 ms run with rate 10 blocks for
 * 500 ms.
 */
public class RateLimiter {

  private long lastDuration;
  private long lastTime;
  private int rate;
  private int maxDelay;

  public RateLimiter() {
    rate = 10;
    maxDelay = 1000;
  }

  public RateLimiter(int rate, int maxDelay) {
    this.rate = rate;
    this.maxDelay = maxDelay;
  }

  public boolean tryAcquire() {
    long thisTime = System.currentTimeMillis();
    long passedTime = thisTime - lastTime;
    if (maxDelay <= passedTime || lastDuration * rate <= passedTime) {
      lastTime = thisTime;
      return true;
    }
    return false;
  }

  public void recordDuration() {
    lastDuration = System.currentTimeMillis() - lastTime;
  }

}

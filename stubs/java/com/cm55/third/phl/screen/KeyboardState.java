// Stand-in for the handheld terminal emulator: the queue of key codes pressed on the simulator,
// taken one by one by the running program. Written from the project's callers.
package com.cm55.third.phl.screen;

import java.util.concurrent.LinkedBlockingQueue;

public class KeyboardState {

  private final LinkedBlockingQueue<Integer> keys = new LinkedBlockingQueue<Integer>();

  public void press(int code) {
    keys.add(code);
  }

  /** 次のキーを待つ */
  public int take() throws InterruptedException {
    return keys.take();
  }

  public void clear() {
    keys.clear();
  }
}

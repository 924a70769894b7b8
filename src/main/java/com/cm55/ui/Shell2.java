/*
 * The common top-level window interface. Its self-referencing type parameter lets pack, center,
 * open and setLocation return the concrete window type for chaining.
 */
package com.cm55.ui;

import java.awt.Dimension;

public interface Shell2<W extends Shell2> extends Element {

  W pack();

  W center();

  W open();

  W setLocation(int x, int y);

  Dimension getSize();

  /**
   * Base for small objects that only carry a window reference; the subclasses below add nothing
   * but their type, except for Flagged.
   */
  static class Holder {
    public final Shell2 window;

    protected Holder(Shell2 window) {
      this.window = window;
    }
  }

  static class Flagged extends Holder {
    /**
     * Starts true and is public, so holders can switch it directly.
     */
    public boolean enabled = true;

    public Flagged(Shell2 window) {
      super(window);
    }
  }

  static class Opener extends Holder {

    public Opener(Shell2 window) {
      super(window);
    }
  }


  static class Closer extends Holder {

    public Closer(Shell2 window) {
      super(window);
    }
  }

  static class Shower extends Holder {

    public Shower(Shell2 window) {
      super(window);
    }
  }

}

/*
 * EventBus delivery: a named handler gets the events of its type and its subtypes, a handler
 * without EventHandler is refused, and a removed listener gets nothing more.
 */
package com.cm55.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class EventBusTest {

  public static class Target {
    List<Object> got = new ArrayList<Object>();

    @EventHandler
    public void changed(Number n) {
      got.add(n);
    }

    public void unmarked(Number n) {
    }
  }

  @Test
  public void deliversByTypeUntilRemoved() {
    EventBus bus = new EventBus();
    Target target = new Target();
    bus.addListener(Number.class, target, "changed");
    bus.dispatch(1);
    bus.dispatch("not a number");
    bus.removeListener(Number.class, target);
    bus.dispatch(2L);
    assertEquals(1, target.got.size());
    assertEquals(1, target.got.get(0));
  }

  @Test(expected = RuntimeException.class)
  public void refusesHandlerWithoutAnnotation() {
    new EventBus().addListener(Number.class, new Target(), "unmarked");
  }
}

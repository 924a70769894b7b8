/*
 * Wraps a new ConsoleWindow in a ListPanel under the given title and hands it out through
 * getPanel.
 */
package com.cm55.gs.swt.console;

import com.cm55.gs.swt.dialog2.ListPanel;

public class ConsoleWindowFactory extends ListPanel<ConsoleWindow> {

  public ConsoleWindowFactory(String title) {
    super(title, new ConsoleWindow(), false, null);
  }

  @Override
  public ConsoleWindow getPanel() {
    return panel;
  }
}

/*
 * A list panel that wraps a BugPanel under the bug and request list title.
 */
package com.cm55.gs.swt.bug;

import com.cm55.gs.swt.dialog2.ListPanel;

public class BugListPanel extends ListPanel<BugPanel>{

  public BugListPanel() {
    super("バグ・要望リスト", new BugPanel(), true, null);
  }
  
}

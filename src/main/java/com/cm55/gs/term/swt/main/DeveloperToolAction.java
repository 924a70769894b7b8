/*
 * A named SessionFunction for the developer tool entry, whose execute hands off to ToolsShowRunner
 * with itself as the owner.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.MainFunc;

class DeveloperToolAction
  extends SessionFunction {

  DeveloperToolAction(String name, String title, MainFunc.Permission p) {
    super(name, title, p);
  }
  
  @Override
  public void execute() {
    runWithSession(false, new ToolsShowRunner(this));
  }
}

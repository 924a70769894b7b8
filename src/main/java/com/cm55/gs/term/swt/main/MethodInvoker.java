/*
 * Runs a reflected method as a SessionAction by invoking it with a null receiver, which requires a
 * static method. The owning runner's host shell is passed as its only argument. Any exception is
 * printed and swallowed.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.orm.Session;
import com.cm55.gs.term.swt.SessionAction;

import java.lang.reflect.Method;

class MethodInvoker implements SessionAction {
  
  MethodInvoker(ToolsShowRunner runner, Method targetMethod) {
    this.runner = runner;
    this.targetMethod = targetMethod;
  }
  
  final ToolsShowRunner runner;
  private final Method targetMethod;

  @Override
  public void execute(Session session) {
    try {
      targetMethod.invoke(null, runner.owner.host.shell);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

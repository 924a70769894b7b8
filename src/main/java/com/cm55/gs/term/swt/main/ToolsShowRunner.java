/*
 * Finds com.cm55.gs.tools.Tools by name at run time and gets its public static show(Shell) method.
 * It then runs a second runWithSession pass with a MethodInvoker that calls that method. If the
 * class or method cannot be found, it prints the stack trace and does nothing more.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.orm.Session;
import com.cm55.gs.term.swt.SessionAction;

import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Shell;

class ToolsShowRunner implements SessionAction {
  
  ToolsShowRunner(DeveloperToolAction o) {
    owner = o;
  }
  
  final DeveloperToolAction owner;
  public void execute(Session conn) {
    Method method = null;
    try {
      Class<?> clazz = Class.forName("com.cm55.gs.tools.Tools");
      method = clazz.getMethod("show", Shell.class);
      if (method == null) return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    final Method targetMethod = method;
    // The nested runWithSession goes through the owning DeveloperToolAction, because MethodInvoker
    // reaches the shell through this runner's owner.
    owner.runWithSession(false, new MethodInvoker(this, targetMethod));
  }
}

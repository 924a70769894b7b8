/*
 * Security manager that skips permission checks while the current access control context equals
 * the one captured at construction, and otherwise lets the current context decide.
 */
package com.cm55.util.codesign;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;

public class ContextSecurityManager extends SecurityManager {
  /** 初期アクセスコントロールコンテクスト */
  protected AccessControlContext initialContext;

  public ContextSecurityManager() {
    // Taken from the constructing thread, so code running in that same context is never checked.
    initialContext = AccessController.getContext();
  }

  @Override
  public void checkPermission(Permission perm) {
    AccessControlContext acc = AccessController.getContext();
    if (!acc.equals(initialContext)){
      acc.checkPermission(perm);
    }
  }
}

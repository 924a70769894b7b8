/*
 * The name the loss panels give to a root ProgressInfo handed to a task.
 */
package com.cm55.util;

public class ProgressMonitor extends ProgressInfo {

  public ProgressMonitor() {
    super();
  }
}

/*
 * Remote callback through which a task reports a message and a percent value.
 */
package com.cm55.gs.prog;

import com.cm55.util.RemoteService;

import lipermimod.IRemote;

@RemoteService
public interface SimpleProgress extends IRemote {
  
  public void setProgress(String message, int percent);
}

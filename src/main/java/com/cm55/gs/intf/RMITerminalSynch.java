/*
 * Remote receiver for terminal data read from a pull stream; it returns the rejects from receiving
 * it and is released with close.
 */
package com.cm55.gs.intf;

import com.cm55.gs.db.trx.ReceiveRejects;
import com.cm55.util.RemoteApi;

import java.io.IOException;

import lipermimod.IRemote;
import lipermimod.util.PullStream;

@RemoteApi
public interface RMITerminalSynch extends IRemote {

  public ReceiveRejects setTerminalData(PullStream pullStream) throws IOException;
  
  public void close();
}

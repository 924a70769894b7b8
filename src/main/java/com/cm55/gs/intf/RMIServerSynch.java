/*
 * Remote server-side synchronisation resource. It pushes server data into a stream, reports a
 * transaction count and transaction data, and is released with close.
 */
package com.cm55.gs.intf;

import com.cm55.gs.db.trx.TrxData;
import com.cm55.util.RemoteApi;

import java.io.IOException;

import lipermimod.IRemote;
import lipermimod.util.PushStream;

@RemoteApi
public interface RMIServerSynch extends IRemote {

  public void getServerData(PushStream pushStream) throws IOException;
  
  public int transactionCount();
  
  public TrxData getTrxData();

  public void close();
  
}

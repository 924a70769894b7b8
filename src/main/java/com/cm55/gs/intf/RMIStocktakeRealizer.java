/*
 * Remote service that realizes one stocktake, chosen by ID, reporting progress and returning a
 * boolean.
 */
package com.cm55.gs.intf;

import com.cm55.gs.prog.SimpleProgress;
import com.cm55.util.RemoteApi;

import lipermimod.IRemote;

@RemoteApi
public interface RMIStocktakeRealizer extends IRemote {

  public boolean realize(Long id, SimpleProgress progress);
}

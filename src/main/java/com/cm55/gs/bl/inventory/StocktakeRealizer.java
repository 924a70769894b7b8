/*
 * Applies a ready stocktake to inventory. It loads the stocktake, runs a ResetInventory with its
 * progress forwarded to the caller's SimpleProgress, then marks the stocktake DONE and writes it.
 * Subclasses supply the session, which is closed on every exit.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.inventory.ResetInventory;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.Stocktake.StocktakeState;
import com.cm55.gs.orm.Session;
import com.cm55.gs.prog.SimpleProgress;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.ProgressInfo.MessageEvent;

abstract public class StocktakeRealizer {
  private static final Logger log = LoggerFactory.getLogger(StocktakeRealizer.class);
  
  abstract protected Session getSession();
  
  public boolean realize(Long stocktakeId, SimpleProgress progress) {
    if (log.isTraceEnabled()) log.trace("realize "+stocktakeId+", "+progress);
    
    Session session = getSession();
    try {
      
      Stocktake stocktake = session.getById(stocktakeId);
      // Returns false for a missing stocktake or any state other than READY, so a stocktake
      // already marked DONE is not applied again.
      if (stocktake == null || stocktake.getState() != StocktakeState.READY) {
        if (log.isTraceEnabled()) log.trace("no stocktake or not ready");
        return false;
      }
      
      ProgressInfo progressInfo = new ProgressInfo();
      // Relays the text and percentage of each message event to the caller's progress.
      progressInfo.addListener(MessageEvent.class, new Object() {
        @EventHandler public void processEvent(MessageEvent e) {
          progress.setProgress(e.message, e.percent);
        }
      });
      
      var resetInventory = new ResetInventory(stocktake);
      resetInventory.execute(progressInfo);
      
      // The state changes only after the reset returns. If the reset throws, the session still
      // closes and the stocktake is not marked DONE.
      stocktake.setState(StocktakeState.DONE);
      stocktake.write(null);
      session.commit(null);
      
    } finally { session.close(); }
    return true;
  }
  
}

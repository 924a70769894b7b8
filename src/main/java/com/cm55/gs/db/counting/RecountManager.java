/*
 * Runs recounts of the counting tables over one lazily created Session, either for the dates
 * recorded as recount marks or for an explicit date span. Every public method is synchronized on
 * the manager, so recounts, date lookups and close never overlap on the shared session. Progress
 * messages from the counting stores reach the caller's SimpleProgress through a listener on a
 * fresh ProgressInfo. Work is committed only when the store reports success.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.core.GS_SERVER;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.Session;
import com.cm55.gs.prog.SimpleProgress;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class RecountManager {

  private static final Logger logger = LoggerFactory.getLogger(RecountManager.class);

  /**
   * Created on first use by initSession through createSession; close sets it back to null, so the
   * next call creates a new one.
   */
  private Session session;

  /**
   * Sorted, duplicate-free cache filled once by loadRecountDates; close does not clear it.
   */
  private EDate[] recountDates;

  public RecountManager() {}

  public synchronized EDate[] getScheduledRecountDates() {
    assert GS_SERVER.INSTANCE.isRunning();
    if (logger.isTraceEnabled()) logger.trace("getScheduledRecountDates");
    loadRecountDates();
    return recountDates;
  }
  
  public synchronized boolean recountScheduled(final SimpleProgress simpleProgress) {
    if (logger.isTraceEnabled()) logger.trace("recountScheduled " + simpleProgress);
    loadRecountDates();
    // Marks today for recount; loadRecountDates has already added today, so the cached array
    // already includes it.
    RecountMark.mark(session, new EDate());
    
    
    ProgressInfo rootProgressInfo = new ProgressInfo();
    rootProgressInfo.addListener(ProgressInfo.MessageEvent.class, new Object() {
      @EventHandler
      public void processEvent(ProgressInfo.MessageEvent e) {
        simpleProgress.setProgress(e.message, e.percent);
      }
    });
    
    // On failure nothing is committed and false is returned.
    if (!CountingStore.makeupMarked(rootProgressInfo, session)) return false;
    session.commit(null);
    if (logger.isTraceEnabled()) logger.trace("recountScheduled end");
    return true;
  }

  public synchronized boolean recountSpan(EDate begin, EDate end, final SimpleProgress simpleProgress) {
    if (logger.isTraceEnabled()) logger.trace("recountSpan");
    ProgressInfo rootProgressInfo = new ProgressInfo();
    rootProgressInfo.addListener(ProgressInfo.MessageEvent.class, new Object() {
      @EventHandler 
      public void processEvent(ProgressInfo.MessageEvent e) {
        simpleProgress.setProgress(e.message, e.percent);
      }
    });
    // The span recount needs only the session, not the cached recount dates.
    initSession();
    if (!CountingStore.makeupSpan(rootProgressInfo, session, new DateSpan(begin, end))) return false;
    session.commit(null);
    return true;
  }

  /**
   * 新しいセッションを作ってもらう
   */
  protected abstract Session createSession();

  private synchronized void initSession() {
    if (session != null) return;
    session = createSession();
  }
  
  private synchronized void loadRecountDates() {
    initSession();
    if (recountDates != null) return;

    RecountMark.RecountMarkStore markStore = (RecountMark.RecountMarkStore)session.getStore(RecountMark.class);
    Set<EDate> tmp = new HashSet<>(markStore.listDistinctDates());
    // A set merges today with the stored dates, so today appears only once; sorting then gives
    // ascending order.
    tmp.add(new EDate());
    recountDates = tmp.toArray(new EDate[0]);
    Arrays.sort(recountDates);
  }

  public synchronized void close() {
    if (logger.isTraceEnabled()) logger.trace("close ");
    if (session != null) {
      session.close();
      session = null;
    }
  }
}

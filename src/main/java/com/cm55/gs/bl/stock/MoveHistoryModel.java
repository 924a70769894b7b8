/*
 * Loads the fill-up moves whose trace falls on one date, ordered by trace time, and serves them by
 * index. The date starts as the current date. setDate and reset clear the cached array, so the
 * next size or get call reloads it for the current date.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.inventory.FillUpMove;
import com.cm55.gs.db.inventory.FillUpMove.FillUpMoveStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 補充移動リスト
 *
 */
public class MoveHistoryModel {

    private static final Logger log = LoggerFactory.getLogger(MoveHistoryModel.class);

    protected Session session;

    private EDate date;

    public MoveHistoryModel(Session session) {
        this.session = session;
        date = new EDate();
    }

    public void reset() {
        fillUps = null;
    }

    public EDate getDate() {
        return date;
    }

    public void setDate(EDate date) {
        this.date = date;
        fillUps = null;
    }

    public int getCount() {
        load();
        return fillUps.length;
    }

    public FillUpMove getMove(int index) {
        load();
        return fillUps[index];
    }

    /**
     * The query selects only move ids, and the store's selectBySql turns them into FillUpMove
     * records. The trace join is an outer join, but the trc_date filter keeps only moves whose
     * trace is on the chosen date.
     */
    private void load() {
        if (fillUps != null) return;
        FillUpMoveStore store = (FillUpMoveStore) session.getRelated(FillUpMove.class);
        fillUps = store.getRecordsByQuery(null,
            ("select M.f_id "
            +"from gs_fill_up_move M "
            +"left outer join gs_trace T on T.f_id=M.fum_trace_id "
            +"where T.trc_date=? "
            +"order by T.trc_time"
            ),
            new Object[] { date});
    }


    protected FillUpMove fillUps[];
}

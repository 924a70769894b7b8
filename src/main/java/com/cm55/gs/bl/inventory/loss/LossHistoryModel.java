/*
 * Builds the list of loss records, filtered by loss reason and by a number of past days, together
 * with totals of body price, tax and carfare. Setting the reason or the days calls reset. The next
 * size, getRow, getTotalText, indexOf or getLossIds call then reloads the rows and recomputes
 * the totals in one pass. Each HistoryRow is a bean filled from the query's named columns and given
 * the session, so getLoss can fetch the full record.
 */
package com.cm55.gs.bl.inventory.loss;

import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LossHistoryModel {

    private static final Logger log = LoggerFactory.getLogger(LossHistoryModel.class);

    private Session session;

    /**
     * A null reason adds no reason condition, so losses for every reason match.
     */
    private LossReason reason;
    public void setReason(LossReason value) {
        this.reason = value;
        reset();
    }

    public LossReason getReason() {
        return reason;
    }

    /**
     * Zero or a negative value adds no date condition.
     */
    private int days;

    public void setDays(int value) {
        this.days = value;
        reset();
    }

    public int getDays() {
        return days;
    }

    public LossHistoryModel(Session session) {
        this.session = session;
    }

    /**
     * 一致する廃棄明細の件数を取得
     */
    public int size() {
        load();
        return rows.length;
    }

    /**
     * 一致する廃棄明細を取得
     */
    public HistoryRow getRow(int row) {
        load();
        return rows[row];
    }

    /**
     * load fills the totals together with the rows, so this text always matches the current
     * filters.
     */
    public String getTotalText() {
        load();
        return "税別本体合計：" + bodyTotal
              + "　税額合計："  + taxTotal
              + "　税込運賃合計：" + carfareTotal;
    }

    private GsPrice bodyTotal, taxTotal, carfareTotal;

    /**
     * 一致する明細をリロード
     */
    public void reset() {
        rows = null;
    }

    /**
     * 一致する明細をロード
     */
    private void load() {
        if (rows != null) return;

        List<Object> params = new ArrayList<Object>();
        Session.Where where = new Session.Where();
        // The reason id is joined into the SQL text, while the date cutoff is passed as a bind
        // parameter in params.
        if (reason != null) {
            where.andWhere("los_reason_id="+ reason.f_id);
        }
        if (days > 0) {
            where.andWhere("trc_date > ?");
            // With days = 7, only rows with trc_date after today minus 7 days are kept, so the
            // cutoff day itself is excluded.
            params.add(new EDate().plusDays(-days));
        }

        // Each :name= prefix names the HistoryRow field the column fills. The joins are outer, so a
        // loss still appears when its trace, staff, person or reason row is missing, and those
        // fields stay null.
        String sql = ""
                +"select "
                +" :lossId=LOS.f_id,"
                +":date=trc_date,"
                +":time=trc_time,"
                +":staffName=psn_name,"
                +":lossReason=lsr_reason,"
                +":bodyPrice=los_body_price,"
                +":taxPrice=los_tax_price,"
                +":carfare=los_carfare"
                +" from gs_loss LOS"
                +" left outer join gs_trace TRC on TRC.f_id=los_trace_id"
                +" left outer join gs_staff STF on STF.f_id=trc_staff_id"
                +" left outer join br_person PRN on PRN.f_id=stf_person_id"
                +" left outer join gs_loss_reason LSR on LSR.f_id=los_reason_id"
                + where
                + " order by trc_date, trc_time"
                ;

        if (log.isTraceEnabled()) {
            log.trace("sql:" + sql);
        }
        rows = session.createQuery(HistoryRow.class, sql, params.toArray()).toArray();

        // Totals start from zero on every load, so a reload does not add onto the old sums.
        this.bodyTotal = GsPrice.ZERO;
        this.taxTotal = GsPrice.ZERO;
        this.carfareTotal = GsPrice.ZERO;

        for (HistoryRow slot: rows) {
            // Rows built by the query carry no session, so it is set here for getLoss.
            slot.session = this.session;
            this.bodyTotal = bodyTotal.add(slot.bodyPrice);
            this.taxTotal = taxTotal.add(slot.taxPrice);
            this.carfareTotal = carfareTotal.add(slot.carfare);
        }
    }

    private HistoryRow[] rows;

    /**
     * Does a linear search by lossId and returns -1 when no row matches.
     */
    public int indexOf(Long lossId) {
        load();
        for (int i=0; i<rows.length; i++) {
            if (rows[i].lossId.equals(lossId)) return i;
        }
        return -1;
    }

    public Long[] getLossIds() {
        load();
        return new Converter<HistoryRow, Long>(Long.class) {
            @Override
            public Long convert(HistoryRow slot) {
                return slot.lossId;
            }
        }.toTypedArray(rows);
    }

    @BeanMarker
    public static class HistoryRow implements Serializable {

        private Session session;

        public Long lossId;

        public EDate date;
        public ETime time;

        public String staffName;

        public String lossReason;

        public GsPrice bodyPrice;
        public GsPrice taxPrice;
        public GsPrice carfare;

        public HistoryRow() {
        }

        public Loss getLoss() {
            return (Loss) session.getById(lossId);
        }

        /**
         * These setters take any Number from the query and wrap it in GsPrice, so the totals in
         * load can add them.
         */
        public void setBodyPrice(Number value) {
            bodyPrice = new GsPrice(value);
        }
        public void setTaxPrice(Number value) {
            taxPrice = new GsPrice(value);
        }
        public void setCarfare(Number value) {
            carfare = new GsPrice(value);
        }
    }
}

/*
 * Sums loss line amounts for one calendar year, by loss reason and by month. load runs one query
 * over the year's loss lines and adds quantity times price into one Row per reason. It then
 * sorts the rows by reason id and adds a total row built from all the reason rows. Rows stay
 * cached until setYear calls reset.
 */
package com.cm55.gs.bl.inventory.loss;

import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.inventory.LossReason.LossReasonStore;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 年度別の理由別廃棄サマリー
 */
public class LossCounter {

    private static final Logger log = LoggerFactory.getLogger(LossCounter.class);

    public LossCounter(Session session) {
        this.session = session;
        this.year = new EDate().getYear(); // 本年が初期値
    }

    public Session getSession() {
        return session;
    }

    public void setYear(int year) {
        this.year = year;
        reset();
    }

    public int getYear() {
        return year;
    }

    public int getRowCount() {
        load();
        return rows.size();
    }

    public Row getRow(int row) {
        load();
        return rows.get(row);
    }

    public Iterable<Row> getRows() {
        load();
        return this.rows;
    }

    protected void reset() {
        this.rows = null;
    }

    protected void load() {
        if (rows != null) return;

        // For year Y, the range runs from January 1 of Y to the day before January 1 of Y+1, so it
        // covers the whole year.
        EDate startDate = new EDate(year, 1, 1);
        EDate endDate = new EDate(year+1, 1, 1).plusDays(-1);
        if (log.isTraceEnabled()) log.trace("ensure " + startDate + "," + endDate);

        // key = reasonId    value= Row
        Map<Long, Row> rowMap = new HashMap<Long, Row>();  // 理由毎のサマリ
        // between includes both ends. A line whose trace has no date does not match the condition.
        QueryResult qr = session.queryResult(""
            + "select T.trc_date,L.los_reason_id,G.lsg_quantity,G.lsg_body_price,G.lsg_tax_price,G.lsg_carfare "
            + "  from gs_loss_goods G "
            + "left outer join gs_loss L on G.lsg_loss_id=L.f_id "
            + "left outer join gs_trace T on T.f_id=L.los_trace_id "
            + "where T.trc_date between ? and ?",
            startDate, endDate);
        try {
            while (qr.next()) {
                EDate date = qr.getDate(0);
                Long reasonId = (Long)qr.getObject(1);
                int quantity = qr.getInt(2);
                double bodyPrice = qr.getDouble(3);
                double taxPrice = qr.getDouble(4);
                double carfare = qr.getDouble(5);
                if (log.isTraceEnabled()) log.trace(" " + date + "," + reasonId + "," + bodyPrice + "," + taxPrice + "," + carfare);

                // The first line for a reason creates its row, and later lines for that reason add
                // to it.
                Row row = rowMap.get(reasonId);
                if (row == null) {
                    row = new Row(reasonId);
                    rowMap.put(reasonId, row);
                }
                // The month value is used as an index into the row's months list, whose slot 0
                // holds the year total.
                row.addSale(date.getMonth(), quantity, bodyPrice, taxPrice, carfare);
            }
        } finally {
            qr.close();
        }

        Row[] sorted = rowMap.values().toArray(new Row[0]);
        // Orders reason rows by ascending reason id. Long.signum keeps the long difference in int
        // range.
        Arrays.sort(sorted, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                return Long.signum(a.reason.f_id - b.reason.f_id);
            }
        });
        this.rows = new ArrayList<Row>(Arrays.asList(sorted));

        // The total row has no reason, so getName shows it as 合計, and it is always the last row.
        Row totalRow = new Row(null);
        for (Row row: sorted) {
            totalRow.addRow(row);
        }
        rows.add(totalRow);
        if (log.isTraceEnabled()) {
            for (Row row: rows) {
                log.trace(" row:" + row);
            }
        }
    }

    protected ArrayList<Row> rows;

    /**
     * 理由毎の１年間のサマリです。
     */
    public class Row {

        private Row(Long reasonId) {
            if (reasonId != null) {
                LossReasonStore store = (LossReasonStore) session.getRelated(LossReason.class);
                this.reason = store.getRecord(reasonId);
            }
            // Thirteen cells: index 0 is the year total and the other indexes are taken from the
            // month value.
            this.months = new ArrayList<Cell>(13);
            for (int i=0; i<=12; i++) months.add(new Cell());
        }
        protected LossReason reason;
        protected ArrayList<Cell> months;

        public Iterable<Cell> getCells() {
            return months;
        }

        public String getName() {
            if (reason == null) return "合計";
            return reason.lsr_reason;
        }

        // 月別に額を計上する
        private void addSale(int month, int quantity, double bodyPrice, double taxPrice, double carfare) {
            // For example, a body price of 120 with a quantity of 5 adds 600 both to the month's
            // cell and to cell 0.
            bodyPrice *= quantity;
            taxPrice *= quantity;
            carfare *= quantity;

            Cell cell = this.months.get(month);
            cell.bodyPrice += bodyPrice;
            cell.taxPrice += taxPrice;
            cell.carfare += carfare;

            cell = this.months.get(0);
            cell.bodyPrice += bodyPrice;
            cell.taxPrice += taxPrice;
            cell.carfare += carfare;
        }

        /**
         * Adds cell by cell over all thirteen cells, so cell 0 of the total row holds the grand
         * total for the year.
         */
        private void addRow(Row row) {
            for (int i=0; i<months.size(); i++) {
                this.months.get(i).add(row.months.get(i));
            }
        }
    }

    /**
     * 各月のサマリです。１２月＋１２月合計セルです。
     */
    public class Cell {
        private double bodyPrice, taxPrice, carfare;

        private void add(Cell that) {
            this.bodyPrice += that.bodyPrice;
            this.taxPrice += that.taxPrice;
            this.carfare += that.carfare;
        }

        /**
         * Gives the sum of body price, tax and carfare for the cell.
         */
        public double getValue() {
            return this.bodyPrice + this.taxPrice + this.carfare;
        }
    }
    protected int year;
    protected Session session;

}

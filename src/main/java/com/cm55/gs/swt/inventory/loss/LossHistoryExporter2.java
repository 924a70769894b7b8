/*
 * Builds a spreadsheet of loss history for a fixed set of loss records and writes it to a file.
 * export splits its progress into two equal steps. First, HistoryTableBuilder loads each Loss by
 * id through the session and turns every goods line into one table row. Then
 * PrintDialogs.exportExcel writes that table to the given file. Each row repeats the loss-level
 * fields (trace date, time, terminal, staff, reason, remarks) ahead of the goods-level fields, so
 * the order of cells must stay aligned with the thirteen columns declared in buildTable.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.LossGoods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;

/**
 * ロス履歴をエキスポートするExporter。
 */
public class LossHistoryExporter2 {
  
  private static final Logger log = LoggerFactory.getLogger(LossHistoryExporter2.class);
  
  private Session session;
  
  private Long[] lossIds;
  
  public LossHistoryExporter2(Session session, Long[] lossIds) {
    this.session = session;
    
    // Copies the ids into a new array, so later changes to the caller's array do not alter what
    // gets exported; a null array fails here on length.
    this.lossIds = new Long[lossIds.length];
    System.arraycopy(lossIds, 0, this.lossIds, 0, lossIds.length);
  }
  
  public void export(ProgressInfo progRoot, File file) throws Exception {
    // A null progress root is replaced so that the child steps below always have a parent.
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo progArray = progRoot.addChild(null, 2);

    // 一時テーブル作成
    Table2 table = new HistoryTableBuilder().buildTable(progArray.addChild("一時データ作成中",1));
    
    // ファイルを出力する。
    PrintDialogs.exportExcel(
      progArray.addChild("ファイル作成中",1),
      "取引リスト", table, file);
    
    progRoot.done();
  }
  
  // ===========================================================================
  //
  // 取引テーブル作成
  //
  // ===========================================================================
  private class HistoryTableBuilder {

    private Table2 table;
    private Row row;
    
    private Table2 buildTable(ProgressInfo progRoot) {
      if (progRoot == null) progRoot = new ProgressInfo();
      
      table = new Table2();
      table.setTitle("ロス履歴");
      
      table.addColumns(
        new Column("日付", 1, 0),
        new Column("時刻", 1, 0),
        new Column("端末", 1, 0),
        new Column("スタッフ", 1, 0),
        new Column("ロス理由", 1, 0),
        new Column("備考", 1, 0),
        new Column("商品コード", 1, 2),
        new Column("商品名", 1, 0),
        new Column("デポ", 1, 0),
        new Column("数量", 1, 2),
        new Column("単価", 1, 2),
        new Column("税額単価", 1, 2),
        new Column("税込運賃単価", 1, 2));
      
      // One progress tick per loss id, counted before that loss is processed. A loss with no items
      // adds no rows; for example, two ids with 3 and 1 items yield 4 rows.
      ProgressInfo counter = progRoot.addChild(null, lossIds.length);
      for(Long lossId:lossIds) {
        counter.inc();
        Loss loss = (Loss)session.getById(lossId);
        for(LossGoods lossGoods:loss.getLossItems()) {
          addGoodsRow(lossGoods);
        }
      }
      progRoot.done();
      return table;
    }
    
    private void addGoodsRow(LossGoods lossGoods) {
      // 取引
      addLossRow(lossGoods.getLoss());
      
      // 商品
      Goods goods = lossGoods.getGoods();
      row.addCell().setObject(goods.gds_code);
      row.addCell().setObject(goods.getFullName());
      
      // 商品明細毎
      row.addCell().setObject(lossGoods.getDepot().dpt_name);
      row.addCell().setObject(lossGoods.lsg_quantity);
      row.addCell().setObject(lossGoods.lsg_body_price);
      row.addCell().setObject(lossGoods.lsg_tax_price);
      row.addCell().setObject(lossGoods.lsg_carfare);
    }
    
    private void addLossRow(Loss loss) {
      // Starts the new row and stores it in the shared row field. addGoodsRow must call this
      // before adding its own cells, so that its cells land on the same row.
      row = table.addRow();
      
      Trace trace = loss.getTrace();
      row.addCell().setObject(trace.trc_date);
      row.addCell().setObject(trace.trc_time);
      row.addCell().setObject(trace.getTerminal().trm_name);
      row.addCell().setObject(trace.getStaff().getName());
      row.addCell().setObject(loss.getReason().lsr_reason);
      row.addCell().setObject(loss.getRemarks());
    }
  }
}

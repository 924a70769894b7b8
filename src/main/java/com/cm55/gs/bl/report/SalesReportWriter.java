/*
 * Writes six sheets from a SalesReportModel into one WorkbookWriter: amounts and quantities per day
 * by maker, per day by maker and goods group, and per day by group with each group's share. The
 * code relies on each write call filling the next cell of the current row and newLine starting the
 * next row. Because of that, the order of writeCell calls fixes the column positions, and every
 * header, data and total row on a sheet must emit the same number of cells. The writeSlot helpers
 * turn a missing slot into an empty cell. Commission columns and rows appear only when the
 * counting setting has commission.
 */
package com.cm55.gs.bl.report;

import com.cm55.gs.db.farmstand.CountingSetting;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.third.excel.WorkbookWriter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * メーカー、商品グループごとの集計値をエクセルファイルに出力する。
 */
class SalesReportWriter {

  private static final Logger LOG = LoggerFactory.getLogger(SalesReportWriter.class);
  
 /** 集計内容 */
  private final SalesReportModel model;
  
  /** 集計設定 */
  private final CountingSetting countingSetting;
  
  private final WorkbookWriter writer;
  
  // スタイル
  private final WorkbookWriter.Style plainStyle;
  /**
   * Used as the base style for all sheets.
   */
  private final WorkbookWriter.Style borderStyle;
  /**
   * Differs from borderStyle only in its third border, which is MEDIUM instead of THIN. It frames
   * header rows and per-maker total rows.
   */
  private final WorkbookWriter.Style totalStyle;
  
  SalesReportWriter(WorkbookWriter writer, SalesReportModel countingModel) {
    this.writer = writer;
    this.model = countingModel;
    this.countingSetting = countingModel.getCountingSetting();
    
    // Built with no borders, for the period title cell above the header.
    plainStyle = new WorkbookWriter.Style();
    borderStyle = new WorkbookWriter.Style(WorkbookWriter.Border.THIN, WorkbookWriter.Border.THIN, WorkbookWriter.Border.THIN, WorkbookWriter.Border.THIN);
    totalStyle = new WorkbookWriter.Style(WorkbookWriter.Border.THIN, WorkbookWriter.Border.THIN, WorkbookWriter.Border.MEDIUM, WorkbookWriter.Border.THIN);
  }
  
  void write(ProgressInfo progress) throws Exception {
    // A null progress argument is replaced by a local instance, so the calls below need no null
    // checks.
    ProgressInfo progRoot = progress != null ? progress : new ProgressInfo();
    
    // Set once, before any sheet is written.
    writer.setStyle(borderStyle);
    // Six steps, one per sheet, each incremented after its sheet is finished. Sheets are created
    // in the order of the calls below.
    ProgressInfo counter = progRoot.addChild(null, 6);
    writeAmountSheet(writer);
    counter.inc();
    writeMakerGroupAmountSheet(writer);
    counter.inc();
    writeGroupAmountSheet(writer);
    counter.inc();
    writeQuantitySheet(writer);
    counter.inc();
    writeMakerGroupQuantitySheet(writer);
    counter.inc();
    writeGroupQuantitySheet(writer);
    counter.inc();
    progRoot.done();
  }
  
  /**
   * メーカー別の方の、金額の表を書き出す
   */
  private void writeAmountSheet(WorkbookWriter writer) throws Exception {
    
    createSheet("メーカー別金額");
    SalesReportModel.DayTotals dayTotal = model.getDayTotals();
    EDate[] dates = dayTotal.getDates();
    // Columns come from the maker IDs that have totals. The same array drives the header and every
    // row, which keeps the cells under the right maker name.
    SalesReportModel.Maker[] makers = model.getMakers(model.getMakerTotals().getIds());  
    
    writer.home();
    writeCell("日付");
    for (SalesReportModel.Maker maker: makers) {
      writeCell(maker.getName());
    }
    writeCell("総計");
    writer.newLine();
    
    SalesReportModel.DateMakerSales dateMakerSales = model.getDateMakerSales();
    for (EDate date: dates) {
      writeCell(date);
      for (SalesReportModel.Maker maker: makers) {
        writeSlotAmount(dateMakerSales.sales(date, maker.getId()));
      }
      // The last column of each date row is that day's total over all makers.
      writeSlotAmount(dayTotal.total(date));
      writer.newLine();
    }
    
    // 集計行
    SalesReportModel.MakerTotals makerTotal = model.getMakerTotals();
    SalesReportModel.GrandTotal grandTotal = model.getGrandTotal();
    writeCell("総計");
    for (SalesReportModel.Maker maker: makers) {
      writeSlotAmount(makerTotal.totalOf(maker.getId()));
    }
    writeSlotAmount(grandTotal.total());
    writer.newLine();
    
    // 手数料を表示しない場合はここまで
    if (!countingSetting.hasCommission()) return;
    
    // 手数料の行
    writeCell("手数料");
    for (SalesReportModel.Maker maker: makers) {
      writeCell(makerTotal.totalOf(maker.getId()).getCommission());
    }
    writeCell(grandTotal.total().getCommission());
    writer.newLine();
    
    // 積算金額の行
    writeCell("積算金額");
    for (SalesReportModel.Maker maker: makers) {
      writeCell(makerTotal.totalOf(maker.getId()).getAccumulated());
    }
    writeCell(grandTotal.total().getAccumulated());
    writer.newLine();
  }
  
  /**
   * Same layout as the amount sheet, but shows quantities and has no commission or accumulated
   * rows.
   */
  private void writeQuantitySheet(WorkbookWriter writer) throws Exception {
    
    createSheet("メーカー別数量");
    SalesReportModel.DayTotals dayTotal = model.getDayTotals();
    EDate[] dates = dayTotal.getDates();
    SalesReportModel.Maker[] makers = model.getMakers(model.getMakerTotals().getIds());  
    
    writer.home();
    writeCell("日付");
    for (SalesReportModel.Maker maker: makers) {
      writeCell(maker.getName());
    }
    writeCell("総計");
    writer.newLine();
    
    SalesReportModel.DateMakerSales dateMakerSales = model.getDateMakerSales();
    for (EDate date: dates) {
      writeCell(date);
      for (SalesReportModel.Maker maker: makers) {
        writeSlotQuantity(dateMakerSales.sales(date, maker.getId()));
      }
      writeSlotQuantity(dayTotal.total(date));
      writer.newLine();
    }
    
    // 集計行
    SalesReportModel.MakerTotals makerTotal = model.getMakerTotals();
    SalesReportModel.GrandTotal grandTotal = model.getGrandTotal();
    writeCell("総計");
    for (SalesReportModel.Maker maker: makers) {
      writeSlotQuantity(makerTotal.totalOf(maker.getId()));
    }
    writeSlotQuantity(grandTotal.total());
    writer.newLine();
  }
  
  /**
   * メーカー・商品グループ別の方の金額の表を書き出す
   */
  private void writeMakerGroupAmountSheet(WorkbookWriter writer) throws Exception {
    
    createSheet("ﾒｰｶｰ･商品ｸﾞﾙｰﾌﾟ別金額");
    boolean hasCommission = countingSetting.hasCommission();
    
    // 日付リストは通常のDayTotalsインターフェースから取得する
    SalesReportModel.DayTotals dayTotal = model.getDayTotals();
    EDate[] allDates = dayTotal.getDates();
    
    // 先頭の2行2列をパーマネント表示
    writer.setPrintTitlesRow(0,1);
    writer.setPrintTitlesCol(0,1);

    writer.home();
    
    // 先頭行に計算期間を記入
    DateSpan dateSpan = countingSetting.getDateSpan();

    writer.setStyle(plainStyle);
    // Start, a wave dash, end and the "売上詳細" label are joined into a single cell.
    writeCell(dateSpan.getStart() + "～" + dateSpan.getEnd() + "売上詳細");
    writer.resetStyle();
    
    writer.newLine();

    // ヘッダー行枠
    writer.setStyle(totalStyle);
    writeCell("メーカー");
    writeCell("商品グループ");
    
    // 日付・総計の見出し
    for (EDate date: allDates) writeCell(date);
    writeCell("総計");
    if (hasCommission) {
      writeCell("手数料率");
      writeCell("手数料");
      writeCell("積算金額");
    }
    
    writer.resetStyle();
    writer.newLine();
    
    // 日付・メーカー・商品グループのマップ
    SalesReportModel.DateMakerGroupSales dateMakerGroupSales = model.getDateMakerGroupSales();
    // 日付・メーカーのマップ
    SalesReportModel.DateMakerSales dateMakerSales = model.getDateMakerSales();
    // メーカー・商品グループ総計のマップ
    SalesReportModel.MakerGroupSales makerGroupSales = model.getMakerGroupSales();
    // メーカー総計
    SalesReportModel.MakerTotals makerTotal = model.getMakerTotals();
    // メーカーリストを取得
    SalesReportModel.Maker makers[] = model.getMakers(makerTotal.getIds());
    // メーカーと商品グループのマップ
    SalesReportModel.MakerGroupMap makerGroupMap = model.getMakerGroupMap();
    
    // For each maker, the group rows come first, then a framed total row, then a page break, so
    // each maker starts on a new printed page.
    for (SalesReportModel.Maker maker: makers) {
      
      // メーカーの持つ商品グループのリストを取得する
      // Makerがない場合も考慮する
      String makerName = maker != null ? maker.getName() : "不明";
      SalesReportModel.ProductGroup[] groups = model.getGroups(makerGroupMap.groupIdsOf(maker.getId()));
      boolean firstLine = true;
      
      for (SalesReportModel.ProductGroup group: groups) {
        
        // The maker name appears only on the maker's first group row; later rows get an empty cell
        // in that column.
        if (firstLine) {
          writeCell(makerName);
          firstLine = false;
        } else {
          writeCell(null);
        }
        
        // 商品グループ
        writeCell(group.getName());
        
        // 日付ごとの
        for (EDate date: allDates) {
          // 日付のメーカー、商品グループ金額を出力
          writeSlotAmount(dateMakerGroupSales.sales(date, maker.getId(), group.getId()));
        }
        // 総計は、メーカー、商品グループ総計から取ってくる
        writeSlotAmount(makerGroupSales.sales(maker.getId(), group.getId()));
        
        if (hasCommission) {
          // The rate comes from the counting setting by group ID, not from a sales slot.
          writeCell(countingSetting.rateFor(group.getId()));
          // 手数料、積算金額はメーカー・商品グループ別の総計から。
          writeSlotCommission(makerGroupSales.sales(maker.getId(), group.getId()));  // メーカー・商品グループの集計から
          writeSlotAccumulated(makerGroupSales.sales(maker.getId(), group.getId())); // 同上
        }
        
        writer.newLine();
      }
      
      // メーカー合計行を枠で
      writer.setStyle(totalStyle);
      writeCell(makerName + "合計");
      // An empty cell under the group column keeps the date columns aligned with the header.
      writeCell(null);
      // メーカーの日付ごとの合計金額
      for (EDate date: allDates) {
        writeSlotAmount(dateMakerSales.sales(date, maker.getId()));
      }
      // メーカーの総合計金額
      writeSlotAmount(makerTotal.totalOf(maker.getId()));
      if (hasCommission) {
        // An empty cell under the rate column, since the maker total row shows no rate.
        writeCell(null);
        writeSlotCommission(makerTotal.totalOf(maker.getId()));
        writeSlotAccumulated(makerTotal.totalOf(maker.getId()));
      }
      writer.resetStyle();
      writer.newLine();
      writer.pageBreak();
    } // End of For Each Maker
    
    // 最後は総計行
    writeCell("総計");
    writeCell(null);
    for (EDate date: allDates) {
      writeSlotAmount(dayTotal.total(date));
    }
    writeSlotAmount(model.getGrandTotal().total());
    if (hasCommission) {
      writeCell(null);
      writeSlotCommission(model.getGrandTotal().total());
      writeSlotAccumulated(model.getGrandTotal().total());
    }
  }
  
  /**
   * Same layout as the maker/group amount sheet, with quantities and without the three commission
   * columns.
   */
  private void writeMakerGroupQuantitySheet(WorkbookWriter writer) throws Exception {
    
    createSheet("ﾒｰｶｰ･商品ｸﾞﾙｰﾌﾟ別数量");
    
    SalesReportModel.DayTotals dayTotal = model.getDayTotals();
    EDate[] allDates = dayTotal.getDates();
    
    // 先頭の2行2列をパーマネント表示
    writer.setPrintTitlesRow(0,1);
    writer.setPrintTitlesCol(0,1);

    writer.home();
    
    // 先頭行に計算期間を記入
    DateSpan dateSpan = countingSetting.getDateSpan();

    writer.setStyle(plainStyle);
    writeCell(dateSpan.getStart() + "～" + dateSpan.getEnd() + "売上詳細");
    writer.resetStyle();
    
    writer.newLine();

    // ヘッダー行枠
    writer.setStyle(totalStyle);
    writeCell("メーカー");
    writeCell("商品グループ");
    
    // 日付・総計の見出し
    for (EDate date: allDates) writeCell(date);
    writeCell("総計");
    
    writer.resetStyle();
    writer.newLine();
    
    // 日付・メーカー・商品グループのマップ
    SalesReportModel.DateMakerGroupSales dateMakerGroupSales = model.getDateMakerGroupSales();
    // 日付・メーカーのマップ
    SalesReportModel.DateMakerSales dateMakerSales = model.getDateMakerSales();
    // メーカー・商品グループ総計のマップ
    SalesReportModel.MakerGroupSales makerGroupSales = model.getMakerGroupSales();
    // メーカー総計
    SalesReportModel.MakerTotals makerTotal = model.getMakerTotals();
    // メーカーリストを取得
    SalesReportModel.Maker makers[] = model.getMakers(makerTotal.getIds());
    // メーカーと商品グループのマップ
    SalesReportModel.MakerGroupMap makerGroupMap = model.getMakerGroupMap();
    
    for (SalesReportModel.Maker maker: makers) {
      
      // メーカーの持つ商品グループのリストを取得する
      SalesReportModel.ProductGroup[] groups = model.getGroups(makerGroupMap.groupIdsOf(maker.getId()));
      boolean firstLine = true;
      
      for (SalesReportModel.ProductGroup group: groups) {
        
        if (firstLine) {
          writeCell(maker.getName());
          firstLine = false;
        } else {
          writeCell(null);
        }
        
        // 商品グループ
        writeCell(group.getName());
        
        // 日付ごとの
        for (EDate date: allDates) {
          // 日付のメーカー、商品グループ数量を出力
          writeSlotQuantity(dateMakerGroupSales.sales(date, maker.getId(), group.getId()));
        }
        // 総計は、メーカー、商品グループ総計から取ってくる
        writeSlotQuantity(makerGroupSales.sales(maker.getId(), group.getId()));
        
        writer.newLine();
      }
      
      // メーカー合計行を枠で
      writer.setStyle(totalStyle);
      writeCell(maker.getName() + "合計");
      writeCell(null);
      // メーカーの日付ごとの合計数量
      for (EDate date: allDates) {
        writeSlotQuantity(dateMakerSales.sales(date, maker.getId()));
      }
      // メーカーの総合計数量
      writeSlotQuantity(makerTotal.totalOf(maker.getId()));
      writer.resetStyle();
      writer.newLine();
      writer.pageBreak();
    } // End of For Each Maker
    
    // 最後は総計行
    writeCell("総計");
    writeCell(null);
    for (EDate date: allDates) {
      writeSlotQuantity(dayTotal.total(date));
    }
    writeSlotQuantity(model.getGrandTotal().total());
  }
  
  /**
   * 商品グループごとの方の、金額の表を書き出す
   */
  private void writeGroupAmountSheet(WorkbookWriter writer) throws Exception {
    
    createSheet("商品グループ別金額");
    writer.home();
    SalesReportModel.DayTotals dayTotal = model.getDayTotals();
    EDate[] allDates = dayTotal.getDates();
    writeCell("商品グループ");
    writeCell("売上金額計");
    writeCell("比率");
    for (EDate date: allDates) writeCell(date);
    writeCell("総計");
    writer.newLine();
    
    SalesReportModel.GrandTotal grandTotal = model.getGrandTotal();
    SalesReportModel.DateGroupSales dateGroupSales = model.getDateGroupSales();
    SalesReportModel.GroupTotals groupTotal = model.getGroupTotals();
    
    // Rows come from the group IDs that have totals, in the order getGroups returns.
    SalesReportModel.ProductGroup groups[] = model.getGroups(groupTotal.getIds());
    for (SalesReportModel.ProductGroup group: groups) {
      writeCell(group.getName());
      
      // 金額計と比率
      SalesReportModel.SalesSlot salesSlot = groupTotal.totalOf(group.getId());
      // When the group has no total slot, two empty cells stand in for the sum and the share so
      // the date columns stay aligned.
      if (salesSlot != null) {
        writeCell(salesSlot.getAmount());
        // The share is the amount × 100 ÷ the grand total amount. For example, 2,500 of 10,000
        // gives 250,000 ÷ 10,000 = 25.
        Object rate = salesSlot.getAmount().multiply(100).divide(grandTotal.total().getAmount().toDouble());
        writeCell(rate);
      } else {
        writeCell(null);
        writeCell(null);
      }
      
      for (EDate date: allDates) {
        writeSlotAmount(dateGroupSales.sales(date, group.getId()));
      }
      // The last column repeats the group total already written in the second column.
      writeSlotAmount(groupTotal.totalOf(group.getId()));
      writer.newLine();
    }
    
    // 集計行
    writeCell("総計");
    writeSlotAmount(grandTotal.total());
    // The share cell of the total row is written as a fixed 100.0 rather than computed.
    writeCell(100.0);
    for (EDate date: allDates) {
      writeSlotAmount(dayTotal.total(date));
    }
    writeSlotAmount(grandTotal.total());
  }
  
  private void writeGroupQuantitySheet(WorkbookWriter writer) throws Exception {
    
    createSheet("商品グループ別数量");
    writer.home();
    SalesReportModel.DayTotals dayTotal = model.getDayTotals();
    EDate[] allDates = dayTotal.getDates();
    writeCell("商品グループ");
    writeCell("売上数量計");
    writeCell("比率");
    for (EDate date: allDates) writeCell(date);
    writeCell("総計");
    writer.newLine();
    
    SalesReportModel.GrandTotal grandTotal = model.getGrandTotal();
    SalesReportModel.DateGroupSales dateGroupSales = model.getDateGroupSales();
    SalesReportModel.GroupTotals groupTotal = model.getGroupTotals();
    
    SalesReportModel.ProductGroup groups[] = model.getGroups(groupTotal.getIds());
    for (SalesReportModel.ProductGroup group: groups) {
      writeCell(group.getName());
      
      // 数量計＋比率
      SalesReportModel.SalesSlot salesSlot = groupTotal.totalOf(group.getId());
      if (salesSlot != null) {
        writeCell(salesSlot.getQuantity());
        // The same share calculation as the amount sheet, applied to quantities: quantity × 100
        // divided by the grand total quantity.
        writeCell(salesSlot.getQuantity().multiply(100).divide(grandTotal.total().getQuantity()));
      } else {
        writeCell(null);
        writeCell(null);
      }
      
      for (EDate date: allDates) {
        writeSlotQuantity(dateGroupSales.sales(date, group.getId()));
      }
      writeSlotQuantity(groupTotal.totalOf(group.getId()));
      writer.newLine();
    }
    
    // 集計行
    writeCell("総計");
    writeSlotQuantity(grandTotal.total());
    writeCell(100.0);
    for (EDate date: allDates) {
      writeSlotQuantity(dayTotal.total(date));
    }
    writeSlotQuantity(grandTotal.total());
  }
  
  /**
   * Each new sheet starts at the home position, so callers begin writing at the first cell.
   */
  private void createSheet(String title) {
    writer.createSheet(title);
    writer.home();
  }

  /**
   * Passes null to the writer when the slot is null, so a combination without sales still takes up
   * its cell.
   */
  private void writeSlotAmount(SalesReportModel.SalesSlot salesSlot) throws Exception {
    Object object = salesSlot==null?null:salesSlot.getAmount();
    writeCell(object);
  }
  private void writeSlotCommission(SalesReportModel.SalesSlot salesSlot) throws Exception {
    Object object = salesSlot==null?null:salesSlot.getCommission();
    writeCell(object);
  }
  private void writeSlotAccumulated(SalesReportModel.SalesSlot salesSlot) throws Exception {
    Object object = salesSlot==null?null:salesSlot.getAccumulated();
    writeCell(object);
  }
  private void writeSlotQuantity(SalesReportModel.SalesSlot salesSlot) throws Exception {
    Object object = salesSlot==null?null:salesSlot.getQuantity();
    writeCell(object);
  }
  
  /**
   * Every cell value on every sheet goes through this single call to the writer.
   */
  private void writeCell(Object value) throws Exception {
    writer.write(value);
  }
  

  
}

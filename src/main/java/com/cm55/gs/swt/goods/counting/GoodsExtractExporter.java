/*
 * Builds one printable table from a list of goods ids. Header columns come first from the
 * configured variable columns, then from the extractor definitions passed in the data pair. Each
 * goods id becomes one row whose cells follow that same order, and progress advances once per id.
 */
package com.cm55.gs.swt.goods.counting;

import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.chooser.ResultTablePanel.ColumnDef;
import com.cm55.util.Pair;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;

/**
 * 商品抽出結果を出力する
 */
@Persistent
public class GoodsExtractExporter extends GoodsExporter<Pair<ColumnDef[], Long[]>> {

  static private final Logger logger = LoggerFactory.getLogger(GoodsExtractExporter.class);
  
  private static final long serialVersionUID = 1L;  
  
  @Override
  public String getDefaultTitle() {
    return "抽出値が表示状態の列は自動で追加されます";    
  }
  
  @Override
  public Table2[] createTables(ProgressInfo progRoot, Session session, Pair<ColumnDef[], Long[]> data) {
    
    // Extractorsとgoodsid一覧を取り出す
    ColumnDef[] extractors = data.first;    
    Long[] goodsIds = data.second;
    
    if (logger.isTraceEnabled()) logger.trace("getTables " + goodsIds.length);
    
    // Callers may pass no progress; a local root keeps the inc and done calls below valid.
    if (progRoot == null) progRoot = new ProgressInfo();
    // One step per goods id, advanced at the top of each row.
    ProgressInfo prog = progRoot.addChild(null, goodsIds.length);

    // 指定カラムを取り出す
    VarColArray defs = columns.getFirst();
    defs.setSession(session);
    Table2 table = new Table2();

    // ヘッダ
    ArrayList<Column> columnList = new ArrayList<>();
    for (VarColumn<?,?> def: defs) {
      // Width is passed negated, as for the extractor columns below; alignment goes in as its enum
      // ordinal.
      Column c = new Column(def.getTitle(), -def.getWidth(), def.getAlignment().ordinal());
      columnList.add(c);      
    }
    
    for (ColumnDef extractor: extractors) {
      // Here the third argument is the extractor's shift, not an alignment ordinal.
      Column c = new Column(extractor.getName(), - extractor.getWidth(), extractor.getShift());
      columnList.add(c);
    }
    table.setColumns(columnList.toArray(new Column[0]));
    
    // 各商品について対応する情報を出力するのだ
    for (Long goodsId: goodsIds) {
      prog.inc();        
      Row goodsRow = table.addRow();

      // 各列の値の取得
      for (Object val: defs.getRowData(goodsId)) goodsRow.addCell().setObject(val);
      
      // 抽出
      for (ColumnDef t: extractors) {        
        // Extractor cells follow the variable-column cells, matching the header order built above.
        goodsRow.addCell().setObject(t.getValue(goodsId));
      }
    }   
    
    progRoot.done();    
    return new Table2[] { table };
  }    
}

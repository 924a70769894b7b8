/*
 * Builds one printable table for a list of customer ids. The leading columns come from the first
 * variable-column array in the inherited columns field, and the trailing columns come from the
 * ColumnDef array passed in with the ids. Each id adds one row, its cells in the same order as the
 * headers, and progress advances once per id.
 */
package com.cm55.gs.swt.customer.counting;

import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.chooser.ResultTablePanel.ColumnDef;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;
import com.cm55.util.Pair;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.ArrayList;

/**
 * 対象得意先の抽出
 */
@Persistent
public class CustomerExtractExporter extends CustomerExporter<Pair<ColumnDef[], Long[]>> {

  private static final Logger log = LoggerFactory.getLogger(CustomerExtractExporter.class);

  private static final long serialVersionUID = 1L;

  @Override
  public String getDefaultTitle() {
    return  "抽出値が表示状態の列は自動で追加されます";
  }

  @Override
  public Table2[] createTables(ProgressInfo progRoot, Session session, Pair<ColumnDef[], Long[]> pair) {
    
    // The pair carries the extra column definitions first and the customer ids second.
    ColumnDef[] wcdata = pair.first;
    Long[] ids = pair.second;

    if (log.isTraceEnabled()) log.trace("getTables " + ids.length);

    // A null progress root is replaced with a fresh one, so the addChild, inc and done calls below
    // need no null checks.
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo progCounter = progRoot.addChild(null, ids.length);
      
    VarColArray varColArray = columns.getFirst();
    // The array is given the session before getRowData is called for any id.
    varColArray.setSession(session);
      
    Table2 table = new Table2();
    ArrayList<Column> cols = new ArrayList<>();      
    // カラム名を作成する
    for (VarColumn<?, ?> column : varColArray) {      
      cols.add(new Column(column.getTitle(), -column.getWidth(), column.getAlignment().ordinal()));      
    }
    for (ColumnDef data:wcdata) {        
      cols.add(new Column(data.getName(), -data.getWidth(), data.getShift()));
    }
    // This local array shadows the inherited columns field read above.
    Column[] columns = cols.toArray(new Column[]{});             
    table.setColumns(columns);
              
    // テーブルの内容を追加していく
    for (Long id : ids) {      
      progCounter.inc();
      // Cells must go in header order: variable-column values first, then one extracted value per
      // ColumnDef for the same id.
      Row row = table.addRow();  //各行を作成
      
      // varColumn分の列値を作成
      Object[] valsxx = varColArray.getRowData(id);       
      for (Object valxxxx:valsxx) {
        row.addCell().setObject(valxxxx);      
      }     
      // 項目分の列値を作成
      for (ColumnDef w:wcdata) {        
        row.addCell().setObject(w.getValue(id));  // 抽出値を追加        
      }     
    }
 
    progRoot.done();
    return new Table2[] { table };
  }
}

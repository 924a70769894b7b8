package com.cm55.gs.swt.customer.counting;

import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.extract.column.ExtractColumn;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.table.TableColumn;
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
public class CustomerExtractExporter extends CustomerExporter<Pair<ExtractColumn[], Long[]>> {

  private static final Logger log = LoggerFactory.getLogger(CustomerExtractExporter.class);

  private static final long serialVersionUID = 1L;

  @Override
  public String getDescription() {
    return  "抽出値が表示状態の列は自動で追加されます";
  }

  @Override
  public Table2[] getTables(ProgressInfo progRoot, Session session, Pair<ExtractColumn[], Long[]> pair) {
    
    ExtractColumn[] wcdata = pair.first;
    Long[] ids = pair.second;

    if (log.isTraceEnabled()) log.trace("getTables " + ids.length);

    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo progCounter = progRoot.addChild(null, ids.length);
      
    VarColArray varColArray = columns.createVarColArray();
    varColArray.prepare(session);
      
    Table2 table = new Table2();
    ArrayList<TableColumn> cols = new ArrayList<>();      
    // カラム名を作成する
    for (VarColumn<?, ?> column : varColArray) {      
      cols.add(new TableColumn(column.getTitle(), -column.getWidth(), column.getShift().ordinal()));      
    }
    for (ExtractColumn data:wcdata) {        
      cols.add(new TableColumn(data.getName(), -data.getWidth(), data.getShift()));
    }
    TableColumn[] columns = cols.toArray(new TableColumn[]{});             
    table.setColumns(columns);
              
    // テーブルの内容を追加していく
    for (Long id : ids) {      
      progCounter.inc();
      Row row = table.addRow();  //各行を作成
      
      // varColumn分の列値を作成
      Object[] valsxx = varColArray.getValues(id);       
      for (Object valxxxx:valsxx) {
        row.addCell().setObject(valxxxx);      
      }     
      // 項目分の列値を作成
      for (ExtractColumn w:wcdata) {        
        row.addCell().setObject(w.getValue(id));  // 抽出値を追加        
      }     
    }
 
    progRoot.done();
    return new Table2[] { table };
  }
}

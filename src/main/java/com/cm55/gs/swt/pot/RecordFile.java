/*
 * Base for the handheld data files. A subclass supplies a file number, a fixed record length and
 * ordered FieldDefs, and readStream slices each record into those fields, passing each slice to
 * the row setter found by reflection. Deleted rows are then dropped, and rows whose raw line
 * PotDataStore already holds are flagged as processed. Goods candidates are gathered per JAN code,
 * and the goods is fixed when exactly one matches. Grid columns read rows by index, and
 * storeUnprocessed records the remaining rows as handled.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.pot.PotDataRecord;
import com.cm55.gs.db.pot.PotDataRecord.PotDataStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.StringChoiceDialog;
import com.cm55.gs.swt.goods.GoodsPicker.GoodsPickerDialog;
import com.cm55.gs.swt.pot.PotRecord.LimitDepotRecord;
import com.cm55.gs.swt.pot.PotRecord.LimitRecord;
import com.cm55.gs.swt.pot.PotRecord.LocationRecord;
import com.cm55.gs.swt.pot.PotRecord.QuantityDepotRecord;
import com.cm55.gs.swt.pot.PotRecord.QuantityRecord;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Converter;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("serial")
abstract public class RecordFile<T extends PotRecord, R> implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private static final Log log = LogFactory.getLog(RecordFile.class);
  
  /**
   * Only rows is serialized. Session, the field layout, the setters and instoreJan are transient
   * and set only by the constructor, so a deserialized instance lacks them.
   */
  protected transient Session session;
  protected transient Class<T> rowClass;
  protected transient FieldDef[] fieldDefs;
  /**
   * Parallel to fieldDefs: setterMethods[i] receives the slice for fieldDefs[i].
   */
  protected transient Method[] setterMethods;
  /**
   * Null until readStream runs, so counting, column and store methods all need a prior read.
   */
  protected ArrayList<T> rows;
  protected transient int fileNo;
  protected transient int recordLength;
  protected transient InstoreJan instoreJan;
  
  protected RecordFile(Session session, int fileNo, int recordLength, Class<T> rowClass, FieldDef[] defs) {
    this.session = session;
    this.fileNo = fileNo;
    this.recordLength = recordLength;
    this.rowClass = rowClass;
    this.fieldDefs = defs;
    instoreJan = InstoreJan.load(session);
    int total = 0;
    for (FieldDef def:defs) {
      total+=def.length;
    }
    // Fields may leave unused bytes at the end of a record but must not exceed it; this is checked
    // only when assertions are on.
    assert total <= recordLength;
    
    setterMethods = new Method[defs.length];
    for (int i = 0; i < defs.length; i++) {
      FieldDef def = defs[i];
      // Upper-cases the first letter, so "janCode" becomes "setJanCode". getMethod finds only
      // public methods taking one String, inherited ones included.
      String setterName = "set"+def.name.substring(0,1).toUpperCase()+def.name.substring(1);
      try {
        setterMethods[i] = rowClass.getMethod(setterName, String.class);
      } catch(Exception ex) {
        ex.printStackTrace();
        assert false;
      }
    }
  }
  
  /**
   * Resets the processed flags in memory only; PotDataStore entries are untouched.
   */
  public void clearProcessed() {
    for (T row:rows) {
      row.processed = false;
    }
  }
  
  protected String summarize() {
    int total = getRowCount();
    int valid = countValid();
    StringBuilder s = new StringBuilder();
    s.append("総行数：" + total + "　有効行数：" + valid);
    return s.toString();
  }
  
  public RecordFile readFile(File file) throws IOException {
    // Each instance is meant to be read once; a second read is caught only when assertions are
    // enabled.
    assert rows == null;
    
    InputStream in = new FileInputStream(file);
    try {
      return readStream(in);
    } finally {
      in.close();
    }
  }
  
  public RecordFile<T, R> readStream(InputStream in) throws IOException {
    assert rows == null;
       
    if (log.isTraceEnabled()) {
      log.trace("read ");
      for (FieldDef def:fieldDefs) {
        log.trace("  " + def);
      }
    }
    
    PotDataStore pdStore = (PotDataStore) session.getRelated(PotDataRecord.class);

    // ファイルを読む
    rows = new ArrayList<T>();
    while (true) {
      byte[] buffer = new byte[recordLength];
      int size = 0;
      while (size < buffer.length) {
        int n = in.read(buffer, size, buffer.length - size);
        if (n < 0) break;
        size += n;
      }
      // Reaching end of stream before recordLength bytes are read ends the loop, so a trailing
      // partial record is dropped.
      if (size < buffer.length) break;

      T row = createRow();
      
      // The whole raw record, decoded with the platform default charset, is the key that marks
      // this record as processed in PotDataStore.
      row.line = new String(buffer);
      // Processed rows are still loaded and shown; the flag drives only the processed column and
      // storeUnprocessed.
      row.processed = pdStore.exists(fileNo, row.line);

      int pos = 0;
      // Slices consecutive fields from offset 0. For PriceFile, janCode occupies bytes 19 to 31
      // and price occupies bytes 32 to 38.
      for (int i = 0; i < fieldDefs.length; i++) {
        FieldDef fieldDef = fieldDefs[i];
        try {
          String part = new String(buffer, pos, fieldDef.length);
          setterMethods[i].invoke(row, part);
        } catch(Exception ex) {
          RuntimeException ex1 = new RuntimeException("field error");
          ex1.initCause(ex);
          throw ex1;
        }
        pos += fieldDef.length;
      }

      if (log.isTraceEnabled()) log.trace("row:" + row);
      
      // Deleted rows are parsed fully before being discarded, so a malformed deleted record still
      // aborts the read.
      if (!row.deleted) rows.add(row);
    }
    // 対象となる商品を取得する。１商品に対応するもののみ商品取得する。
    Set<Long> allGoodsIds = new HashSet<>();
    GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
    for (PotRecord row: rows) {
      // JANコードに対応する商品を選択して候補に設定
      Set<Long> goodsIds = new HashSet<>();
      for (Goods goods: goodsStore.findByJan(row.janCode)) goodsIds.add(goods.f_id);
      // JANコードが商品コードの場合、それも加える
      Integer code = instoreJan.getGoodsHeadAccessor().parseCode(row.janCode);
      if (code != null) {
        Goods goods = goodsStore.findByCodeFiltered(code, false);
        // Because goodsIds is a set, a goods found both by JAN and by in-store code counts once,
        // and a single match stays a single candidate.
        if (goods != null) goodsIds.add(goods.f_id);
      }
      // 候補として設定する
      row.candidateIds = goodsIds.toArray(new Long[0]);
      allGoodsIds.addAll(goodsIds);
      // 単一候補の場合は、それを商品としてセット
      if (row.candidateIds.length == 1) {
        // Zero or several candidates leave goods null until the operator chooses one in the goods
        // name column.
        row.goods = goodsStore.getRecord(row.candidateIds[0]);
      }
    }
    // Requests the candidates of all rows in one batch call after the loop.
    goodsStore.getRecordsByIds((ProgressInfo) null, (Collection) allGoodsIds);
    // 読み込み時処理
    onLoaded();
    return this;
  }

  /**
   * Hook run at the end of readStream after goods matching; empty by default.
   */
  protected void onLoaded() { }
  
  abstract protected T createRow();
  
  public int getRowCount() { return rows.size(); }

  public int countValid() {
    int count = 0;
    // 有効行
    for (T r: rows) if (r.isValid()) count++;
    return count;     
  }
  
  public int countProcessed() {
    int count = 0;
    for (T r: rows) if (r.processed) count++;
    return count;
  }
  public T getRow(int i) {
    return rows.get(i);
  }
  

  /**
   * Default column set. The nested subclasses append to this list, so these four columns always
   * come first.
   */
  protected ArrayList<Column> createColumns() {
    ArrayList<Column> list = new ArrayList<>(Arrays.asList(
      processedColumn,
      dateTimeColumn,
      janColumn,
      goodsNameColumn
  ));
    return list;
  }
  
  abstract public String getHeader();
  
  abstract public R getFooter();
  
  /**
   * Inserts each unprocessed row's raw line under this fileNo and marks it processed. A repeated
   * call therefore inserts nothing, and the next readStream of the same data flags those rows as
   * processed.
   */
  public void storeUnprocessed() {
    PotDataStore pDataStore = (PotDataStore) session.getRelated(PotDataRecord.class);
    for (T row:rows) {
      if (!row.processed) {
        pDataStore.insertValid(fileNo, row.line);
        row.processed = true;
      }
    }
  }
  
  /**
   * The name must match a public setX(String) on the row class; the length is the byte width of
   * its slice.
   */
  static public class FieldDef {
    String name;
    int length;
    public FieldDef(String name, int length) {
      this.name = name;
      this.length = length;
    }
    @Override
    public String toString() {
      return name + "(" + length + ")";
    }
  }
  
  /** 処理済カラム */
  protected Column processedColumn = new Column(
    "処理済",
    "処理済*"
  ) {

    @Override
    public int getAlignment(int row) { return 1; }

    @Override
    public String getText(int row) {
      PotRecord data = rows.get(row);
      return data.processed ? "○" : ""; 
    }
    
  };
  
  /** 日時カラム */
  protected Column dateTimeColumn = new Column(
    "日時", "1111/11/11 11:11:11:***"
  ) {

    @Override
    public String getText(int row) {
      PotRecord data = rows.get(row);
      return data.date + " " + data.time;
    }
    
  };
  
  /** JANカラム */
  protected Column janColumn = new Column(
    "JANコード", "1234567890123***"
  ) {

    @Override
    public String getText(int row) {
      PotRecord data = rows.get(row);
      return data.janCode;
    }
    
  };

  /** 識別商品名 */
  protected Column goodsNameColumn = new Column("認識商品名", null) {

    @Override
    public String getText(int row) {
      PotRecord data = rows.get(row);
      
      GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
      
      // With goods set, a prefix shows how it was fixed. A single candidate gets no prefix, no
      // candidates gets the searched marker, and several candidates get the chosen-from-several
      // marker.
      int numCandidates = data.candidateIds.length;
      if (data.goods != null) {
        String s = "";
        switch (numCandidates) {
        case 0: s = "[検索した結果]"; break;
        case 1: break; // 1つの場合は、確定済
        default: s = "[複数から選択]";
        }
        return s + data.goods.getFullName();
      }
      
      // Without goods, a single candidate cannot occur, because readStream always fixes it and
      // onClick never clears it.
      switch(data.candidateIds.length) {
      case 0: return "※商品登録がありません（クリックで商品確定）";
      case 1: assert false; return "????";
      default: return "※複数商品が該当します（クリックで商品確定）";
      }
      
    }

    @Override
    protected boolean isEditable(int row) { return true; }
    
    
    @Override
    public void onClick(int row) {
      PotRecord data = rows.get(row);
      // A single candidate is fixed at load and cannot be changed here. Otherwise the row is
      // redrawn after either dialog, even if it was cancelled.
      if (data.candidateIds.length == 1) return;
      switch(data.candidateIds.length) {
      case 0: assignGoods(data); break;
      case 1: assert false; break;
      default: selectGoods(data); break;
      }
      
      invalidateRow(row);
    }

    protected void assignGoods(PotRecord data) {
      Shell shell = getGrid().getShell();
      // For goods already assigned, the operator may first clear it. Declining the clear goes on
      // to the picker, so a different goods can be chosen.
      if (data.goods != null) {
        boolean bool = MessageDialogs.askConfirm(shell, "商品未確定状態に戻しますか？");        
        if (bool) {
          data.goods = null;
          return;
        }
      }
      GoodsPickerDialog dialog = new GoodsPickerDialog(getGrid().getShell());
      Goods goods = dialog.execute(session);
      // A cancelled picker keeps the current goods.
      if (goods == null) return;
      data.goods = goods;
    }
    
    protected void selectGoods(PotRecord data) {

      GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
      Goods[] goodsArray = goodsStore.getRecords((ProgressInfo) null, data.candidateIds);
      // 選択ダイアログを表示する
      StringChoiceDialog dialog = new StringChoiceDialog(getGrid().getShell(), "商品選択", new Converter<Goods, String>(String.class) {

          @Override
          public String convert(Goods v) {
            return v.getFullName();
          }
        }.toTypedArray(goodsArray));
      
      // 選択された商品を設定
      int sel = dialog.showAndGetIndex();
      // The dialog lists names in goodsArray order, so the index maps straight back to that array;
      // a negative index means nothing was chosen.
      if (sel < 0) return;
      data.goods = goodsArray[sel];
    }
  };
  
  /**
   * Appends the quantity column after the four shared columns, for rows that carry a quantity.
   */
  static public abstract class QuantityRecordFile<T extends QuantityRecord, R> extends RecordFile<T, R> {

    protected QuantityRecordFile(Session session, int fileNo, int recordLength, Class<T> rowClass,
        FieldDef[] fieldDefs) {
      super(session, fileNo, recordLength, rowClass, fieldDefs);
    }

    private Column quantityColumn = new Column("数量", "12345678") {

      @Override
      public int getAlignment(int row) { return 2; }

      @Override
      public String getText(int row) {
        QuantityRecord data = rows.get(row);
        return "" + data.quantity;
      }
    };
    
    @Override
    public ArrayList<Column> createColumns() {
      ArrayList<Column> list = super.createColumns();
      list.add(quantityColumn);
      return list;
    }

  }
  
  static public abstract class LimitRecordFile<T extends LimitRecord, R> extends RecordFile<T, R> {

    protected LimitRecordFile(Session session, int fileNo, int recordLength, Class<T> rowClass,
        FieldDef[] fieldDefs) {
      super(session, fileNo, recordLength, rowClass, fieldDefs);
    }

    private Column limitColumn = new Column("期限", "123456789") {

      @Override
      public int getAlignment(int row) { return 2; }

      @Override
      public String getText(int row) {
        LimitRecord data = rows.get(row);
        return "" + data.limit;
      }
    };
    
    @Override
    public ArrayList<Column> createColumns() {
      ArrayList<Column> list = super.createColumns();
      list.add(limitColumn);
      return list;
    }

  }
  
  /**
   * Column order is the shared four, then quantity, then depot, because each createColumns appends
   * to its superclass list.
   */
  static public abstract class DepotRecordFile<T extends QuantityDepotRecord,R> 
    extends QuantityRecordFile<T,R> {

    protected DepotRecordFile(Session session, int fileNo, int recordLength, Class<T> rowClass,
        FieldDef[] fieldDefs) {
      super(session, fileNo, recordLength, rowClass, fieldDefs);
    }

    /** デポカラム */
    protected Column depotColumn = new Column(
      "デポ", "1-111*"
    ) {
      @Override
      public String getText(int row) {
        QuantityDepotRecord data = rows.get(row);
        return ""+data.depotNo;
      }
    };
    
    @Override
    public ArrayList<Column> createColumns() {
      ArrayList<Column> list = super.createColumns();
      list.add(depotColumn);
      return list;
    }

  }

  /**
   * Shared four, quantity, then location; getText calls toString on location, so every row's
   * location must be non-null.
   */
  static public abstract class LocationRecordFile<T extends LocationRecord,R> 
    extends QuantityRecordFile<T,R> {

    protected LocationRecordFile(Session session, int fileNo, int recordLength, Class<T> rowClass,
        FieldDef[] fieldDefs) {
      super(session, fileNo, recordLength, rowClass, fieldDefs);
    }

    /** ロケーションカラム */
    protected Column locationColumn = new Column(
      "ロケ", "1-111***"
    ) {
      @Override
      public String getText(int row) {
        LocationRecord data = rows.get(row);
        return data.location.toString();
      }
    };
    
    @Override
    public ArrayList<Column> createColumns() {
      ArrayList<Column> list = super.createColumns();
      list.add(locationColumn);
      return list;
    }

  }
  
  /**
   * Shared four, then limit, then depot, reusing the same depot column layout as DepotRecordFile.
   */
  static public abstract class DepotLimitRecordFile<T extends LimitDepotRecord,R> 
    extends LimitRecordFile<T,R> {

    protected DepotLimitRecordFile(Session session, int fileNo, int recordLength, Class<T> rowClass,
        FieldDef[] fieldDefs) {
      super(session, fileNo, recordLength, rowClass, fieldDefs);
    }

    /** デポカラム */
    protected Column depotColumn = new Column(
      "デポ", "1-111*"
    ) {
      @Override
      public String getText(int row) {
        LimitDepotRecord data = rows.get(row);
        return ""+data.depotNo;
      }
    };
    
    @Override
    public ArrayList<Column> createColumns() {
      ArrayList<Column> list = super.createColumns();
      list.add(depotColumn);
      return list;
    }

  }

}

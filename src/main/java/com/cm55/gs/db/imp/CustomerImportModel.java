/*
 * Extends the generic import data model with per-row customer-code checking and committing. After
 * setData every row is checked and has status NONE; checkCustomerCodes then classifies each row's
 * code against the customer store and earlier rows of the same data. isRowBlocked and
 * getRowMessages turn that status and a row's warning codes into a flag and readable messages.
 * commit reserves the highest valid imported code before handing checked rows to the subclass's
 * processRow.
 */
package com.cm55.gs.db.imp;

import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.customer.CustomerColumnFunc;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 顧客のインポートデータモデルの共通基底。
 * 顧客コードのチェックが含まれる。
 */
public abstract class CustomerImportModel<R extends CustomerImportModel.ImportRow<?>> extends ImportDataModel<R> {

  protected CustomerImportModel() {}

  /**
   * 行毎のチェック状態。
   * 初期値はtrue。チェックがONの場合コミットされる。
   */
  private boolean rowChecked[];

  @Override
  public void setData(String[][] aData) {
    // super.setData fills rows first; the per-row arrays are then sized to it, so they are rebuilt
    // whenever data is set.
    super.setData(aData);
    
    // rowCheckedは最初、全てTRUE
    rowChecked = new boolean[rows.length];
    for (int i =  0; i < rowChecked.length; i++) rowChecked[i] = true;
    
    rowStatus = new RowStatus[rows.length];
    for (int i = 0; i < rowStatus.length; i++) rowStatus[i] = RowStatus.NONE;
    
    // All zero until checkCustomerCodes records a duplicate's earlier row.
    duplicateLine = new int[rows.length];
    
  }

  /**
   * 行のチェックを取り出し
   */
  public boolean isRowChecked(int row) {
    return rowChecked[row];
  }
  
  /**
   * 行のチェック
   */
  public void setRowChecked(int row, boolean value) {
    rowChecked[row] = value;
  }
  
  /**
   * チェック行を数える
   */
  public int countCheckedRows() {
    int count = 0;
    for (int i =  0; i < rows.length; i++) {
      if (rowChecked[i]) count++;
    }
    return count;
  }

  /**
   * 各行の顧客コードを調べ、行のステータスを決定する。
   */
  protected void checkCustomerCodes(ProgressInfo progRoot) {
    // A null progress argument gets a throwaway ProgressInfo so the done calls below work.
    if (progRoot == null) progRoot = new ProgressInfo();

    // 顧客コードの関数が無ければ特に何もない
    if (template.lacksFunc(CustomerColumnFunc.Code.class)) {
      progRoot.done();
      return;
    }
    
    // それぞれの顧客コードに対応する行の位置が格納される
    Map<Integer,Integer> codeMap = new HashMap<>();    
    Customer.CustomerStore customerStore = (Customer.CustomerStore)session.getRelated(Customer.class);
    
    // Checks run in order: missing or non-numeric code, code already stored, code seen in an
    // earlier row, else valid. Example: codes 5, 5, 8 with 8 already stored give CODEVALID,
    // DUPLICATED with duplicateLine 0, and REGISTERED.
    for (int row = 0; row < rows.length; row++) {
      Integer code = rows[row].getIntegerByClass(CustomerColumnFunc.Code.class);
      
      if (code==null) {
        rowStatus[row] = RowStatus.NOTNUMBER;
        continue;
      }
      
      // 既にデータベースに存在しているか
      if (customerStore.findByCode(code) != null) {
        rowStatus[row] = RowStatus.REGISTERED;
        continue;
      }
      
      // 既にこの読み込みデータに存在しているか
      Integer l = codeMap.get(code);
      // Only CODEVALID rows enter codeMap, so a duplicate always points at the first valid row
      // with that code.
      if (l!= null) {
        duplicateLine[row] = l;
        rowStatus[row] = RowStatus.DUPLICATED;
        continue;
      }
      
      // 通常
      codeMap.put(code, row);
      rowStatus[row] = RowStatus.CODEVALID;
    }
    
    progRoot.done();
  }

  // 行のステータス
  private RowStatus rowStatus[];
  /**
   * Zero-based index of the earlier row; messages add one to show a line number.
   */
  private int duplicateLine[];
  
  /** 行のステータス */
  private static enum RowStatus {
    
    /** 初期状態 */
    NONE,
    
    /** 数字ではない顧客コード */
    NOTNUMBER,
        
    /** すでに登録されている顧客コード */
    REGISTERED,
    
    /** 同じファイル内で重複している顧客コード */
    DUPLICATED,

    /** 正常な顧客コード */
    CODEVALID,
  }
    
  public static class ValidationResult {
    
    public String[] getWarningLines() { return null; }
    public void setWarningLines(String[] ytomi) {
    
    }
    
    public String[] getErrorLines() { return null; }
    
    public String getError() { return null; }
    
  }
   
  
      
  @Override
  public R getRow(int row) { return super.getRow(row); }
  
  public abstract ValidationResult createValidation();

    
  /**
   * 読み込んだ1行分の情報を保持する。
   */
  public static abstract class ImportRow<M extends CustomerImportModel<?>> extends ImportDataModel.Row<M> {
    /**
     * Database ids of existing customers this row may duplicate; an empty array means no warnings.
     */
    protected Long[] warningCodes = new Long[0];

    protected ImportRow(M dataModel, int cols) {
      super(dataModel, cols);
    }

    protected boolean hasWarnings() {
      if (warningCodes.length > 0) return true;
      return false;
    }

    protected List<String> getWarnings() {
      Session session = ((CustomerImportModel<?>)getDataModel()).getSession();
      
      if (warningCodes == null) return new ArrayList<>();
      List<String> warnings = new ArrayList<>();
      
      for (int i = 0; i < warningCodes.length; i++) {
        // Each id is loaded through the session, and the line is prefixed by whether the customer
        // has a group, a person, or neither.
        Customer customer = (Customer)session.getById(warningCodes[i]);
        Location location = customer.getArea();
        
        StringBuilder buf = new StringBuilder();
        buf.append("重複可能性　");
        
        if (customer.getGroup() != null) {
          buf.append("グループ：");
        } else if (customer.getPerson() != null) {
          buf.append("個人：");
        } else {
          buf.append("不明：");
        }
        buf.append(customer.getName()+"("+customer.cst_code+")　　");
        
        if (location != null) {
          buf.append(location.getFullAddress());
        }
        warnings.add(buf.toString());
      }
      return warnings;
    }
  }

  public boolean isRowBlocked(int row) {
    // A row is blocked when it has warnings or its status is anything other than NONE or
    // CODEVALID.
    if (rows[row].hasWarnings()) return true;
    switch (rowStatus[row]) {
      case NONE:
      case CODEVALID: return false;
      default: return true;
    }
  }
    
  
  public List<String> getRowMessages(int row) {
    // Warnings come first, followed by at most one status message.
    List<String> list = rows[row].getWarnings();
    
    switch (rowStatus[row]) {
      
      case NONE: 
      case CODEVALID: break;
        
      case NOTNUMBER:
        list.add("顧客コードがないか、番号ではありません。");
        break;
        
      case REGISTERED:
        list.add("この顧客コードは既に登録済みです。");
        break;
        
      case DUPLICATED : 
        list.add("この顧客コードは "+(duplicateLine[row] + 1)+" 行目と同じです");
        break;
        
      default: assert(false);
    }
    return list;
  }

  public void commit(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();  

    // The child counter's total is the checked-row count, and each processed row increments it
    // once.
    var counter = progRoot.addChild(null, countCheckedRows());
        
    // チェックされた正常な顧客コードの最大値を求める。
    Integer maxCode = null;
    // Only checked CODEVALID rows count; e.g. checked valid codes 3 and 7 plus an unchecked 9 give
    // 7, which reaches reserveCodes before any row is processed.
    for (int r = 0; r < rows.length; r++) {
      if (!isRowChecked(r)) continue;
      if (rowStatus[r] != RowStatus.CODEVALID) continue;
      
      Integer code = rows[r].getIntegerByClass(CustomerColumnFunc.Code.class);
      assert(code != null);
      
      if (maxCode == null) maxCode = code;
      else maxCode = Math.max(maxCode, code);
    }
    
    // 最大値があれば、顧客ストアの最大コードに反映
    if (maxCode != null) {
      Customer.CustomerStore store = (Customer.CustomerStore)session.getRelated(Customer.class);
      store.reserveCodes(maxCode);
    }
    
    // First pass handles checked rows with status NONE or CODEVALID; the continue inside the
    // switch continues the row loop.
    for (int r = 0; r < rows.length; r++) {
      if (!isRowChecked(r)) continue;
      switch (rowStatus[r]) {
        case NONE:
        case CODEVALID: 
          counter.inc();
          processRow(rows[r]);
          continue;
      }
    }
    
    // Second pass processes the remaining checked rows, those with any other status, after all
    // valid rows.
    for (int r = 0; r < rows.length; r++) {
      if (!isRowChecked(r)) continue;
      switch (rowStatus[r]) {
        case NONE:
        case CODEVALID: 
          break;
        default:
          counter.inc();
          processRow(rows[r]);
          continue;
      }
    }
    
    progRoot.done();
  }
  
  protected abstract void processRow(R customerRow);
  
}

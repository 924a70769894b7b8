/*
 * Holds a grid of imported text cells and lets an optional ImportTemplate map display columns to
 * physical cell columns and to column functions. setData copies the raw rows into Row objects that
 * the subclass builds, padding every row to a common width. Row accessors then read cells through
 * the template, and prefer values stored by setStringValue over raw cells. Setting a template
 * registers templateEvent on it; template changes, setTemplate and refresh are passed on to this
 * bus's listeners as ChangeEvent, after the onColumnsChanged hook runs where it is called. Most
 * template-based accessors need both setData and setTemplate to have been called.
 */
package com.cm55.gs.db.imp;

import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;
import com.cm55.util.furigana.HankakuConverter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class ImportDataModel<R extends ImportDataModel.Row<?>> extends EventBus {

  private static final Logger logger = LoggerFactory.getLogger(ImportDataModel.class);

  /** データベースセッション */
  protected Session session;

  /** インポート元ファイル */
  protected File file;

  /** テーブルデータ */
  protected R[] rows;

  /** データをそのまま元とした列数 */
  protected int columnCount;

  /** インポートテンプレート */
  protected ImportTemplate template;

  /**
   * Extra columns added after the widest raw row; setData adds this to the width, so rows gain
   * columns with no source data, and those cells start as null.
   */
  protected int extraColumnCount = 0;
  
  /**
   * ファイルから読み取った生データをそのまま設定する。
   * <p>
   * [0][0]成分は左上である。[行Y][列X]の順に配置されているので注意。
   * <p>
   * 列数が行によっては異なっていてもよい。行の途中である列までデータがない場合が生じる
   */
  public void setData(String[][] aData) {
    // Null input clears the rows, so hasData returns false, and getRowCount must not be called
    // until new data is set.
    if (aData == null) {
      this.rows = null;
      columnCount = 0;
      return;
    }
    if (logger.isTraceEnabled()) {
      logger.trace("ImportDataModel");
      for (String[] cells : aData) {
        StringBuilder buf = new StringBuilder();
        for (String cell:cells) {
          if (buf.length() > 0) buf.append(", ");
          buf.append(cell);
        }
        logger.trace("  " + buf.toString());
      }
    }
    int rowCount = aData.length;

    // aRowsすべてのうち最大列数を得る
    columnCount = 0;
    for (String[] aRow : aData) {
      // The width is the longest row of this data, so ragged input is allowed: rows of 3 and 5
      // cells with extraColumnCount 2 give 5 and then 7, whatever a previous file gave.
      columnCount = Math.max(aRow.length, columnCount);
    }
    columnCount += extraColumnCount;

    // The subclass creates the array because a generic R[] cannot be built here; every row is then
    // given exactly columnCount cells.
    rows = createRows(rowCount);
    for (int y = 0; y < rowCount; y++) {

      R outRow = createRow(columnCount);
      rows[y] = outRow;
      String[] inRow = aData[y];

      for (int x = 0; x < columnCount; x++) {
        // Cells past the end of a shorter input row are set to null; for example, a 3-cell row in
        // a 7-column model gets null at indexes 3 to 6.
        if (x < inRow.length) {
          outRow.cells[x] = inRow[x];
        } else {
          outRow.cells[x] = null;
        }
      }
    }
  }

  public boolean hasData() {
    if (rows == null) return false;
    return true;
  }

  public boolean hasTemplate() {
    if (template == null) return false;
    return true;
  }

  public void setSession(Session session) {
    this.session = session;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public Session getSession() {
    return session;
  }

  public File getFile() {
    return file;
  }

  /**
   * Requires rows set by setData; rows is null before that and after setData(null).
   */
  public int getRowCount() {
    return rows.length;
  }

  public int getColumnCount() {
    return columnCount;
  }

  /**
   * With a template, the template's visible column count replaces the raw width, so display
   * indexes elsewhere refer to visible template columns.
   */
  public int getDisplayColumnCount() {
    if (template == null) return columnCount;
    return template.getVisibleColumnCount();
  }

  public R getRow(int y) {
    return rows[y];
  }

  public abstract String getTypeName();

  public String getSubtitle() {
    return null;
  }

  public abstract void parseInto(ProgressInfo progress);

  protected abstract R[] createRows(int count);

  protected abstract R createRow(int count);

  /**
   * One imported line: raw cells sized to the model's columnCount, plus optional override values
   * keyed by physical column index, which take precedence over raw cells in the text accessors.
   */
  public static abstract class Row<M extends ImportDataModel<?>> {

    /** データモデル */
    protected M dataModel;

    /** 元のセルデータ (列数分) */
    protected String[] cells;

    /** インポート設定で上書きする値 */
    protected Map<Integer, String> overrideValues;

    protected Row(M dataModel, int cols) {
      this.dataModel = dataModel;
      this.cells = new String[cols];
    }

    public M getDataModel() {
      return dataModel;
    }

    /**
     * セルから表示用データを所得する。
     * <p>
     * デフォルト実装はいわゆる文字列を返す、すなわちセルの「生値」をそのまま返す。
     * <p>
     * 数値等の表示形式を整えたいときはオーバーライドしてもよい。
     * <p>
     * インポートテンプレートによるセルの変更が行われているときはそれに従う。 また、上書きセルの設定が行われている場合は、それを優先する。。
     * 
     * @param x 表示列インデックス
     */
    public String getCellText(int x) {
      // Display index x becomes a physical cell index: x itself without a template, otherwise the
      // physical column of the x-th visible template column, so a visible column 0 mapped to
      // physical 4 reads cells[4].
      int physicalCol;
      ImportTemplate template = dataModel.getTemplate();
      if (template == null) {
        physicalCol = x;
      } else {
        physicalCol = template.getVisibleColumn(x).getPhysicalColumn();
      }

      String value;
      // An override for that physical column wins even when it holds null; a null value becomes
      // the empty string, so display code never receives null.
      if (overrideValues != null && overrideValues.containsKey(physicalCol)) {
        value = overrideValues.get(physicalCol);
      } else {
        value = cells[physicalCol];
      }
      if (value == null) value = "";
      return value;
    }

    public boolean hasValueFor(Class<? extends ColumnFunc> columnFunc) {

      // Reads dataModel.template directly, so a template must be set; only the raw cell is tested
      // and overrides are not consulted, and a cell that StringUtil.blankToNull turns into null
      // counts as having no value.
      ImportTemplate.VirtualColumn virtualColumn = dataModel.template.findUniqueColumn(columnFunc);

      if (virtualColumn == null) return false;
      int physicalCol = virtualColumn.getPhysicalColumn();
      if (StringUtil.blankToNull(cells[physicalCol]) != null) return true;

      return false;
    }

    /**
     * 文字列値を取得する。
     * 
     * @param columnFunc カラム機能
     * @return 文字列値
     */
    public String getStringValue(ColumnFunc columnFunc) {

      // Looks up the column by a ColumnFunc instance, whereas getStringValueByClass searches by
      // class through findUniqueColumn; if no column matches, the result is null.
      ImportTemplate.VirtualColumn virtualColumn = dataModel.template.findColumnOf(columnFunc);
      if (virtualColumn == null) return null;

      int physicalCol = virtualColumn.getPhysicalColumn();

      String value;

      if (logger.isTraceEnabled()) logger.trace("getStringValue " + columnFunc);

      if (overrideValues != null && overrideValues.containsKey(physicalCol)) {
        value = overrideValues.get(physicalCol);
        if (logger.isTraceEnabled()) logger.trace("Got from setMap:" + value);
      } else {
        value = cells[physicalCol];
        if (logger.isTraceEnabled()) logger.trace("Got from rawData:" + value);
      }
      // Override values and raw cells are cleaned the same way: each passes through
      // StringUtil.blankToNull and then StringUtil.trim.
      return StringUtil.trim(StringUtil.blankToNull(value));
    }

    public String getStringValueByClass(Class<? extends ColumnFunc> funcClass) {

      ImportTemplate.VirtualColumn virtualColumn = dataModel.template.findUniqueColumn(funcClass);
      if (virtualColumn == null) {
        return null;
      }
      int physicalCol = virtualColumn.getPhysicalColumn();

      String value;

      if (logger.isTraceEnabled()) logger.trace("getStringValue " + funcClass);

      if (overrideValues != null && overrideValues.containsKey(physicalCol)) {
        value = overrideValues.get(physicalCol);
        if (logger.isTraceEnabled()) logger.trace("Got from setMap:" + value);
      } else {
        value = cells[physicalCol];
        if (logger.isTraceEnabled()) logger.trace("Got from rawData:" + value);
      }
      return StringUtil.trim(StringUtil.blankToNull(value));
    }

    public void setStringValue(Class<? extends ColumnFunc> func, String data) {
      if (logger.isTraceEnabled())
        logger.trace("setStringValue " + func.getClass() + ", " + data);

      // The column must exist (asserted). The value is stored per physical column, so every
      // accessor that reads that column sees it, getCellText included, while cells itself stays
      // unchanged.
      ImportTemplate.VirtualColumn virtualColumn = dataModel.template.findUniqueColumn(func);
      assert virtualColumn != null;

      int physicalCol = virtualColumn.getPhysicalColumn();
      if (overrideValues == null) {
        // The map is created only on the first override; rows that are never overridden keep it
        // null, which the readers check for.
        overrideValues = new HashMap<>();
      }
      overrideValues.put(physicalCol, data);

      if (logger.isTraceEnabled()) logger.trace("set to " + physicalCol);
    }

    public Integer getInteger(ColumnFunc columnFunc) {
      String data = getStringValue(columnFunc);
      if (data == null) return null;
      // The text is trimmed, passed through HankakuConverter.convert and stripped of commas before
      // parsing, so grouping separators do not block the parse; any parse failure returns null
      // instead of throwing.
      data = StringUtil.removeChar(HankakuConverter.convert(StringUtil.trim(data)), ',');
      try {
        return Integer.parseInt(data);
      } catch (Exception e) {
        return null;
      }
    }

    public Integer getIntegerByClass(Class<? extends ColumnFunc> func) {
      String data = getStringValueByClass(func);
      if (data == null) return null;
      data = StringUtil.removeChar(HankakuConverter.convert(StringUtil.trim(data)), ',');
      try {
        return Integer.parseInt(data);
      } catch (Exception e) {
        return null;
      }
    }

    /**
     * Cleans the text the same way as getInteger, then parses it with Double.parseDouble.
     */
    public Double getDouble(ColumnFunc columnFunc) {
      String data = getStringValue(columnFunc);
      if (data == null) return null;
      data = StringUtil.removeChar(HankakuConverter.convert(StringUtil.trim(data)), ',');
      try {
        return Double.parseDouble(data);
      } catch (Exception e) {
        return null;
      }
    }

    public Double getDoubleByClass(Class<? extends ColumnFunc> funcClass) {
      String data = getStringValueByClass(funcClass);
      if (data == null) return null;
      data = StringUtil.removeChar(HankakuConverter.convert(StringUtil.trim(data)), ',');
      try {
        return Double.parseDouble(data);
      } catch (Exception e) {
        return null;
      }
    }

    public Double getDoubleTrimmed(ColumnFunc columnFunc) {

      String data = getStringValue(columnFunc);
      if (data == null) return null;
      data = StringUtil.removeChar(HankakuConverter.convert(StringUtil.trim(data)), ',');
      // Text that is empty after cleanup returns null before charAt is reached; a leading
      // backslash is then dropped and the rest trimmed again, so an amount prefixed by a backslash
      // parses as its number.
      if (data.length() == 0) return null;
      if (data.charAt(0) == '\\') data = StringUtil.trim(data.substring(1));

      try {
        return Double.parseDouble(data);
      } catch (Exception e) {
        return null;
      }
    }

    public Double getDoubleTrimmedByClass(Class<? extends ColumnFunc> funcClass) {
      String data = getStringValueByClass(funcClass);
      if (data == null) return null;
      data = StringUtil.removeChar(HankakuConverter.convert(StringUtil.trim(data)), ',');
      if (data.length() == 0) return null;
      if (data.charAt(0) == '\\') data = StringUtil.trim(data.substring(1));

      try {
        return Double.parseDouble(data);
      } catch (Exception e) {
        return null;
      }
    }
  }

  /**
   * この変更を通知するリスナーに与えるオブジェクト
   */
  public static class ChangeEvent {

    /** カラムが変更になった場合にtrue */
    public boolean columnsChanged;

    /** コンストラクタ。 */
    public ChangeEvent(boolean columnsChanged) {
      this.columnsChanged = columnsChanged;
    }
  }

  public ImportTemplate getTemplate() {
    return template;
  }

  public void setTemplate(ImportTemplate newTemplate) {

    if (template != null) {
      template.unregisterHandler(ImportTemplate.ChangeEvent.class, this);
    }

    this.template = newTemplate;
    // Removing the template still notifies listeners with columnsChanged true, since display
    // columns go back to raw indexes.
    if (newTemplate == null) {
      fireChanged(true);
      return;
    }

    // テンプレートについている変更リスナでこのモデルの変更通知をするようにする。
    template.setColumnCount(columnCount);
    template.registerHandler(ImportTemplate.ChangeEvent.class, this, "templateEvent");

    // The subclass hook runs before listeners are notified, so they are told after any work the
    // hook does.
    onColumnsChanged();
    fireChanged(true);
  }

  @EventHandler
  public void templateEvent(ImportTemplate.ChangeEvent e) {
    if (logger.isTraceEnabled())
      logger.trace("templateEvent " + e);
    // Layout changes are only passed on; function changes first run onColumnsChanged; name changes
    // return without notifying. Every event passed on reports columnsChanged true.
    if (e instanceof ImportTemplate.LayoutChangedEvent) {
      // レイアウト変更は通知のみ
    } else if (e instanceof ImportTemplate.FuncsChangedEvent){
      ImportTemplate.FuncsChangedEvent funcsEvent = (ImportTemplate.FuncsChangedEvent)e;
      onColumnsChanged();
    } else if (e instanceof ImportTemplate.NameChangedEvent){
      return; 
    } else {
      assert false;
    }
    fireChanged(true);
  }

  protected void onColumnsChanged() {
  }

  /**
   * この変更イベントをリスナーに配信する。
   * 
   * @param columnsChanged カラムが変更になった場合はtrue
   */
  protected void fireChanged(boolean columnsChanged) {
    dispatch(new ChangeEvent(columnsChanged));
  }

  /**
   * 列のタイトルを所得する
   * <p>
   * テンプレートが設定されている場合は、テンプレートに従う
   * 
   * @param ctx インポートコンテキスト
   * @param displayIndex 表示列インデックス
   * @return 列のタイトル
   */
  public String getDisplayTitle(ImportContext ctx, int displayIndex) {

    // Without a template, titles are 1-based raw column numbers; for example, index 2 gives "3".
    if (template == null) return (displayIndex + 1) + "";

    ImportTemplate.VirtualColumn column = template.getVisibleColumn(displayIndex);

    if (logger.isTraceEnabled())
      logger.trace("getDisplayTitle " + displayIndex + ", " + column);

    StringBuilder buf = new StringBuilder();
    for (ColumnFunc func : column.getFuncArray()) {
      if (buf.length() > 0) buf.append("、");
      buf.append(func.getName(ctx));
    }

    // The title is the column label, a full-width colon, then the names of the column's functions
    // joined by the ideographic comma; label A with functions X and Y gives A：X、Y.
    return column.getColumnLabel() + "：" + buf;
  }

  public int getColumnWidth(int display) {
    // -1 means there is no template-defined width.
    if (template == null) return -1;
    return template.getVisibleColumn(display).getWidth();
  }
  
  public int getColumnShift(int display) {
    if (template == null) return 0;
    ColumnFunc[] colFuncs = template.getVisibleColumn(display).getFuncArray();
    if (colFuncs.length == 0) return 0;
    // Only the first function's shift is used; a column with no functions reports 0.
    return colFuncs[0].shift;
  }
  
  public void setColumnWidth(int display, int width) {
    if (template == null) return;
    template.getVisibleColumn(display).setWidth(width);
  }

  /**
   * データの表示に影響のある項目が変更されたとき
   */
  public void refresh() {
    onColumnsChanged();
    // Unlike template changes, refresh reports columnsChanged false: the column set stays the
    // same, but displayed values may differ.
    fireChanged(false);
  }
  
  public boolean hasValueInAnyRow(Class<? extends ColumnFunc> columnFunc) {
    // Needs both rows and a template to be set; stops at the first row whose raw cell for the
    // function's column is not blank.
    for (Row<?> row: rows) {
      if (row.hasValueFor(columnFunc)) return true;
    }
    return false;
  }
}

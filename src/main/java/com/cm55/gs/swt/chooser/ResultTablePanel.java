/*
 * Result table of an extraction window. It shows the ids that satisfy every condition of a
 * ConditionItemList, one row per id: first the fixed columns a subclass puts into `columns`,
 * then one column per displayed condition item that holds values (MapItem), so the value each
 * item found for an id can be read beside it. The table is rebuilt whenever the list reports a
 * change of its result or its display. A row selection reaches onRowSelected with the row's id.
 * The results can be copied to a clip frame, printed, or handed out with the extra columns for an
 * export.
 */
package com.cm55.gs.swt.chooser;

import com.cm55.grid.Layouts;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Label2;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.clip.RecordClipFrame;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 抽出結果テーブル
 */
public class ResultTablePanel extends BasePanel {

  /** 結果表の列定義 */
  public static abstract class ColumnDef {
    /**
     * shift is passed unchanged both as the grid alignment and as the print column's third
     * argument, so 0, 1 and 2 mean the same in both places.
     */
    private final String name;
    private final int width;
    private final int shift;

    /**
     * @param name 列名
     * @param width 列幅（ドット）
     * @param shift 0:左寄せ、1:中央、2:右寄せ
     */
    public ColumnDef(String name, int width, int shift) {
      this.name = name;
      this.width = width;
      this.shift = shift;
    }

    public String getName() { return name; }
    public int getWidth() { return width; }
    public int getShift() { return shift; }

    /** 表示文字列 */
    public abstract String formatCell(Long id);

    /** 出力値 */
    public Object getValue(Long id) {
      // By default the output value is the formatted text itself; subclasses can return a typed
      // value instead.
      return formatCell(id);
    }
  }

  /** 抽出値を表示する列。アイテムの見つけた値を示す */
  private static class ItemColumn extends ColumnDef {
    private final ConditionItemList.MapItem<?, ?> item;
    ItemColumn(ConditionItemList.MapItem<?, ?> item) {
      // Every extracted-value column is 80 dots wide and right-aligned (shift 2).
      super(item.getName(), 80, 2);
      this.item = item;
    }
    @Override
    public String formatCell(Long id) {
      // The cell shows the value this item found for the id.
      return item.getValueText(id);
    }
  }

  /** 固定列。サブクラスが設定する */
  protected ColumnDef[] columns = new ColumnDef[0];

  @Bound public Grid resultGrid;
  @Bound public Label2 countLabel;

  private ConditionItemList extractor;

  /** 表示中の結果ID */
  private Long[] ids = new Long[0];

  /** 表示中の抽出値列 */
  private ColumnDef[] extraColumns = new ColumnDef[0];

  public ResultTablePanel() {
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null,
      new FieldItem("resultGrid", Grid.class),
      new LabelItem("countLabel", "")));
  }

  @Override
  protected void initialize() {
    resultGrid.setRowSelect(true);
    resultGrid.addListener(GridSelectionEvent.class, this, "gridSelected");
    rebuild();
  }

  /** 抽出条件リストを設定する */
  public void setExtractor(ConditionItemList extractor) {
    // Unregisters from the previous list so its events no longer rebuild this table.
    if (this.extractor != null) this.extractor.removeListener(ConditionItemList.ItemEvent.class, this);
    this.extractor = extractor;
    extractor.addListener(ConditionItemList.ItemEvent.class, this, "itemChanged");
    rebuild();
  }

  @EventHandler
  public void itemChanged(ConditionItemList.ItemEvent e) {
    // Other kinds of change leave the table as it is.
    if (e.resultChanged || e.displayChanged) rebuild();
  }

  private void rebuild() {
    // Before initialize the grid is still null; a list set earlier is shown when initialize calls
    // rebuild.
    if (resultGrid == null || extractor == null) return;
    ids = extractor.getValidIds();
    Comparator<Long> comparator = createComparator();
    // The subclass order applies only while no condition is marked sortable; otherwise the ids
    // stay in the order the list returned.
    if (comparator != null && !anySortable()) {
      // Sorts a copy, so the array the list returned is left untouched.
      ids = ids.clone();
      Arrays.sort(ids, comparator);
    }
    List<ColumnDef> extras = new ArrayList<>();
    for (ConditionItemList.Item<?> item: extractor.getDisplayedItems()) {
      // Only displayed items that hold values and are valid get a column; any other displayed item
      // adds none.
      if (item instanceof ConditionItemList.MapItem && item.isValid())
        extras.add(new ItemColumn((ConditionItemList.MapItem<?, ?>)item));
    }
    extraColumns = extras.toArray(new ColumnDef[0]);

    List<GridControl.Column> gridColumns = new ArrayList<>();
    // Fixed columns come first, then the extracted-value columns, the same order print uses.
    for (ColumnDef def: columns) gridColumns.add(gridColumn(def));
    for (ColumnDef def: extraColumns) gridColumns.add(gridColumn(def));
    resultGrid.setColumns(gridColumns.toArray(new GridControl.Column[0]));
    resultGrid.setRowCount(ids.length);
    countLabel.setText(ids.length + "件");
  }

  private boolean anySortable() {
    for (ConditionItemList.Item<?> item: extractor.getItems()) if (item.isSortable()) return true;
    return false;
  }

  private GridControl.Column gridColumn(final ColumnDef def) {
    // The width in dots becomes a sample string of zeros at 7 dots each, with a minimum of 2:
    // width 80 gives 11 zeros, width 10 gives 2.
    char[] width = new char[Math.max(2, def.getWidth() / 7)];
    Arrays.fill(width, '0');
    return new GridControl.Column(def.getName(), new String(width)) {
      @Override
      protected String getText(int row) {
        // Guards rows the grid may ask for beyond the current ids.
        if (row >= ids.length) return null;
        return def.formatCell(ids[row]);
      }
      @Override
      protected int getAlignment(int row) {
        return def.getShift();
      }
    };
  }

  @EventHandler
  public void gridSelected(GridSelectionEvent e) {
    // A row outside the ids, such as -1 for no selection, reports null.
    if (e.row < 0 || e.row >= ids.length) onRowSelected(null);
    else onRowSelected(ids[e.row]);
  }

  /** 行が選択された。選択が無くなればnull */
  protected void onRowSelected(Long id) {
  }

  /** 並べ替え条件が無い時の結果の並び。nullなら条件リストの順 */
  protected Comparator<Long> createComparator() {
    // Returning null leaves the ids in the order the list gave them.
    return null;
  }

  /** 指定IDの行を選択する */
  public void selectById(Long id) {
    for (int i = 0; i < ids.length; i++) {
      // An id not in the result, or a null id, selects nothing and leaves the selection as it was.
      if (ids[i].equals(id)) {
        resultGrid.selectRow(i);
        return;
      }
    }
  }

  /** 結果のID。結果が無ければnull */
  public Long[] getResultIds() {
    // An empty result gives null rather than an empty array; otherwise callers get a copy they may
    // change.
    if (ids.length == 0) return null;
    return ids.clone();
  }

  /** 抽出値を表示している列 */
  public ColumnDef[] getExtraColumns() {
    return extraColumns.clone();
  }

  /** 結果をクリップへ追加する */
  public void copyResults(RecordClipFrame<?, ?> clip) {
    if (ids.length == 0) {
      MessageDialogs.showWarning(getShell(), "データがありません");
      return;
    }
    // Every id in the result is added in display order.
    clip.addRecords(session, ids);
  }

  /** 結果を印刷する */
  public void print() {
    if (ids.length == 0) {
      MessageDialogs.showWarning(getShell(), "データがありません");
      return;
    }
    List<ColumnDef> defs = new ArrayList<>(Arrays.asList(columns));
    defs.addAll(Arrays.asList(extraColumns));
    Table2 table = new Table2();
    List<Column> cols = new ArrayList<>();
    // The print column takes the dot width negated, together with the same shift as the grid.
    for (ColumnDef def: defs) cols.add(new Column(def.getName(), -def.getWidth(), def.getShift()));
    table.setColumns(cols.toArray(new Column[0]));
    for (Long id: ids) {
      Row row = table.addRow();
      // Cells get the formatted text, not getValue, so printouts match the screen.
      for (ColumnDef def: defs) row.addCell().setObject(def.formatCell(id));
    }
    PrintDialogs.printTables(getShell(), "抽出結果", new Table2[] { table });
  }
}

/*
 * Drives the customer item table. It keeps the ids of the rows shown, supplies cell text through a
 * column array, chooses a person or group icon for the first column, and offers edit and, in
 * editor mode, remove actions. setItemArray must run before any cell is read, because getCellText
 * and getCellImage both index the id array by row. The anonymous column source stores its layout
 * id under a settings key. In editor mode it turns a column sort into a reorder of the current
 * node's items.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.gui.varcol.CustomerColumnSource;
import com.cm55.gs.gui.varcol.CustomerVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.gui.varcol.VarColumnBase;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.ActionList;
import com.cm55.gs.swt.classtree.ItemTablePanel;
import com.cm55.gs.swt.customer.CustomerSelector;
import com.cm55.util.ArrayUtil;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.graphics.Image;

/**
 * 顧客明細を代行する
 *
 */
public class CustomerItemDelegate extends ItemTablePanel.ItemDelegate {

  /**
   * Opens the customer editor for the row's customer and then redraws that row.
   */
  protected class EditCustomerAction
  extends EditItemAction<Customer> {
    @Override
    protected String getEditText(Customer customer) {
      return "顧客編集：" + customer.getName();
    }

    public void run() {

      if (editTarget == null) return;
      CustomerSelector.openCustomerEditor(panel.getShell(), panel.getSession(), editTarget, true);

      // clickedRow is checked against the current items, so a row index past the end is not
      // refreshed.
      if (clickedRow < items.length) {
        panel.refresh(clickedRow);
      }
    }
  }

  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(CustomerItemDelegate.class);

  /**
   * The default columns in display order are name, code, zip code and two address lines. Both the
   * column source and the lazily built column array use this list.
   */
  private static final Class<VarColumn<?, ?>>[] columnClasses = (Class<VarColumn<?, ?>>[]) new Class<?>[] {
          CustomerVarColumn.Name.class,
          CustomerVarColumn.Code.class,
          CustomerVarColumn.ZipCode.class,
          CustomerVarColumn.Address1.class,
          CustomerVarColumn.Address2.class,
  };

  public CustomerItemDelegate() {
    if (log.isTraceEnabled()) log.trace("ItemDelegate creation!");
  }

  /** 顧客ID列  */
  private Long[] itemIds;

  /**
   * 列リスト
   */
  private VarColumnBase columnSet = new CustomerColumnSource() {
    @Override
    public VarColumn<?, ?>[] getColumns() {
      return VarColumn.createColumns(columnClasses);
    }

    // The key is this class's fully qualified name followed by varColArray, so every delegate
    // instance shares one stored setting.
    private String settingsKey = CustomerItemDelegate.class.getName() + "varColArray";

    @Override
    public Long getId() {
      Object o = SettingsStore.getByKey(session, settingsKey);
      // Anything stored under the key that is not a Long, including no entry at all, reads as
      // null.
      if (o instanceof Long) return (Long)o;
      return null;
    }

    @Override
    public void setId(Long value) {
      SettingsStore.putByKey(session, settingsKey, value);
    }

    @Override
    public boolean isSortable(ProgressInfo progRoot, VarColumn<?, ?>[] column) {
      // A null progress is replaced with a new one so that done can be called on both return
      // paths.
      if (progRoot == null) progRoot = new ProgressInfo();

      // エディタモードでないとソートリセットしない
      if (!panel.isEditorMode()) {
        // Outside editor mode the sort is refused with false.
        progRoot.done();
        return false;
      }

      // Sorts a copy, so itemIds keeps its current order until the tree itself reorders the items.
      Long[] sorted = ArrayUtil.copyArray(itemIds);
      sortIds(progRoot, column, sorted);

      ClassTree.Node node = panel.getCurrentNode();

      // The reorder runs later through invokeLater, on the node and sorted ids captured now. It
      // therefore targets the node that was current when sorting started.
      MessageDialogs.invokeLater(new Runnable() {
        public void run() {
          node.getClassTree().reorderItems(node, sorted);
        }
      });

      progRoot.done();
      return true;
    }

  };


  private VarColArray columnArray;

  @Override
  public VarColumnBase getColumnSet() {

    // 現在のセッションを、今回フェッチするカラムセットに設定
    columnSet.setSession(panel.getSession());
    return columnSet;
  }

  /** 変更された時 */
  @Override
  public void setColumns(VarColArray value) {

    // 自身が保持する
    columnArray = value;
  }

  private VarColArray getOrCreateColumnArray() {
    // A default array is built from columnClasses only when setColumns has not supplied one.
    if (columnArray == null) {
      columnArray = new VarColArray(VarColumn.createColumns(columnClasses));
    }
    return columnArray;
  }

  @Override
  public void setItemArray(ClassTree.Item[] items) {

    if (log.isTraceEnabled()) log.trace("setItemArray " + items.length);
    // The base class receives the items first, and the id array is then derived from the same
    // array.
    super.setItemArray(items);

    // 顧客ID列
    itemIds = new Converter<ClassTree.Item,Long>(Long.class) {
      @Override
      public Long convert(ClassTree.Item item) {
        // Maps each item to its id in the same order, so itemIds[row] is the customer on that row.
        return item.id;
      }
    }.toTypedArray(items);
  }

  @Override
  public void resetColumns() {

    if (log.isTraceEnabled()) log.trace("createTableColumns");

    // 列定義を獲得し
    VarColArray goodsCols = getOrCreateColumnArray();

    // 全ての列を作成する
    for (VarColumn gc: goodsCols) addColumn(gc.getTitle(), gc.getWidth(), gc.getAlignment().ordinal());

  }

  /**
   * 指定行・列の項目文字列を取得する。
   * @param row 行
   * @param column 列のインデックス
   * @param duplicated 重複である
   * @return 項目文字列
   */
  @Override
  public String getCellText(int row, int column, boolean duplicated) {

    if (log.isTraceEnabled()) log.trace("setColumnText " + row + "," + column + "," + duplicated);

    // Every cell reads from the same array. Its session is set once, on first use, from the panel.
    VarColArray array = getOrCreateColumnArray();

    if (log.isTraceEnabled()) log.trace("getColumnText " + array + "," + array.getSession());

    // まだセッション情報を設定していないなら設定する
    if (array.getSession() == null) {
      array.setSession(panel.getSession());
    }

    // その行・列の項目文字列を返す
    return array.getString(itemIds[row], column);

  }

  @Override
  public Image getCellImage(int row, int column, boolean dup) {

    // 先頭列のみアイコンを表示する
    if (column != 0) return null;

    // この行の顧客を取得する
    Customer customer = (Customer) panel.getSession().getById(itemIds[row]);

    // 重複の場合は赤しかない
    if (dup) {

      // グループ所属ならグループアイコン
      if (customer.getGroup() != null) {
        // Duplicate rows use the red icons. A duplicated customer in a group gets
        // personGroupRedIcon, and one outside any group gets personRedIcon.
        return Icons.personGroupRedIcon;
      }

      // グループに入っていないなら個人アイコン
      return Icons.personRedIcon;
    }

    // 重複ではない
    // グループ所属ならグループアイコン
    if (customer.getGroup() != null) {
      // For non-duplicate rows, group membership picks the group icon, otherwise the plain person
      // icon.
      return Icons.personGroupIcon;
    }
    return Icons.personIcon;
  }

  @Override
  public ActionList createTableBinder() {

    // エディターモードなら削除操作を加える
    if (panel.isEditorMode()) {
      // Remove is offered only in editor mode, while edit is offered in both modes.
      return new ActionList(new Object[] {
          new EditCustomerAction(),
          new RemoveItemAction()
          });
    } else {
      return new ActionList(new Object[] {
          new EditCustomerAction()
          });
    }
  }

}

/*
 * Shows the rows of a RecordFile in a grid and lets the user accept them into the system or close
 * without accepting. DataLoadDialog sets the panel's title and data source. Then getResult calls
 * panel.init, and the panel's initialize reads both values to build the grid columns, the row
 * count and the status summary. The accept button runs acceptData. It checks the valid row count,
 * asks for confirmation, checks getHeader for an error message, stores getFooter's value as the
 * result and clears the data source. A null data source then means nothing is pending, so
 * acceptData and canClose return true without prompting.
 */
package com.cm55.gs.swt.pot;

import com.cm55.grid.DialogMode;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.db.goods.Goods;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class DataLoadPanel<T> extends BasePanel {

  /**
   * Caption for the group box; DataLoadDialog must set it before the panel is initialized.
   */
  protected String title;

  /**
   * Supplies rows, columns and the accept logic; set to null after a successful accept, which
   * later checks treat as "already accepted".
   */
  protected RecordFile<? extends PotRecord, T> dataSource;

  @Bound
  public Group group;

  @Bound
  public Grid dataGrid;

  @Bound
  public Label statusLabel;

  /**
   * Holds getFooter's value after a successful accept; stays null if the user cancels or
   * acceptance fails.
   */
  protected T result;

  public DataLoadPanel() {
    // The strings "group", "dataGrid" and "statusLabel" match the @Bound field names, and
    // "offProcessed" matches the handler method below.
    panelItem = new FormItem(this,
        new ColumnLayout(null,
            new LabeledItem("group", "読込データ", new ColumnLayout(null,
                new FieldItem("dataGrid", Grid.class),
                new ActionItem(new ButtonItem(null, "処理済ﾌﾗｸﾞOFF", "offProcessed"))
                )),
                new LabeledItem(null, "", new SpacerItem("statusLabel", ""))//メッセージ行
        ));
  }

  @Override protected void initialize() {
    group.setText(title);
    dataGrid.setRowSelect(true);
    // Columns come from the data source, so each RecordFile subclass decides what the grid shows.
    dataGrid.setColumns(dataSource.createColumns().toArray(new Column[0]));
    // Only the row count is given; cell text is pulled per row through each Column's getText.
    dataGrid.setRowCount(dataSource.getRowCount());
    dataGrid.addListener(GridEvents.GridSelectionEvent.class,  this, "dataSelection");
    statusLabel.setText(dataSource.summarize());
  }

  @EventHandler public void offProcessed(SelectionEvent e) {
    boolean yes = MessageDialogs.askConfirm(getShell(), "すべての処理済フラグをOFF状態にします");
    if (!yes) return;
    dataSource.clearProcessed();
    // Redraw so the processed column shows the cleared flags.
    dataGrid.redraw();
  }

  @EventHandler public void dataSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means no row is selected, so there is nothing to look up.
    if (e.row < 0) return;
    PotRecord dataRow = dataSource.getRow(e.row);
    if (dataRow.goods == null) return;
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    goodsStore.select(null, dataRow.goods);
  }

  protected boolean acceptData() {
    // Already accepted, or no source given, so there is nothing left to do.
    if (dataSource == null) return true;

    try {
      int rowCount = dataSource.getRowCount();
      int validCount = dataSource.countValid();
      if (validCount == 0) {
        MessageDialogs.showError(getShell(), "有効データがありません");
        return false;
      }
      String warning = "";
      // Example: 10 rows with 8 valid prefixes "総行数 10 に対して、有効行数は 8 です" to the question; when the
      // counts are equal the warning stays empty.
      if (rowCount != validCount) warning = "総行数 "+rowCount+" に対して、有効行数は "+validCount+" です\n\n";
      boolean yes = MessageDialogs.askConfirm(getShell(), warning+"受け入れますか？");
      if (!yes) return false;

      // getHeader works as a last check and returns an error message or null; it runs after the
      // user confirms and before getFooter, which in the import classes writes records.
      String error = dataSource.getHeader();
      if (error != null) {
        MessageDialogs.showError(getShell(), error);
        return false;
      }
      this.result = dataSource.getFooter();
      // Clearing the source makes a repeated accept return true without calling getFooter again,
      // and lets canClose close without asking.
      dataSource = null;
      return true;
    } catch (DbException ex) {
      ex.printStackTrace();
      MessageDialogs.showError(getShell(), "受入できませんでした："+ex.getMessage());
      return false;
    }
  }

  protected boolean canClose() {
    if (dataSource == null) return true;
    return MessageDialogs.askConfirm(getShell(), "読み込みデータの受入を行わずに終了して良いのですか？");
  }

  /**
   * Modal dialog that wraps the panel with a goods info button and accept and cancel buttons; the
   * button strings name the handler methods accept and cancel.
   */
  public static class DataLoadDialog<T> extends BaseDialog {
    protected DataLoadPanel<T> panel = new DataLoadPanel<T>();

    private GoodsInfoButton infoButton  = new GoodsInfoButton();

    public DataLoadDialog(Control parentControl, String title, RecordFile<? extends PotRecord, T> proc) {
      super(parentControl, title, DialogMode.PRIMARY_MODAL, true);
      // Both values are read in the panel's initialize, so they must be set here before getResult
      // calls panel.init.
      panel.title = title;
      panel.dataSource = proc;
      new DialogBuilder().applyMarginLayout(contentArea, this,
          new MenuBarLayout(new ColumnLayout(null,
              panel.getPanelItem(),
              new Layouts.CompositeItemBuilder(infoButton.getPanelItem(), null,
                  new ItemGroup(
                      new ButtonItem(null, "データ受入", "accept"),
                      new ButtonItem(null, "キャンセル", "cancel")
                  )))));
    }

    /**
     * Initializes the panel and info button with the session, restores the saved bounds, then
     * returns panel.result, which is null unless acceptData succeeded.
     */
    public T getResult(Session session) {
      panel.init(session, getShell());
      infoButton.init(session, getShell());
      restoreBounds(session);
      return panel.result;
    }

    @EventHandler public void accept(SelectionEvent e) {
      if (panel.acceptData()) close();
    }

    @EventHandler public void cancel(SelectionEvent e) {
      if (panel.canClose()) close();
    }

    /**
     * Disposes the panel together with the dialog.
     */
    @Override protected void onDisposed() {
      panel.dispose2();
      super.onDisposed();
    }
  }

}

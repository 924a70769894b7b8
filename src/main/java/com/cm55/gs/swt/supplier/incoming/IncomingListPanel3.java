/*
 * Shows one month's incoming history in a grid next to the details of the selected entry, and
 * starts the new incoming, POT, service and suspended-record editors. The constructor only builds
 * the layout. initialize adds grid columns that read IncomingHistory slots, then links month
 * changes, grid selection and content reloads to this panel. reset reloads the slots for the
 * chosen month, sizes the grid and selects a row, and historySelection loads that row's group into
 * the content panel. Each editor action ends with reset() so the grid shows what was just
 * recorded, though most of them skip it when their editor returns null.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.bl.supplier.incoming.IncomingHistory;
import com.cm55.gs.bl.supplier.incoming.UndeliveredStock;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.dialog2.YearMonthSelector;
import com.cm55.gs.swt.menu.SupplierSelectDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 入荷履歴パネル
 * 
 */
public class IncomingListPanel3 extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(IncomingListPanel3.class);

  // UI構成要素
  private YearMonthSelector yearMonthSelector;
  /**
   * Detail panel for the selected history row; its ReloadEvent makes this panel reload while
   * keeping the current row.
   */
  private IncomingListPanel2 incomingContent;

  // 入荷ヘッダーコントロール
  @Bound
  public Grid historyGrid;

  // 入荷グループスロット
  private IncomingHistory incomingSlots;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/IncomingList.html");
  }


  /**
   * Builds only the layout: the year-month selector on top, then the history grid with its buttons
   * and the content panel split 40 to 60.
   */
  public IncomingListPanel3() {

    addChildren(yearMonthSelector = new YearMonthSelector());
    addChildren(incomingContent = new IncomingListPanel2(true));

    // The action names in the buttons must match the @EventHandler method names below, and
    // "historyGrid" must match the @Bound field.
    Item g = new LabeledItem(null, "入荷履歴", new Layouts.CompositeItemBuilder(null,

        new FieldItem("historyGrid", Grid.class),

        // 新規入荷、保留処理
        new ButtonRowItem(new ItemList(new Item[] {

            new ButtonItem(null, "新規入荷", "newIncoming"), new ButtonItem(null, "新規POT", "newPot"), new SpacerItem(null, ""),

            new ButtonItem(null, "ｻｰﾋﾞｽ処理", "procService"), new SpacerItem(null, ""),

            new ButtonItem(null, "保留処理", "procSuspended"),}))




    ));

    Item historyContent = new LabeledItem(null, "入荷内容", incomingContent.getPanelItem());

    Item content2 = new Layouts.ColumnLayout(new ActionItem(new LabeledItem(null, "年月", yearMonthSelector.getPanelItem())),
        new GridItem(null, new Item[] {g, historyContent}, new int[] {40, 60}), null);


    panelItem = new FormItem(this, content2);
  }


  @Override
  protected void initialize() {

    // Must exist before the columns or reset run, since every column getter and reset read from
    // it.
    incomingSlots = new IncomingHistory(session);

    historyGrid.setColumns(new Column[] {new Column("処理日時", "1111/11/11 11:11:11**") {

      @Override
      protected String getText(int row) {
        // A grid row index is used directly as a slot index; reset keeps the grid's row count
        // equal to incomingSlots.getCount().
        IncomingHistory.Slot slot = incomingSlots.getSlot(row);
        return slot.date.toString() + " " + slot.time.toString();
      }

    }, new Column("スタッフ", "スタッフスタッフスタッフ") {
      @Override
      protected String getText(int row) {
        return incomingSlots.getSlot(row).staffName;
      }
    }, new Column("仕入先", "仕入先仕入先仕入先") {
      @Override
      protected String getText(int row) {
        String supplierName = incomingSlots.getSlot(row).supplierName;
        // A null supplier name is shown with the multiple-suppliers label.
        if (supplierName == null) {
          supplierName = "（複数仕入先）";
        }
        return supplierName;
      }
    }, new Column("", null) {
      @Override
      protected String getText(int row) {
        return "";
      }

    }});

    historyGrid.setRowSelect(true);

    // Listeners are looked up by method name, so renaming ymChanged, historySelection or
    // incomingListChanged means changing these strings too.
    yearMonthSelector.addListener(YearMonthSelector.YearMonthEvent.class, this, "ymChanged");
    historyGrid.addListener(GridEvents.GridSelectionEvent.class, this, "historySelection");
    incomingContent.addListener(IncomingListPanel2.ReloadEvent.class, this, "incomingListChanged");

    // First load selects the last row of the current month.
    reset();
  }

  @EventHandler
  public void incomingListChanged(IncomingListPanel2.ReloadEvent e) {
    // Keeps the current selection across a reload; a negative selected row falls back to the last
    // row inside reset.
    reset(historyGrid.getSelectedRow());
  }



  /**
   * Selects the last row, which is used after month changes and after new records are added.
   */
  protected void reset() {
    reset(-1);
  }

  /**
   * Example: with 5 slots and row -1, row becomes 4 and that row is selected and scrolled to the
   * top; with 0 slots row becomes -1, setSelection(-1, 0) is called and no scroll is scheduled.
   */
  protected void reset(int row) {
    incomingSlots.load(yearMonthSelector.toYearMonth());

    int count = incomingSlots.getCount();
    if (logger.isTraceEnabled())
      logger.trace("reset count:" + count + ", row:" + row);
    historyGrid.setRowCount(count);

    // 行が指定されていないなら最終行を選択状態とする。そうでないなら、指定されたものを
    if (row < 0)
      row = count - 1;
    historyGrid.setSelection(row, 0);

    // 選択行までスクロールさせる。
    if (row >= 0) {
      // Copied because row is reassigned above, so the anonymous Runnable cannot capture it
      // directly.
      int aRow = row;
      // The scroll is queued through invokeLater, so it runs after the current handler has
      // finished changing the row count and selection.
      MessageDialogs.invokeLater(new Runnable() {
        public void run() {
          historyGrid.showRowAtTop(aRow);
        }
      });
    }

  }

  /**
   * 新規の入荷
   */
  @EventHandler
  public void newIncoming(SelectionEvent e) {
    if (logger.isTraceEnabled())
      logger.trace("newIncoming");

    // Stops with a warning when incoming settings are not configured.
    if (!isSettingReady())
      return;


    // 仕入先
    Supplier supplier = new SupplierSelectDialog(getShell(), "仕入先選択", "仕入先選択", "仕入先を選択してください")

        .showDialog(session);
    // A null supplier means the selection dialog was cancelled.
    if (supplier == null)
      return;



    // 編集し入力
    new NewIncomingEditor(getShell()).edit(session, supplier);

    // 再描画
    reset();

  }


  /*
   * 新しいPOTを登録する。
   */
  @EventHandler
  public void newPot(SelectionEvent e) {

    if (!isSettingReady())
      return;


    // 仕入先
    Supplier supplier = new SupplierSelectDialog(getShell(), "仕入先選択", "仕入先選択", "仕入先を選択してください")
        .showDialog(session);
    if (supplier == null)
      return;

    // 入荷モデルを読み込む

    UndeliveredStock model = IncomingModelLoader.load(getShell(), session, supplier);
    // Null when the upload, the parsing or the load dialog gave no data; IncomingModelLoader has
    // already shown any warning.
    if (model == null)
      return;


    HelpLauncher help = new HelpLauncher("window/buying/IncomingList.html#POT");
    // モデル編集

    model = new IncomingPanel.IncomingWindow(getShell(), "POT入荷", help).edit(session, model);
    // When edit returns null, the reload is skipped.
    if (model == null)
      return;

    // 再描画
    reset();

  }


  /**
   * Loads goods that were bought but not yet received as services under a progress dialog, then
   * edits them in the shared IncomingWindow.
   */
  @EventHandler
  public void procService(SelectionEvent e) {

    // プログレスダイアログに実行させる
    UndeliveredStock model;
    try {
      model = (UndeliveredStock) new ProgressDialog(getShell(), "仕入済未入荷サービス取得中", true)
          .run(new Invoker.Callback<UndeliveredStock>() {
            public UndeliveredStock execute(final ProgressInfo pi) {
              // The loader object is itself the UndeliveredStock model that is returned.
              return new UndeliveredStock.BuyingGoodsLoader(pi, session);
            }
          });
    } catch (ProgressInfo.ProgressException ex) {
      // A ProgressException counts as an aborted load: the aborted message is shown and the editor
      // is not opened.
      MessageDialogs.showInfo((Control) getShell(), "中止しました");
      return;
    }


    // モデル編集
    HelpLauncher help = new HelpLauncher("window/buying/IncomingList.html#Service");
    model = new IncomingPanel.IncomingWindow(getShell(), "仕入済未入荷サービス処理", help).edit(session, model);
    if (model == null)
      return;

    // 再描画
    reset();
  }


  /**
   * Same flow as procService, but the model holds the suspended records.
   */
  @EventHandler
  public void procSuspended(SelectionEvent e) {

    // プログレスダイアログに実行させる
    UndeliveredStock model;
    try {
      model = (UndeliveredStock) new ProgressDialog(getShell(), "保留記録取得中", true)
          .run(new Invoker.Callback<UndeliveredStock>() {
            public UndeliveredStock execute(final ProgressInfo pi) {
              return new UndeliveredStock.SuspendedRecordLoader(pi, session);
            }
          });
    } catch (ProgressInfo.ProgressException ex) {
      MessageDialogs.showInfo((Control) getShell(), "中止しました");
      return;
    }

    // モデル編集
    HelpLauncher help = new HelpLauncher("window/buying/IncomingList.html#Suspended");
    model = new IncomingPanel.IncomingWindow(getShell(), "保留処理", help).edit(session, model);
    if (model == null)
      return;


    // 再描画
    reset();
  }


  /**
   * Guards both new-entry actions: returns false after a warning when incoming settings are not
   * configured.
   */
  protected boolean isSettingReady() {
    if (!IncomingSetting.isConfigured(session)) {
      MessageDialogs.showWarning(getShell(), "入荷設定をしてください");
      return false;
    }
    return true;
  }

  @EventHandler
  protected void historySelection(GridEvents.GridSelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    // With no selected row, the content panel is cleared by loading null.
    if (row < 0) {
      incomingContent.load(null);
      return;
    }

    // Shows the incoming group held by the selected slot.
    SupplierIncomingGroup incGroup = incomingSlots.getSlot(row).getIncGroup();
    incomingContent.load(incGroup);

  }

  /**
   * Any month change reloads the list and selects the last row of the new month.
   */
  @EventHandler
  protected void ymChanged() {
    reset();
  }


  /** パネルファクトリ */
  public static class PanelFactory extends AbstractPanelDialog<IncomingListPanel3> {
    /**
     * Wraps a fresh IncomingListPanel3 in a dialog.
     */
    public PanelFactory(Control parent) {
      super(parent, "入荷履歴・入力", new IncomingListPanel3());
    }
  }

}

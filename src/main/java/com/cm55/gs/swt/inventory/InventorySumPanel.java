/*
 * Builds an inventory amount summary screen with a date option, a display-level option and a
 * classification tree next to a summary grid with a warning label and a print button. initialize
 * subscribes to events from the three child panels, creates the model, and leaves the grid empty
 * with printing disabled. A date change loads that date's data inside a progress dialog. Level and
 * node changes only reconfigure the model. Each of these ends in refreshSummary, which syncs the
 * warning text, row count and print button from the model. print builds a Table2 from the same
 * slots and hands it to the print dialog.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.InventorySumModel;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.ClassTreePanel;
import com.cm55.gs.swt.date.DatePanel;
import com.cm55.gs.swt.date.DatePanel.DateChangedEvent;
import com.cm55.gs.swt.goods.actions.GoodsHandlerView;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.sum.DisplayLevelPanel;
import com.cm55.gs.swt.sum.DisplayLevelPanel.LevelValue;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Label2;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.Invoker.Callback;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 *
 * パネル。
 *
 */
public class InventorySumPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(InventorySumPanel.class);

  /** DatePanel */
  private DatePanel dateOption;

  /** DisplayLevelPanel <br>
   *  スライス方式選択パネル
   * */
  private DisplayLevelPanel levelOption;

  /** GoodsHandlerView  <br>
   *  クラス系統選択パネル
   * */
  private GoodsHandlerView nodeOption;

  /** URLGetter */
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/counting/InventorySum.html");
  }

  /** コンストラクタ */
  public InventorySumPanel() {

    // DatePanelを作成し、関連アクターに入れる
    InventorySumPanel.this.addChildren(dateOption =  new DatePanel(true));

    // スライス方式選択パネルを作成
    InventorySumPanel.this.addChildren(levelOption = new DisplayLevelPanel());

    // クラス系統選択パネルを作成
    InventorySumPanel.this.addChildren(nodeOption =  new GoodsHandlerView());

    // 集合項目
    Item optionItem =
        new CompositeItemBuilder(
            new LabeledItem(null, "日付指定" , dateOption.getPanelItem()),
            new LabeledItem(null, "", levelOption.getPanelItem()),
            null);

    Item nodeItem =
        new LabeledItem(null, "分類", nodeOption.getPanelItem());

    // 集計テーブルとその操作
    Item sumItem =  new LabeledItem(null, "集計",
        new ColumnLayout(null,
            new FieldItem("sumGrid", Grid.class),
            new CompositeItemBuilder(null,
                new LabelItem("warningLabel", ""),
                new ItemGroup(new ButtonItem("printButton","印刷", "print"))
              )
        )
    );

    // フォームのレイアウト
    panelItem = new FormItem(this,
        new ColumnLayout(optionItem,
            new HorizontalLayout(
              new Item[] {nodeItem, sumItem}, new int[] {30, 70}
            ),
            null));                                // 流し
  }

  /**
   * サマリー内容。集計項目。
   */
  @Bound
  public Grid sumGrid;

  @Bound
  public Label2 warningLabel;

  @Bound
  public Button printButton;

  private InventorySumModel sumModel;

  /**
   * ウィンドウの現在日付の在庫集計が初期画面。
   */
  @Override
  protected void initialize() {

    // Handlers are named by string, and these names match the @EventHandler methods below.
    dateOption.addListener(DateChangedEvent.class, this, "dateSelection");
    levelOption.addListener(LevelValue.class, this, "levelChanged");
    nodeOption.addListener(ClassTreePanel.NodeSelectionEvent.class, this, "nodeSelection");

    // Printing stays off until refreshSummary finds at least one slot.
    printButton.setEnabled(false);

    // 集計モデル
    sumModel = new InventorySumModel(session);
    // The model starts with the level the option panel currently shows, so the first load uses it.
    sumModel.setLevel(levelOption.getLevel());

    // 集計グリッド設定
    sumGrid.setRowSelect(true);
    // Every column reads sumModel's slot at the given row; the item column gets no sample width.
    sumGrid.setColumns(new Column[] {
      new Column("項目",null) {
        @Override
        protected String getText(int r) {
          return sumModel.getSlot(r).getTitle();
        }
      },
      new RightTextColumn("商品(別)","123456789012345") {
        @Override
        protected String getText(int r) {
          return sumModel.getSlot(r).getGoodsPrice().roundToMoney().toString();
        }
      },
      new RightTextColumn("税額","1234567890123") {
        @Override
        protected String getText(int r) {
          return sumModel.getSlot(r).getTax().roundToMoney().toString();
        }
      },
      new RightTextColumn("運賃(込)","1234567890123") {
        @Override
        protected String getText(int r) {
          return sumModel.getSlot(r).getCarfare().roundToMoney().toString();
        }
      },
      new RightTextColumn("合計","1234567890123") {
        @Override
        protected String getText(int r) {
          return sumModel.getSlot(r).getTotal().roundToMoney().toString();
        }
      }
    });

    // The grid has no rows until a date event triggers a load.
    sumGrid.setRowCount(0);
  }

  /**
   * 日付選択イベントハンドラ。指定された日付の在庫データの集計を行います。
   * 集計結果をグリッドに設定します。
   */
  @EventHandler
  public void dateSelection(DateChangedEvent e) {

    if (log.isTraceEnabled()) log.trace("dateSelection " + e);

    // Rows are cleared before loading so the grid does not read slots while the model is replaced.
    sumGrid.setRowCount(0);

    // 指定された日付の在庫集計を行う
    boolean exists = (Boolean) new ProgressDialog(getShell(), "在庫データ取得中").run(new Callback<Boolean>() {
      public Boolean execute(ProgressInfo progressInfo) {
        return sumModel.load(e.date);
      }
    });

    //  集計結果をパネルに設定する
    refreshSummary();

    if (!exists) {
      MessageDialogs.showInfo(getShell(), e.date + " の在庫データがありません");
    }
  }

  /**
   * スライス方式の選択変更イベントハンドラ。<br>
   * DisplayLevelに変更があった場合は集計と集計結果のパネル設定を行う。
   */
  @EventHandler
  public void levelChanged(LevelValue e) {
    if (log.isTraceEnabled()) log.trace("levelChanged " + e);

    // The level is read from the option panel itself, not from the event object.
    sumModel.setLevel(levelOption.getLevel());
    refreshSummary();
    return;
  }

  /**
   * カテゴリーツリーでの選択変更イベント。
   */
  @EventHandler
  public void nodeSelection(ClassTreePanel.NodeSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("nodeSelection " + e.nodes.length);
    // An empty selection passes a null classification. Otherwise the classification comes from the
    // first node only, and the full node array goes with it.
    sumModel.setNodes(e.nodes.length == 0 ? null : e.nodes[0].getClassTree(), e.nodes);
    refreshSummary();
  }

  /**
   * 集計モデルに基づいてパネルのグリッドを再表示。
   */
  private void refreshSummary() {
    if (log.isTraceEnabled()) log.trace("count");
    warningLabel.setText(sumModel.getWarning());
    // The row count comes from the model's current slots, so levelChanged and nodeSelection take
    // effect without a reload.
    sumGrid.setRowCount(sumModel.size());

    // 集計のエントリーがある場合、印刷ボタンを有効にする
    printButton.setEnabled(sumModel.size()>0);
  }


  /**
   * 印刷ボタンイベントハンドラ。<br>
   * 集計結果を印刷します。
   * Table2クラスを使って印刷します。
   */
  @EventHandler
  public void print(SelectionEvent e) {

    // 金額集計表
    Table2 table = new Table2();
    table.setTitle("在庫金額集計表（" + sumModel.getClassification().getName() + "）");
    // The three amount columns share pl so their settings change together; the item column has its
    // own values.
    int pl = 7;
    table.setColumns(new com.cm55.gs.print.Column[] {
        new com.cm55.gs.print.Column("項目", -100, 0),
        new com.cm55.gs.print.Column("商品",   pl, 2),
        new com.cm55.gs.print.Column("税額",   pl, 2),
        new com.cm55.gs.print.Column("運賃(込)", pl, 2)});
    EDate targetDate = sumModel.getTargetDate();
    // A specific date is named only when a target date exists and differs from a freshly
    // constructed EDate; otherwise the header reads as current stock.
    if (targetDate != null && !targetDate.equals(new EDate())) {
      table.addHeader("対象：" + targetDate + " 分",3,  2);
    } else {
      table.addHeader("対象：現在庫",3,  2);
    }
    String warning = sumModel.getWarning();
    // An empty warning adds no header line.
    if (0 < warning.length()) {
      table.addHeader(warning,3,  2);
    }
    // Each model condition becomes its own header line, after the target and warning.
    for (String condition: sumModel.getConditions()) table.addHeader(condition, 3, 2);
    // Each printed row carries the three amount columns declared above, so the grid's total column
    // has no printed counterpart.
    for (int i = 0; i < sumModel.size(); i++) {
      InventorySumModel.Slot slot = sumModel.getSlot(i);
      Row row = table.addRow();
      row.addTextCell(slot.getTitle());
      row.addTextCell(slot.getGoodsPrice().roundToMoney().toString());
      row.addTextCell(slot.getTax().roundToMoney().toString());
      row.addTextCell(slot.getCarfare().roundToMoney().toString());
    }
    // The single table is passed as a one-element array.
    PrintDialogs.printTables(getShell(), "在庫金額集計表", new Table2[] {table});
  }

  /**
   * 在庫金額集計ダイアログ。
   */
  public static class InventorySumItem extends AbstractPanelDialog<InventorySumPanel> {


    /**
     * Each dialog gets its own new panel instance.
     */
    public InventorySumItem(Control control) {
      super(control, "在庫金額集計", new InventorySumPanel());
    }
  }

}

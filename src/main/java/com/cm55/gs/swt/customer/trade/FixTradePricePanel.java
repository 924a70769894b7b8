/*
 * For a goods item the user picks, lists the trade rows that FixTradeModel returns, showing the
 * sale-time and configured costs, and recalculates one row or all rows. Picking goods runs
 * goodsSelection, which loads the model and sets the grid row count from it. Every grid cell is
 * then read from fixModel.getRow(row), so the grid's row count has to follow fixModel.size().
 * Selecting a grid row enables the per-row buttons, and fixAll is enabled only when the model has
 * rows. Recalculation is done by each row's fix(), and any error text it returns is shown in a
 * dialog.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.bl.closing.FixTradeModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品の取引原価の修正を行う。
 * 現在取引の商品原価が設定商品原価と異なるものの一覧を表示し、一括補正を行う。
 */
public class FixTradePricePanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(FixTradePricePanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/FixTradeGoodsPrice.html");
  }

  /** モデル */
  private FixTradeModel fixModel;

  /** 商品パネル */
  private GoodsSelectPanel goodsPanel;

  /** 選択された商品の表示ラベル */
  @Bound
  public Label2 goodsLabel;

  /** 商品の情報を表示するボタン */
  private GoodsInfoButton infoButton;

  /** 一覧グリッド */
  @Bound
  public Grid listGrid;

  /** 取引内容表示ボタン */
  @Bound
  public Button showTradeButton;

  /** 全修正・再計算ボタン */
  @Bound
  public Button fixAllButton;

  /** 指定修正・再計算ボタン */
  @Bound
  public Button fixOneButton;

  public FixTradePricePanel() {
    // The child panels are registered before the form is built, because their getPanelItem results
    // are placed in the layout below.
    addChildren(goodsPanel = new GoodsSelectPanel());
    addChildren(infoButton = new GoodsInfoButton());
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
            new LabeledItem(null, "商品選択", new ItemList(new Item[] {
              goodsPanel.getPanelItem(),
              new Layouts.CompositeItemBuilder(
                  null,
                  new LabelItem("goodsLabel", ""),
                  infoButton.getPanelItem()
              )
            })),
            new LabeledItem(null, "原価異常リスト", new Layouts.ColumnLayout(
            null,
            new FieldItem("listGrid", Grid.class),
            new Layouts.CompositeItemBuilder(
                new ButtonItem("showTradeButton", "取引表示", "showTrade"),
                null,
                new ItemGroup(new Item[] {
                    new ButtonItem("fixAllButton", "全再計算", "fixAll"),
                    new ButtonItem("fixOneButton", "選択再計算", "fixOne")
                })
            )
            )),
            null
        )
    );
  }


  /**
   * Creates the model from the session, then defines the columns, wires the listeners and disables
   * all three action buttons until goods and a row are chosen.
   */
  @Override
  protected void initialize() {
    //初期化
    fixModel = new FixTradeModel(session);
    //グリッド
    listGrid.setColumns(new Column[] {
        //販売日時
        new Column("日付", "1111/11/11 11:11:11*") {
          @Override
          public String getText(int row) {
            // Each date cell goes from the row's trade goods to its customer trade and then to its
            // trace; the text is trc_date, a space, then trc_time.
            Trace trace = fixModel.getRow(row).tradeGoods.getCustomerTrade().getTrace();
            return trace.trc_date+" "+trace.trc_time.toString();
          }
        },
        new NumberColumn("取引番号", "取引番号*") {
          @Override
          public Number getNumber(int row) {
            return fixModel.getRow(row).tradeGoods.getCustomerTrade().ctd_serial;
          }
        },

        new RightTextColumn("販売時原価", "表示原価*****") {
          @Override
          public String getText(int row) {
            return fixModel.getRow(row).tradeCost.toString();
          }
        },  
        
        new RightTextColumn("設定原価", "設定原価*****") {
          @Override
          public String getText(int row) {
            return fixModel.getRow(row).goodsCost.toString();
          }
        },
        new TextColumn("差異有", "差異あり") {
          @Override protected String getText(int row) {
            // Shows "！" for rows whose hasDifference() is true and blank text otherwise.
            return fixModel.getRow(row).hasDifference() ? "！" : "";
          }
        },
        new TextColumn("修正済", "修正済*") {
          @Override
          public String getText(int row) {
            // Shows ○ for rows whose isFixed() is true.
            if (fixModel.getRow(row).isFixed()) return "○";
            return "";
          }
        },
        new Column("", null) {
          @Override protected String getText(int row) {
            return "";
          }
        },
    });
    // Selection events are routed by method name to gridSelection, and selection covers whole
    // rows.
    listGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    listGrid.setRowSelect(true);
    //商品パネル
    goodsPanel.addListener(GoodsSelectEvent.class, this, "goodsSelection");
    //キーボードフォーカス設定
    goodsPanel.setFocus();
    // All three start disabled because no goods has been picked and no row is selected yet.
    fixOneButton.setEnabled(false);
    fixAllButton.setEnabled(false);
    showTradeButton.setEnabled(false);
  }

  /* ================================================================================ */
  @EventHandler
  public void goodsSelection(GoodsSelectEvent e) {
    // The label reads as goods code, a full-width colon, then the full name.
    goodsLabel.setText(e.goods.gds_code+"："+e.goods.getFullName());
    //商品原価
    GoodsStore goodsStore = (GoodsStore)session.getRelated(Goods.class);
    goodsStore.update(this, e.goods);
    //異常原価取引一覧
    fixModel.setGoods(e.goods);
    //グリッド
    listGrid.setRowCount(fixModel.size());
    listGrid.setSelection(-1, -1);
    //表示するものがない
    if (fixModel.size() == 0) {
      // With no rows, the user is told and fixAll is disabled; fixAll also checks for size 0 on
      // its own.
      MessageDialogs.showInfo((Control)getShell(), (e.goods.gds_code)+"："+e.goods.getFullName()+" について\n"+("原価の異常な取引は見つかりませんでした。"));
      fixAllButton.setEnabled(false);
      return;
    }
    fixAllButton.setEnabled(true);
  }

  /**
   * グリッドの選択を行う
   * @param e グリッド選択イベント
   */
  @EventHandler
  public void gridSelection(GridSelectionEvent e) {
    //選択された
    fixOneButton.setEnabled(e.row >= 0);
    // A negative row means no selection and disables both per-row buttons.
    showTradeButton.setEnabled(e.row >= 0);
  }

  //取引表示を行う
  @EventHandler
  public void showTrade(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // With nothing selected, there is no trade to show.
    if (row < 0) return;

    CustomerTrade custTrade = fixModel.getRow(row).tradeGoods.getCustomerTrade();
    // Opens a detail dialog for the customer trade this row belongs to, identified by its f_id.
    new TradeDetailPanel2.TradeDetailDialog(getShell()).showTrade(session, custTrade.f_id);
  }

  /**
   * 全再計算処理を開始する
   * @param e
   */
  @EventHandler
  public void fixAll(SelectionEvent e) {
    // Guards against running with an empty model, for example right after a goods item that
    // produced no rows.
    if (fixModel.size() == 0) {
      MessageDialogs.showError(getShell(), "修正・再計算すべき行がありません");
      return;
    }
    //全再計算
    boolean yes = MessageDialogs.askConfirm(getShell(), "全行を修正・再計算します");
    if (!yes) return;
    //行を再計算する
    for (int i = 0; i < fixModel.size(); i++) {
      // A row that returns an error shows its own dialog, but the loop goes on. With three rows
      // where the second fails, fix() still runs on the first and third, and one error dialog
      // appears.
      String error = fixModel.getRow(i).fix();
      if (error != null) {
        MessageDialogs.showError(getShell(), error);
      }
    }
    // The whole grid is redrawn once at the end because any row's fixed state may have changed.
    listGrid.redraw();
  }

  /**
   * 指定商品の再計算処理を開始する
   * @param e
   */
  @EventHandler
  public void fixOne(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    boolean yes = MessageDialogs.askConfirm(getShell(), "この商品取引行を修正・再計算します");
    if (!yes) return;

    // On error the method returns before invalidateRow, so that row is not redrawn.
    String error = fixModel.getRow(row).fix();
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
      return;
    }
    // Only the fixed row is redrawn.
    listGrid.invalidateRow(row);
  }

  /**
   * Opens the panel as a dialog titled for fixing trade costs.
   */
  public static class FixTradePriceDialog extends AbstractPanelDialog<FixTradePricePanel> {
    public FixTradePriceDialog(Control control) {
      super(control, "取引原価修正", new FixTradePricePanel());
    }
  }
}

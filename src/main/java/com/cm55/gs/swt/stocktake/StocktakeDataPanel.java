/*
 * Shows one Stocktake record: a one-line summary of it, the grid of goods it covers, and a child
 * StocktakeLists that holds the valid registered data. The constructor adds the child panel and
 * embeds its layout item. initialize defines grid columns that read the goods array by row index.
 * showRecord fills the info label and loads the target goods, or clears and disables the grid when
 * every good is covered. It then computes the record's summary under a progress dialog and passes
 * it to the child panel. toClip copies the target goods' ids to the goods clipboard.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.StocktakeSummary;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.Invoker.Callback;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * 棚卸のデータ部分
 */
public class StocktakeDataPanel extends AbstractEditor<Stocktake> {

  private static final Logger log = LoggerFactory.getLogger(StocktakeDataPanel.class);

  /** 対象商品 */
  private Goods[] goods;


  @Bound
  public Label infoLabel;
  @Bound
  public Label goodsLabel;
  @Bound
  public Grid goodsGrid;
  @Bound
  public Button toClipButton;
  @Bound
  public Group dataGroup;

  // 有効データの各リスト
  private StocktakeLists summaryPanel;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/StocktakeData.html");
  }

  public StocktakeDataPanel() {
    super(Stocktake.class, false);

    addChildren(summaryPanel = new StocktakeLists());

    Item infoItem = new LabeledItem(null, "棚卸情報", new SpacerItem("infoLabel", ""));
    Item goodsItem = new LabeledItem(null, "対象商品",
        new Layouts.ColumnLayout(
            new SpacerItem("goodsLabel", ""),
            new FieldItem("goodsGrid", Grid.class),
            new ActionItem(new ButtonItem("toClipButton", "クリップへ", "toClip"))));
    Item dataItem = new LabeledItem("dataGroup", "有効データ（登録データ中の有効なもの）", summaryPanel.getPanelItem());
    // The two items sit side by side, with 50/50 as their share: the info and goods column on one
    // side and the valid-data group on the other.
    panelItem = new FormItem(this,
        new GridItem(new Item[] {
            new Layouts.ColumnLayout(
                infoItem,
                goodsItem, null),
            dataItem
        }, new int[] { 50, 50 }));
  }

  @Override
  protected void initialize() {
    goodsGrid.setRowSelect(true);
    // Every column reads goods[rowIndex]. This stays in range because showRecord sets the row
    // count to goods.length, or to 0 when no goods list is loaded.
    goodsGrid.setColumns(new Column[] {
        new NumberColumn("コード", "1234567890") {
          @Override
          public Number getNumber(int rowIndex) {
            return goods[rowIndex].gds_code;
          }
        },
        new Column("商品名", null) {
          @Override
          public String getText(int rowIndex) {
            return goods[rowIndex].gds_name;
          }
        },
        new Column("メーカー", "メーカーメーカーメーカー") {
          @Override
          public String getText(int rowIndex) {
            return goods[rowIndex].getMakerName();
          }
        },
        new RightTextColumn("JANコード", "123456789012345") {
          @Override
          public String getText(int rowIndex) {
            return goods[rowIndex].getJanString();
          }
        }
    });
  }

  @Override
  protected void showRecord() {

    // 情報
    StringBuilder s = new StringBuilder();
    s.append(record.stt_name + "　");

    Depot depot = record.getDepot();
    if (depot == null) {
      s.append("対象デポ指定なし　　");
    } else {
      s.append("対象デポ：" + depot.dpt_name + "　　");
    }
    s.append("開始日：" + record.stt_start_date.toString() + "　　");
    // A missing end date is shown as a stocktake that is still running.
    if (record.stt_end_date == null) {
      s.append("この棚卸は実行中です");
    } else {
      s.append("終了日：" + record.stt_end_date.toString());
    }
    infoLabel.setText(s.toString());

    // 対象商品
    Stocktake.PartData partData = record.getPartData();
    // With no part data the stocktake covers all goods. The grid is emptied and disabled and the
    // clip button is disabled, so toClip cannot run on a goods array left over from an earlier
    // record.
    if (partData == null) {
      goodsLabel.setText("全商品が対象です");
      goodsGrid.setRowCount(0);
      goodsGrid.setEnabled(false);
      toClipButton.setEnabled(false);
    } else {
      // The target ids are copied into an array so all goods are fetched in one store call,
      // without progress reporting.
      Long[] ids = partData.targetGoods.toArray(new Long[] {});
      Goods.GoodsStore store = session.getStore(Goods.class);
      // 対象商品をすべて取得
      goods = store.getRecords((ProgressInfo) null, ids);
      goodsLabel.setText("対象商品数 " + goods.length + " 件");
      goodsGrid.setRowCount(goods.length);
      goodsGrid.setEnabled(true);
      toClipButton.setEnabled(true);
    }

    // データ
    StocktakeSummary summary = new ProgressDialog(getShell(), "データ取得中").run(
        new Callback<StocktakeSummary>() {
          // ProgressDialog.run supplies the progress info, and its return value is this summary,
          // which then feeds the child lists.
          public StocktakeSummary execute(ProgressInfo progressInfo) {
            return record.summarize(progressInfo);
          }
        });

    // 各リストをアップデート
    summaryPanel.setSummary(summary);
  }

  /**
   * 対象商品クリップ
   */
  @EventHandler
  public void toClip(SelectionEvent e) {
    // Each Goods is mapped to its f_id, and toTypedArray turns goods into a Long[] for the
    // clipboard.
    GoodsClipboard.getInstance().addRecords(session, new Converter<Goods, Long>(Long.class) {
      @Override
      public Long convert(Goods fromValue) {
        return fromValue.f_id;
      }
    }.toTypedArray(goods));
  }

  /**
   * Dialog wrapper that opens the panel for one Stocktake, as StocktakeHistoryPanel.showStocktake
   * does with the session and the chosen stocktake.
   */
  public static class StocktakeDataItem extends EditorDialog<Stocktake> {
    public StocktakeDataItem(Control parent) {
      super(parent, "棚卸データ", new StocktakeDataPanel());
    }
  }
}
